/*
 * A clickable quick-action row. Title-only items use the themed item layout, and items with an
 * icon use the favorite layout. getView inflates the layout, fills in the icon and title, attaches
 * the listener, and records the popup and tag on the row.
 */
package com.handmark.quickaction;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mmlib.R;
import com.handmark.mpp.data.Configuration;

public class ThemedActionItem extends ActionItem
{
	protected int layout_id = R.layout.themed_quickaction_item;
	/**
	 * -1 means the text color is left as the layout sets it. Both constructors replace it with a
	 * resource color, so only setTitleColor(-1) restores that default; because -1 is also opaque
	 * white as ARGB, white itself cannot be applied.
	 */
	protected int titleColor = -1;

	public ThemedActionItem(String title)
	{
		super(title);
		titleColor = Configuration.getApplicationContext().getResources().getColor(R.color.split_action_background);
	}

	public ThemedActionItem(String title, int icon)
	{
		super(title, icon);
		titleColor = Configuration.getApplicationContext().getResources().getColor(R.color.split_action_background);
		layout_id = R.layout.favorite_quickaction_item;
	}

	public void setTitleColor(int color)
	{
		titleColor = color;
	}

	@Override
	public View getView(CustomPopupWindow popup, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View container = inflater.inflate(layout_id, null);
		if (null != icon)
		{
			ImageView iv = (ImageView) container.findViewById(R.id.icon);
			if (null != iv)
			{
				iv.setImageDrawable(icon);
				iv.setVisibility(View.VISIBLE);
			}
		}
		if (null != title)
		{
			TextView text = (TextView) container.findViewById(R.id.text);
			if (null != text)
			{
				// When an icon is shown, the text view's layout padding is cleared.
				if (null != icon)
					text.setPadding(0, 0, 0, 0);
				text.setText(title);
				if (titleColor != -1)
					text.setTextColor(titleColor);
			}
		}

		if (null != listener)
		{
			container.setOnClickListener(listener);
		}
		// Records the popup this row was built for, and stores the item's tag on the view.
		this.popup = popup;
		container.setTag(tag);
		return container;
	}
}
