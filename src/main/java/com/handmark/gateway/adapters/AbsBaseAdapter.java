package com.handmark.gateway.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.mmlib.R;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.utils.Preferences;

import java.util.ArrayList;

/**
 * Base for list adapters that keep their rows in mItems, guarded by csData. The adapter registers
 * a broadcast receiver on the app context when it is built, and removes it only in onDestroy, so
 * every instance needs an onDestroy call.
 */
public abstract class AbsBaseAdapter extends BaseAdapter 
{
	
	protected ListView mListView;
	public boolean mIsCompactPossible;
	public boolean bDarkTheme;
	protected boolean mIsXHighDensity;
	protected boolean mIsLargeDevice;
	protected boolean mIsXLargeDevice;
	protected boolean mIsTabletDevice;
	protected boolean mIsMediumPhone;
	protected boolean mIsMediumDensity;
	protected boolean mIsPortrait;
	private BroadcastReceiver mReceiver;
	private String mFilter;
	private ArrayList<Object> mFilteredItems;
	
	protected final Object csData;
	public static final int NOT_LOADED = 0;					// we have not loaded any data, nor ever will...
	public static final int NEVER_UPDATED = 1;	 			// we try loading data, but return false because just started
	public static final int LOADED = 2;						// we subclass can now start sending us data...
	public static final int END_OF_DATA = 3;
	protected String mAdapterId = "";
	protected int mState = AbsBaseAdapter.NOT_LOADED;		// keep track of data state
	protected final ArrayList<Object> mItems = new ArrayList<Object>();

	public abstract String TAG();
	
	
	public AbsBaseAdapter()
	{
		mIsXHighDensity = Configuration.isXHighDensity();
		mIsLargeDevice = Configuration.isLargeLayout();
		mIsXLargeDevice = Configuration.isXLargeLayout();
		mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
		mIsMediumPhone = Configuration.isMediumPhone();
		mIsMediumDensity = Configuration.isMediumDensity();
		mIsPortrait = Configuration.isPortrait();
		// Only a non-tablet device in portrait can be compact. This is computed once here;
		// onConfigurationChanged refreshes mIsPortrait only.
		mIsCompactPossible = !mIsTabletDevice && mIsPortrait;
		csData = new Object();
		// A theme preference of 1 sets bDarkTheme; the receiver below re-reads the preference
		// whenever the theme changes.
		bDarkTheme = Preferences.getApplicationTheme(GatewayApp.getAppContext()) == 1;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if (intent.getAction().equals(Preferences.ACTION_THEME_CHANGED)) 
				{
					bDarkTheme = Preferences.getApplicationTheme(GatewayApp.getAppContext()) == 1;
					onThemeChanged();
					notifyDataSetChanged();
				}
				else
					onBroadcastReceived(context, intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Preferences.ACTION_THEME_CHANGED);
		// This runs inside the superclass constructor, so an override must not rely on fields its
		// own class has yet to initialize.
		setReceiverFilters(filter);
		GatewayApp.getAppContext().registerReceiver(mReceiver, filter);
	}
	
	@Override
	public String toString()
	{
		return TAG() + ":" + mAdapterId;
	}
	public abstract void onPause();
	public abstract void onResume();
	protected void setReceiverFilters(IntentFilter filter) {}
	protected void onBroadcastReceived(Context context, Intent data) {}
	protected void onThemeChanged() {}
	
	public class ImageCallback extends ImageLoader.AbsLoadImageCallback
	{
		String url;
		Rect rc;
		public ImageCallback(String url, View v)
		{
			// The view must come from an Activity context, or this cast throws ClassCastException.
			super(null, (Activity) v.getContext(), v);
			this.url = url;
		}
		public ImageCallback(String url, View v, final Rect rc)
		{
			super(null, (Activity) v.getContext(), v);
			this.url = url;
			this.rc = rc;
		}
		
		@Override
		public String getUrl() 
		{
			return url;
		}
		
		@Override
		public Rect getScaledRect()
		{
			return rc;
		}
		
		@Override
		public void stub() {}
		
		@Override
		protected void onExisting(final Bitmap bm) 
		{
			// An image that is already loaded goes down the same path as a freshly loaded one.
			onReady(bm);
		}
		
		@Override
		protected void onReady(final Bitmap bm)
		{
			try
			{
				ImageView iv = (ImageView) view;
				iv.setImageBitmap(bm);
				iv.setVisibility(View.VISIBLE);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				GatewayApp.tryMemoryRecovery();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void onDestroy()
	{
		Diagnostics.d(TAG(), "onDestroy(" + mAdapterId + ")");
		try
		{
			if (null != mListView)
			{
				mListView.setAdapter(null);
				mListView = null;
			}
			// Android throws IllegalArgumentException if the receiver is not registered, for
			// example on a second onDestroy. The catch below logs it instead.
			GatewayApp.getAppContext().unregisterReceiver(mReceiver);
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG(), e);
		}
	}
	
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		mIsPortrait = Configuration.isPortrait();
	}
	
	public ListView getListView()
	{
		return mListView;
	}
	
	/**
	 * every adapter as the ability to attach to a listview .. try to call this as early as possible
	 * so that the adapter's item are on the screen as fast as possible .. if you call this, be sure to call it
	 * while the view is inflating or before
	 * @param listview to attach to and populate
	 */
	public void setListView(ListView listview)
	{
		if (null == listview)
		{
			mListView = null;
		}
		else
		{
			ListAdapter listadapter = listview.getAdapter();
			// Header or footer views wrap the real adapter, so unwrap it before checking it.
			if (listadapter instanceof HeaderViewListAdapter)
				listadapter = ((HeaderViewListAdapter) listadapter).getWrappedAdapter();
			// Destroy the previous adapter before attaching this one. Its onDestroy clears the
			// adapter of its own list view, which may be this same list view. Skipping this
			// adapter keeps its own receiver registered.
			if (listadapter instanceof AbsBaseAdapter && listadapter != this)
				((AbsBaseAdapter)listadapter).onDestroy();
			mListView = listview;
			mListView.setAdapter(this);
		}
	}
	
	/*
	 * lets the adapter handle an item click on mListView;
	 * returns true if the click was handled
	 */
	public boolean handleClick(final int position, final View view)
	{
		return false;
	}
	
	
	public void updateAvailableItems(){}

	/*
	 * Implement this method to filter the items available in the list to
	 * only show the items that contain the specified filter string.
	 * Returning null will simply cancel the filtering and remove the temporary 
	 * filtered list. This method may be called with garbage data so it
	 * is up to the implementing function to validate the data. As with
	 * all search functions, only check the specific items that you want
	 * filtered. Do not generate a bunch of extra strings or searches to
	 * perform the filtering. It would slow down the filtering.
	 */
	protected ArrayList<Object> onFilterItems(final String filter)
	{
		return null;
	}
	
	/*
	 * Implement this method to do any cleanup that needs to be done
	 * before resetting an filter. This must include, but isn't limited
	 * to restoring the original list of displayed items, i.e., the items
	 * removed through filtering.
	 */
	protected void onClearFilter() {}

	public boolean isFilterEnabled()
	{
		return null != mFilter;
	}
	
	public String getFilterString()
	{
		return mFilter;
	}
	
	public void setFilter(final String filter)
	{
		// A non-empty filter replaces the filtered list with whatever onFilterItems returns. A
		// null or empty filter clears that list and calls onClearFilter, but only if a filtered
		// list existed. The returned list is cleared later, so an override must not return mItems
		// itself.
		mFilter = filter;
		if (null != filter && filter.length() > 0)
		{
			mFilteredItems = onFilterItems(filter);
		}
		else if (null != mFilteredItems)
		{
			mFilteredItems.clear();
			mFilteredItems = null;
			onClearFilter();
		}
		notifyDataSetChanged();
	}

	public boolean isStale()
	{
		return false;
	}
	
	public void update()
	{
		Diagnostics.w(TAG(), "update() - NOTIMPL");
	}
	
	public void loadMore()
	{
		Diagnostics.w(TAG(), "loadMore() - NOTIMPL");
	}

	public int getState()
	{
		return mState;
	}
	
	/**
	 * locked clear on adapter's list, mItems
	 */
	public void clear() 
	{ 
		synchronized (csData)
		{
			mItems.clear();
		}
	}
	
	
	/**
	 * locked insert on adapter's list, mItems
	 * @param location
	 * @param object
	 */
	public void insertItem(final int location, final Object object)
	{
		synchronized (csData)
		{
			mItems.add(location, object);
		}
	}
	
	
	public boolean containsItem(final Object object)
	{
		synchronized (csData)
		{
			return mItems.contains(object);
		}
	}
	
	
	/**
	 * Returns false and skips the notification when the object is absent; otherwise it removes the
	 * first equal element and notifies while still holding csData.
	 */
	public boolean removeItem(final Object object) 
	{ 
		synchronized (csData)
		{
			if (mItems.contains(object))
			{
				mItems.remove(object);
				notifyDataSetChanged();
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/*
	 * Returns number of "items" in the adapter.
	 */
	@Override
	public int getCount() 
	{
		// While a filtered list exists, count and positions refer to it rather than to mItems.
		return null != mFilteredItems ? mFilteredItems.size() : mItems.size();
	}
	/**
	 * Returns the item that should be at position. Returns null if the position
	 * in invalid. Returns the filtered item, if filter is applied.
	 * Implementations may want to re-implement this method to prevent unnecessary 
	 * object instantiation.
	 */
	@Override
	public Object getItem(final int position)
	{
		if (null != mFilteredItems)
		{
			if (position < 0 || position >= mFilteredItems.size())
				return null;
			return mFilteredItems.get(position);
		}
		else
		{
			if (position < 0 || position >= mItems.size())
				return null;
			return mItems.get(position);
		}
	}

	@Override
	public long getItemId(final int position) { return position; }

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		Diagnostics.w(TAG(), "getView no impl");
		// With INFO diagnostics enabled this returns null; otherwise it inflates
		// invalid_view_layout.
		return Diagnostics.getInstance().isEnabled(Log.INFO) ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.invalid_view_layout, null);
	}
	
}
