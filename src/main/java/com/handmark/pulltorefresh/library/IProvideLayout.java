/*
 * A contract through which a pull-to-refresh view gets a layout id and a default drawable for each
 * Mode, then finalizes the inflated view.
 */
package com.handmark.pulltorefresh.library;

import android.view.View;

public interface IProvideLayout
{
	public abstract int getLayoutId(PullToRefreshBase.Mode loop);

	public abstract int getDefaultDrawableResId(PullToRefreshBase.Mode loop);

	public abstract void onFinalizeLayout(PullToRefreshBase.Mode loop, View loopView);
}
