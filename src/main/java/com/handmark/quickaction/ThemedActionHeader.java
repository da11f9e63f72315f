/*
 * A header row for quick-action lists that inflates the themed header layout and, when both a
 * title and a text view exist, makes the text view visible with the title. It sets no click
 * listener or tag.
 */
package com.handmark.quickaction;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.mmlib.R;

public class ThemedActionHeader extends ActionItem
{
	public ThemedActionHeader(String title)
	{
		super(title);
	}

	@Override
	public View getView(CustomPopupWindow popup, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View aview = inflater.inflate(R.layout.themed_quickaction_header, null);
		if (null != title)
		{
			TextView text = (TextView) aview.findViewById(R.id.text);
			if (null != text)
			{
				text.setVisibility(View.VISIBLE);
				text.setText(title);
			}
		}
		return aview;
	}

}
