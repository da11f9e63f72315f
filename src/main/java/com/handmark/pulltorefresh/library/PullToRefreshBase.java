/*
 * A vertical layout with a header, the refreshable view and a footer, where a pull at an edge of
 * the content starts a refresh. onInterceptTouchEvent watches each gesture and claims it once the
 * finger passes the touch slop toward an edge that the mode allows and the subclass reports ready.
 * From then on onTouchEvent opens the header or footer to half the finger's travel. A release
 * opened at least the content's full height calls startRefresh, which shows the refreshing state
 * and calls the listeners; a shorter release or a cancel resets. While refreshing, gestures pass
 * to the children until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mmlib.R;
import com.handmark.widget.SimpleLayoutProvider;

/**
 * A refreshable view with a header above it and a footer below. Pulling the view past its start
 * (or end) shows the header (or footer); released past the header's own height it starts a refresh
 * and calls the listener, until onRefreshComplete puts it back to rest.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
	/**
	 * DISABLED and MANUAL_REFRESH_ONLY allow neither edge; allowsStart and allowsEnd are the only
	 * checks the touch code makes on the mode.
	 */
	public enum Mode
	{
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

		boolean allowsStart() { return this == PULL_FROM_START || this == BOTH; }

		boolean allowsEnd() { return this == PULL_FROM_END || this == BOTH; }
	}

	public interface OnRefreshListener<V extends View>
	{
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Told which edge was pulled; if both listener kinds are set, this one is called after
	 * OnRefreshListener.
	 */
	public interface OnRefreshListener2<V extends View>
	{
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Pull distance is this many times the header's height. */
	private static final float FRICTION = 2.0f;

	private Mode mMode = Mode.PULL_FROM_START;
	/**
	 * Edge of the current pull or refresh, null at rest; it picks the header or footer and the
	 * OnRefreshListener2 callback.
	 */
	private Mode mCurrentMode = null;
	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mRefreshing = false;
	private boolean mDragging = false;
	/**
	 * Y of the last ACTION_DOWN; the pull distance is measured from here, so it includes the slop
	 * already travelled.
	 */
	private float mInitialY;
	private int mTouchSlop;
	/**
	 * False while init adds the three children, so addView keeps them on this layout; once true,
	 * addView sends children to the refreshable view.
	 */
	private boolean mLayoutBuilt = false;

	public PullToRefreshBase(Context context)
	{
		this(context, (AttributeSet) null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		// ptrMode holds a Mode ordinal, so reordering the enum changes what existing layouts mean.
		mMode = Mode.values()[a.getInt(R.styleable.PullToRefresh_ptrMode, Mode.PULL_FROM_START.ordinal())];
		a.recycle();
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode)
	{
		super(context);
		mMode = mode;
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs)
	{
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Called while this constructor is still running, so a subclass override cannot use its
		// own fields, which are not yet set.
		mRefreshableView = createRefreshableView(context, attrs);
		mHeaderLayout = new LoadingLayout(context, Mode.PULL_FROM_START);
		mFooterLayout = new LoadingLayout(context, Mode.PULL_FROM_END);
		addView(mHeaderLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the refreshable view all the space the header and footer
		// leave.
		addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mLayoutBuilt = true;
	}

	/**
	 * Children given in a layout go into the refreshable view.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		// Children inflated from a layout file arrive after init and so land in the refreshable
		// view; if it is not a ViewGroup they stay on this layout.
		if (mLayoutBuilt && mRefreshableView instanceof ViewGroup)
			((ViewGroup) mRefreshableView).addView(child, index, params);
		else
			super.addView(child, index, params);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/**
	 * The provider of the header (PULL_FROM_START) and footer (PULL_FROM_END) layouts.
	 */
	protected IProvideLayout getHeaderLayoutProvider(Mode mode)
	{
		// Called from the LoadingLayout constructor during init, so an override runs before
		// subclass fields are set.
		return new SimpleLayoutProvider();
	}

	public final T getRefreshableView()
	{
		return mRefreshableView;
	}

	public final LoadingLayout getHeaderLayout()
	{
		return mHeaderLayout;
	}

	public final LoadingLayout getFooterLayout()
	{
		return mFooterLayout;
	}

	public final Mode getMode()
	{
		return mMode;
	}

	public final void setMode(Mode mode)
	{
		mMode = mode;
	}

	public final boolean isRefreshing()
	{
		return mRefreshing;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener)
	{
		mOnRefreshListener = listener;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener)
	{
		mOnRefreshListener2 = listener;
	}

	/**
	 * Ends a refresh (or an unfinished pull): header and footer go back out of sight.
	 */
	public final void onRefreshComplete()
	{
		// Also used when a pull is released short of the threshold or cancelled, not only after a
		// refresh.
		mRefreshing = false;
		mCurrentMode = null;
		mHeaderLayout.reset();
		mFooterLayout.reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// No new pull can start while a refresh runs; every touch goes to the children.
		if (mRefreshing)
			return false;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// mCurrentMode is not reset here; at rest it is already null, set so by
			// onRefreshComplete.
			mInitialY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mInitialY;
			// Positive dy means the finger moved down, a pull from the start; e.g. with a slop of
			// 8 and mode BOTH, 20 px down with the content at its top selects PULL_FROM_START.
			// Once chosen, later moves of the gesture keep it.
			if (dy > mTouchSlop && mMode.allowsStart() && isReadyForPullStart())
				mCurrentMode = Mode.PULL_FROM_START;
			else if (-dy > mTouchSlop && mMode.allowsEnd() && isReadyForPullEnd())
				mCurrentMode = Mode.PULL_FROM_END;
			mDragging = mCurrentMode != null;
			break;
		default:
			break;
		}
		// Returning true takes the rest of the gesture from the children; after that the events go
		// to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!mDragging || mCurrentMode == null)
			return false;
		LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
		// The finger's travel from ACTION_DOWN divided by FRICTION; e.g. 150 px of travel opens
		// the layout 75 px.
		int distance = (int) (Math.abs(event.getY() - mInitialY) / FRICTION);
		switch (event.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			layout.pullTo(distance);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// Refresh only on ACTION_UP with the layout opened at least its content height: a 60
			// px header needs 120 px of travel. ACTION_CANCEL always resets.
			if (event.getAction() == MotionEvent.ACTION_UP && distance >= layout.getContentHeight())
				startRefresh(layout);
			else
				onRefreshComplete();
			return true;
		default:
			return true;
		}
	}

	private void startRefresh(LoadingLayout layout)
	{
		// Set before the listeners run, so they see isRefreshing() true and may call
		// onRefreshComplete from inside the callback.
		mRefreshing = true;
		layout.refreshing();
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefresh(this);
		if (mOnRefreshListener2 != null)
		{
			if (mCurrentMode == Mode.PULL_FROM_START)
				mOnRefreshListener2.onPullDownToRefresh(this);
			else
				mOnRefreshListener2.onPullUpToRefresh(this);
		}
	}

	/**
	 * The header or footer: the provider's layout, out of sight at rest, opened as far as the pull
	 * goes, with the pull, release and refreshing labels.
	 */
	public class LoadingLayout extends FrameLayout
	{
		private final View mContent;
		private final TextView mText;
		private final ImageView mImage;
		private final View mProgress;
		private CharSequence mPullLabel;
		private CharSequence mReleaseLabel;
		private CharSequence mRefreshingLabel;

		/**
		 * Inflates the provider's layout for the mode without attaching it, then finds the text,
		 * image and progress views by id; any of the three may be absent.
		 */
		LoadingLayout(Context context, Mode mode)
		{
			super(context);
			IProvideLayout provider = getHeaderLayoutProvider(mode);
			mContent = LayoutInflater.from(context).inflate(provider.getLayoutId(mode), this, false);
			addView(mContent);
			mText = (TextView) mContent.findViewById(R.id.pull_to_refresh_text);
			mImage = (ImageView) mContent.findViewById(R.id.pull_to_refresh_image);
			mProgress = mContent.findViewById(R.id.pull_to_refresh_progress);
			int drawable = provider.getDefaultDrawableResId(mode);
			if (drawable != 0 && mImage != null)
				mImage.setImageResource(drawable);
			boolean start = mode == Mode.PULL_FROM_START;
			mPullLabel = context.getString(start ? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_from_bottom_pull_label);
			mReleaseLabel = context.getString(start ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_from_bottom_release_label);
			mRefreshingLabel = context.getString(start ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_from_bottom_refreshing_label);
			provider.onFinalizeLayout(mode, mContent);
			// There are no layout params yet, so this only sets GONE; init then adds the layout
			// with WRAP_CONTENT, and the GONE state keeps it from taking any space.
			reset();
		}

		/**
		 * The label setters only store the text; it is shown at the next pull, refresh or reset.
		 */
		public void setPullLabel(CharSequence label)
		{
			mPullLabel = label;
		}

		public void setReleaseLabel(CharSequence label)
		{
			mReleaseLabel = label;
		}

		public void setRefreshingLabel(CharSequence label)
		{
			mRefreshingLabel = label;
		}

		/** Hides everything the layout shows; a pull then opens an empty space. */
		public void setAllViewsGone()
		{
			// INVISIBLE keeps the content measured, so the release threshold stays its full height
			// while the pull shows blank space.
			mContent.setVisibility(View.INVISIBLE);
		}

		public void setMargins(int left, int right)
		{
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
			lp.leftMargin = left;
			lp.rightMargin = right;
			mContent.setLayoutParams(lp);
		}

		int getContentHeight()
		{
			// Measured with no constraint on each call, so the threshold is the content's natural
			// height whatever the layout's current height is.
			mContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			return mContent.getMeasuredHeight();
		}

		void pullTo(int distance)
		{
			setHeight(distance);
			// Switches to the release label at the same point where onTouchEvent would start a
			// refresh.
			setLabel(distance >= getContentHeight() ? mReleaseLabel : mPullLabel, false);
		}

		void refreshing()
		{
			setHeight(getContentHeight());
			setLabel(mRefreshingLabel, true);
		}

		void reset()
		{
			setHeight(0);
			setLabel(mPullLabel, false);
		}

		private void setHeight(int height)
		{
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null)
			{
				lp.height = height;
				setLayoutParams(lp);
			}
			// GONE at height 0 so that a closed header or footer takes no space.
			setVisibility(height > 0 ? View.VISIBLE : View.GONE);
		}

		private void setLabel(CharSequence label, boolean refreshing)
		{
			if (mText != null)
				mText.setText(label);
			if (mProgress != null)
				mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
			if (mImage != null)
				mImage.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		}
	}
}
