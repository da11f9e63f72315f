/*
 * Pull to refresh over a TvListView, built with the same attributes; a pull can begin only at an
 * edge of the list, or anywhere in an empty list.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.widget.TvListView;

/**
 * Pull to refresh around a TvListView: ready to pull when the list shows its first (or last) row
 * whole.
 */
public class PullToRefreshListView extends PullToRefreshBase<TvListView>
{
	public PullToRefreshListView(Context context)
	{
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected TvListView createRefreshableView(Context context, AttributeSet attrs)
	{
		return new TvListView(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart()
	{
		TvListView list = getRefreshableView();
		View first = list.getChildAt(0);
		// Ready when the list is empty, or row 0 is the first shown and its top is not above the
		// top padding; with padding 10, a first row whose top is at 4 is partly scrolled away, so
		// the list is not ready.
		return list.getCount() == 0 || (list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop()));
	}

	@Override
	protected boolean isReadyForPullEnd()
	{
		TvListView list = getRefreshableView();
		View last = list.getChildAt(list.getChildCount() - 1);
		// Same at the end: the last item is shown and its bottom sits within the bottom padding.
		return list.getCount() == 0 || (list.getLastVisiblePosition() == list.getCount() - 1 && (last == null || last.getBottom() <= list.getHeight() - list.getPaddingBottom()));
	}
}
