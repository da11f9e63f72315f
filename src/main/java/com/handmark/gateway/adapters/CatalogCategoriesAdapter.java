/*
 * Supplies a Gallery with cover tiles for the catalog's root bookmarks and records which one is
 * flagged as the default. Each tile's width follows the gallery's height: the selected tile gets
 * the full width and no overlay, every other tile a narrower width, a top margin and a visible
 * overlay. setSelectedItemPosition applies the same sizing to children already laid out, matching
 * them by the bookmark that getView stores in each view's tag. The list is rebuilt on a
 * catalog-updated broadcast for the CATALOG cache. Covers load through BookmarkImageCallback,
 * which fades the image in and hides the title label.
 */
package com.handmark.gateway.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mmlib.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.view.animation.AnimationUtils;

import java.util.ArrayList;

public class CatalogCategoriesAdapter extends AbsBaseAdapter 
{
	
	/**
	 * -1 means no default bookmark has been seen yet.
	 */
	private int mDefaultIndex = -1;

	public CatalogCategoriesAdapter()
	{
		super();
		updateAvailableItems();
	}
	
	@Override
	public String TAG() { return "CatalogCategoriesAdapter"; }
	
	@Override
	public void onResume(){}
	@Override
	public void onPause(){}

	@Override
	public void updateAvailableItems()
	{
		mItems.clear();
		ArrayList<Bookmark> bookmarks = GroupDataCache.getCatalog().getChildBookmarks(Group.rootGroupID);
		int index = 0;
		for (Bookmark bItem : bookmarks)
		{
			// Records the first default bookmark. Once set, it is kept across later rebuilds. With
			// no default, or an empty list, getDefaultItemIndex gives 0.
			if (mDefaultIndex == -1 && bItem.isDefault())
				mDefaultIndex = index;
			mItems.add(bItem);
			index++;
		}
	}

	/**
	 * Searches mItems, not a filtered list; gives -1 when the item is absent.
	 */
	public int getItemPosition(Object item)
	{
		return mItems.indexOf(item);
	}
	
	public int getDefaultItemIndex()
	{
		return Math.max(mDefaultIndex, 0);
	}
	
	/**
	 * Restyles the gallery's current children to match the bookmark at position, comparing by
	 * bookmark id because the children are only the visible tiles and their indices do not follow
	 * adapter positions.
	 */
	public void setSelectedItemPosition(ViewGroup gallery, int position)
	{
		// Any failure, such as a null item for an out-of-range position or a child without a
		// Bookmark tag, is caught and logged, which can leave the tiles partly restyled.
		try { 
			Bookmark bookmark = (Bookmark) getItem(position);
			String selectedid = bookmark.getId();
			int h = gallery.getHeight();
			// Tiles keep the 180:225 proportion with integer division: for a height of 450, w =
			// 360; if getDIP(20.0) gave 40, w1 = (410 * 180) / 225 = 328.
			int w = (h*180)/225;
			int w1 = ((h - Utils.getDIP(20.0))*180)/225;
			int childCount = gallery.getChildCount();
			for (int i=0; i<childCount; i++)
			{
				View child = gallery.getChildAt(i);
				Bookmark curMag = (Bookmark) child.getTag();
				if (curMag.getId().equals(selectedid))
				{
					child.findViewById(R.id.overlay).setVisibility(View.GONE);
					child.setLayoutParams(new Gallery.LayoutParams(w, Gallery.LayoutParams.MATCH_PARENT));
					FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) child.findViewById(R.id.content_layout).getLayoutParams();
					// The margin is changed on the existing params object rather than replaced.
					parms.topMargin = 0;
				}
				else
				{
					child.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
					child.setLayoutParams(new Gallery.LayoutParams(w1, Gallery.LayoutParams.MATCH_PARENT));
					FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) child.findViewById(R.id.content_layout).getLayoutParams();
					parms.topMargin = Utils.getDIP(20.0);
				}
			}
		} catch (Throwable t) { Diagnostics.e(TAG(), t); }
	}

	@Override
	protected void setReceiverFilters(IntentFilter filter) 
	{
		// Runs from the base constructor before this class's field initialisers, so it must only
		// touch the filter.
		filter.addAction(GroupDataCache.ACTION_CATALOG_UPDATED);
	}
	
	@Override
	protected void onBroadcastReceived(final Context context, final Intent intent)
	{
		// A missing cachetype extra reads as 0 and is ignored; only CATALOG triggers a rebuild.
		if (intent.getAction().equals(GroupDataCache.ACTION_CATALOG_UPDATED) && intent.getIntExtra("cachetype", 0) == GroupDataCache.CATALOG)
		{
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.e(TAG(), "onBroadcastReceived, ACTION_CATALOG_UPDATED");
			updateAvailableItems();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Only a redraw is needed, since getView recomputes tile sizes from the parent's current
		// height.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		Object item = getItem(position);
		if (item instanceof Bookmark)
		{
			// The layout id is also set as the view id and checked here, so a recycled view of
			// another layout is inflated afresh.
			if (convertView == null || convertView.getId() != R.layout.guide_top_item)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_top_item, null);
				convertView.setId(R.layout.guide_top_item);
			}		
			final Bookmark bookmark = (Bookmark) item;
			final ImageView iv =(ImageView) convertView.findViewById(R.id.icon);
			// Cover address: a density folder, with extra-high tested first and every other
			// density using the smallest, plus a name built from the title.
			String url = "http://cdn.example/magcovers/DENSITY/TITLE.png";
				if (com.handmark.mpp.data.Configuration.isXHighDensity())
					url = url.replace("DENSITY", "240X300");
				else if (com.handmark.mpp.data.Configuration.isXXHighDensity())
					url = url.replace("DENSITY", "360X450");
				else
					url = url.replace("DENSITY", "180X225");
			// For a title "The Cook's Table" the name is mag_thecookstable; only spaces and
			// apostrophes are stripped, so other punctuation stays in the address.
			String title = "mag_" + bookmark.getTitle().toLowerCase().replace(" ", "").replace("'", "");
			url = url.replace("TITLE", title);
			final View content_layout = convertView.findViewById(R.id.content_layout);
			content_layout.setBackgroundColor(bookmark.getColor());
			Bitmap bmap = EnclosureImageCache.getInstance().getBitmap(url);
			if (bmap != null) 
			{
				ImageLoader.removeView(iv);
				iv.setImageBitmap(bmap);
				convertView.findViewById(R.id.label).setVisibility(View.GONE);
			} 
			else 
			{
				// Until a cover arrives, or offline, the row shows its title and no earlier cover.
				TextView tv = (TextView) convertView.findViewById(R.id.label);
				tv.setText(bookmark.getTitle());
				tv.setVisibility(View.VISIBLE);
				// Black text on a pure white background, white text on any other colour.
				if (bookmark.getColor() == Color.WHITE)
					tv.setTextColor(Color.BLACK);
				else
					tv.setTextColor(Color.WHITE);
				if (Utils.isNetworkConnected())
				{
					ImageLoader.displayImage(new BookmarkImageCallback(url, iv), iv);
					// The image view's tag points back to the row so the callback can hide the
					// label once the cover arrives.
					iv.setTag(convertView);
				}
				else
				{
					ImageLoader.removeView(iv);
					iv.setImageDrawable(null);
				}
			}
			// parent is cast to Gallery, so this adapter works only inside one; these sizes match
			// setSelectedItemPosition and must be kept in step with it.
			int h = parent.getHeight();
			int w = (h*180)/225;
			int w1 = ((h - Utils.getDIP(20.0))*180)/225;
			if (((Gallery) parent).getSelectedItemPosition() == position)
			{
				convertView.findViewById(R.id.overlay).setVisibility(View.GONE);
				convertView.setLayoutParams(new Gallery.LayoutParams(w, Gallery.LayoutParams.MATCH_PARENT));
				FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) content_layout.getLayoutParams();
				parms.topMargin = 0;
			}
			else
			{
				convertView.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
				convertView.setLayoutParams(new Gallery.LayoutParams(w1, Gallery.LayoutParams.MATCH_PARENT));
				FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) content_layout.getLayoutParams();
				parms.topMargin = Utils.getDIP(20.0);
			}
			// setSelectedItemPosition reads this tag back as a Bookmark.
			convertView.setTag(bookmark);
		}
		else
		{
			return super.getView(position, convertView, parent);
		}

		return convertView;
	}
	
    /**
     * Passes no scaling rect to the loader. On a bitmap it sets the image, fades it in and hides
     * the row's title label; a null bitmap leaves the title showing.
     */
    class BookmarkImageCallback extends ImageCallback
    {
    	public BookmarkImageCallback(String url, View v) { super(url, v, null); }
    	
    	@Override
    	protected void onReady(Bitmap bm)
    	{
    		if (bm != null)
    		{
    			try
    			{
    				ImageView iv = (ImageView) view;
    				iv.setImageBitmap(bm);
    				AnimationUtils.fadeIn(iv, null, 0L, 300);
    				// The row comes from the tag set in getView; if none is set, only the image
    				// changes.
    				View convertView = (View) iv.getTag();
    				if (convertView != null)
    					convertView.findViewById(R.id.label).setVisibility(View.GONE);
    			}
    			catch (Exception e)
    			{
    				Diagnostics.e(CatalogCategoriesAdapter.this.TAG(), e);
    			}
    		}
    	}
    }
	
	
}
