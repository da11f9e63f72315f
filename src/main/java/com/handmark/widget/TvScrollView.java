/*
 * A ScrollView that forwards every scroll change, with its new and old offsets, to one optional
 * listener.
 */
package com.handmark.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to an OnScrollChangedListener.
 */
public class TvScrollView extends ScrollView
{
	private OnScrollChangedListener mListener;

	public TvScrollView(Context context)
	{
		super(context);
	}

	public TvScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The superclass runs first, so the listener sees the view after ScrollView has done its
		// own handling.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null)
			mListener.onScrollChanged(this, l, t, oldl, oldt);
	}
}
