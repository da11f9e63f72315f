package com.handmark.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.Configuration;

/**
 * One entry of a quick-action popup: a title, an optional icon, a click listener and a tag.
 * Subclasses build the row view.
 */
public abstract class ActionItem
{
	protected String title;
	protected Drawable icon;
	protected View.OnClickListener listener;
	protected CustomPopupWindow popup;
	protected Object tag;

	public ActionItem(String title)
	{
		this.title = title;
	}

	public ActionItem(String title, int iconResId)
	{
		this(title);
		icon = Configuration.getApplicationContext().getResources().getDrawable(iconResId);
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public abstract View getView(CustomPopupWindow popup, ViewGroup parent);
}
