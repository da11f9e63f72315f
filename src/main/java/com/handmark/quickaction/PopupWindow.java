package com.handmark.quickaction;

import android.content.Context;

/**
 * The platform popup window, with a dismiss listener type of this package.
 */
public class PopupWindow extends android.widget.PopupWindow
{
	public interface OnDismissListener extends android.widget.PopupWindow.OnDismissListener
	{
	}

	public PopupWindow(Context context)
	{
		super(context);
	}
}
