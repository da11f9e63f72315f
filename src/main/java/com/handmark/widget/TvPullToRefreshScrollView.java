/*
 * A pull-to-refresh scroll view whose headers take SimpleLayoutProvider's colors, drawable and
 * text sizes, with the layout id chosen by pull direction.
 */
package com.handmark.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.mmlib.R;
import com.handmark.pulltorefresh.library.IProvideLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class TvPullToRefreshScrollView extends PullToRefreshScrollView {

	public TvPullToRefreshScrollView(Context context) {
		super(context, (AttributeSet)null);
	}

	public TvPullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected IProvideLayout getHeaderLayoutProvider(PullToRefreshBase.Mode mode) {
		return new LayoutProvider();
	}
	
	/**
	 * Override the layout provider.
	 */
	class LayoutProvider extends SimpleLayoutProvider {

		@Override
		public int getLayoutId(PullToRefreshBase.Mode mode) {
			// PULL_FROM_START gets the top layout and every other mode the bottom one. Both
			// layouts must contain top_stroke and bottom_stroke, which the inherited
			// onFinalizeLayout uses without null checks.
			return mode == PullToRefreshBase.Mode.PULL_FROM_START ? R.layout.pull_to_refresh_header_scrollview_top : R.layout.pull_to_refresh_header_scrollview_bottom;
		}
		
	}

}
