/*
 * Pull to refresh over a TvScrollView: the start edge is ready at scroll position 0, and the end
 * edge once the view is scrolled to the bottom of its first child.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.widget.TvScrollView;

/**
 * Pull to refresh around a TvScrollView: ready to pull at the top (start) and at the bottom (end).
 */
public class PullToRefreshScrollView extends PullToRefreshBase<TvScrollView>
{
	public PullToRefreshScrollView(Context context)
	{
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullToRefreshScrollView(Context context, Mode mode)
	{
		super(context, mode);
	}

	@Override
	protected TvScrollView createRefreshableView(Context context, AttributeSet attrs)
	{
		return new TvScrollView(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart()
	{
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd()
	{
		TvScrollView scroll = getRefreshableView();
		View child = scroll.getChildAt(0);
		// Bottom means scrollY reaches the child's height minus the view's height; a 1000 px child
		// in a 400 px view needs scrollY 600. A missing child, or one shorter than the view,
		// counts as ready.
		return child == null || scroll.getScrollY() >= child.getHeight() - scroll.getHeight();
	}
}
