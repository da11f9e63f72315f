/*
 * Wraps a platform-derived PopupWindow for an anchor view. setContentView must be called before
 * preShow, which makes the window transparent, wrap-content, touchable and focusable, and closable
 * by outside touches.
 */
package com.handmark.quickaction;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A popup window tied to an anchor view. The window last shown is kept in gWindow.
 */
public class CustomPopupWindow
{
	protected final View anchor;
	protected final PopupWindow window;
	protected static PopupWindow gWindow;
	private View root;

	public CustomPopupWindow(View anchor)
	{
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
	}

	public void setContentView(View root)
	{
		this.root = root;
		window.setContentView(root);
	}

	protected void preShow()
	{
		// Fails early instead of configuring a window with no content.
		if (root == null)
			throw new IllegalStateException("setContentView was not called before show");
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener)
	{
		window.setOnDismissListener(listener);
	}

	public void dismiss()
	{
		window.dismiss();
		// Clears the shared gWindow only when it refers to this window, so dismissing an older
		// popup leaves a newer popup's reference in place.
		if (gWindow == window)
			gWindow = null;
	}
}
