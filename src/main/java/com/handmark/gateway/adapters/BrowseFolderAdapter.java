/*
 * Fills a list with the bookmarks of one folder taken from a GroupDataCache, drawing each as a
 * titled row with a channel icon and a favourite star. The constructor picks the cache by type and
 * builds the items at once. updateAvailableItems rebuilds them again on a catalog-updated
 * broadcast or a configuration change, each time followed by notifyDataSetChanged. getView reads
 * rows through the base getItem, so an active filter list takes the place of mItems. Tapping the
 * star changes the stored favourites and sends the change on a background thread.
 */
package com.handmark.gateway.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.utils.Preferences;

import java.util.ArrayList;

public class BrowseFolderAdapter extends AbsBaseAdapter 
{
	
	/**
	 * Cache chosen by the constructor's type; read on every rebuild and when working out channel
	 * colours.
	 */
	private GroupDataCache mCache;
	/**
	 * Folder whose children are listed; compared with Group.rootGroupID to choose the root branch
	 * in updateAvailableItems.
	 */
	private String mBookmarkId;

	public BrowseFolderAdapter(int cachetype, String folderid)
	{
		super();
		mCache = GroupDataCache.getInstance(cachetype);
		mBookmarkId = folderid;
		// Runs after super(), so the base constructor has already registered the broadcast
		// receiver by the time the first list is built.
		updateAvailableItems();
	}
	
	@Override
	public String TAG() { return "BrowseFolderAdapter"; }
	
	@Override
	public void onResume(){}
	@Override
	public void onPause(){}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// With a filter active, the stored filter string is passed back through setFilter, which
		// reapplies it and notifies; otherwise the list is rebuilt from the cache.
		if (isFilterEnabled())
		{
			setFilter(getFilterString());
		}
		else
		{
			updateAvailableItems();
			notifyDataSetChanged();
		}
	}
	
	@Override
	protected void setReceiverFilters(IntentFilter filter) 
	{
		// Called from the base constructor before mCache and mBookmarkId are assigned, so it must
		// only touch the filter.
		filter.addAction(GroupDataCache.ACTION_CATALOG_UPDATED);
	}
	
	@Override
	protected void onBroadcastReceived(final Context context, final Intent intent)
	{
		// Unlike CatalogCategoriesAdapter, any catalog-updated broadcast rebuilds this list,
		// whatever cache type it carries.
		if (intent.getAction().equals(GroupDataCache.ACTION_CATALOG_UPDATED))
		{
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.e(TAG(), "onBroadcastReceived, ACTION_CATALOG_UPDATED");
			updateAvailableItems();
			notifyDataSetChanged();
		}
	}

	
	@Override
	public void updateAvailableItems()
	{
		// Builds from one of three sources: for a featured cache, the bookmark of each channel in
		// channel order; for the root folder, the same but skipping search channels; otherwise the
		// folder's child bookmarks. Channels whose bookmark id is not in the cache are dropped.
		mItems.clear();
		if (mCache.isFeatured())
		{
			ArrayList<Channel> channels = mCache.getChannelList();
			for (int i=0, count=channels.size(); i<count; i++)
			{
				String id = channels.get(i).getBookmarkId();
				Bookmark bItem = mCache.getBookmarkById(id);
				if (bItem != null)
					mItems.add(bItem);
			}
		}
		else if (mBookmarkId.equals(Group.rootGroupID))
		{
			ArrayList<Channel> channels = mCache.getChannelList();
			for (int i=0, count=channels.size(); i<count; i++)
			{
				Channel ch = channels.get(i);
				if (!ch.isSearch())
				{
					Bookmark bItem = mCache.getBookmarkById(ch.getBookmarkId());
					if (bItem != null)
						mItems.add(bItem);
				}
			}
		}
		else
		{
			ArrayList<Bookmark> bookmarks = mCache.getChildBookmarks(mBookmarkId);
			for (Bookmark bItem : bookmarks)
				mItems.add(bItem);
		}
		// Second pass copies each bookmark's channel colour onto it. A channel colour of -1 is
		// computed from the cache once and stored on the channel, so later rebuilds reuse it.
		// Bookmarks whose channel is not found keep their own colour.
		for (Object item : mItems)
		{
			Bookmark bItem = (Bookmark) item;
			Channel ch = mCache.getChannelById(bItem.getChannelId());
			if (ch != null)
			{
				if (ch.getColor() == -1)
					ch.setColor(mCache.getChannelColor(ch));
				bItem.setColor(ch.getColor());
			}
		}
	}

	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		Object item = getItem(position);
		if (item instanceof Bookmark)
		{
			// The layout resource id doubles as the view id, so a recycled view of another row
			// type, such as a Channel row, fails this check and is inflated afresh.
			if (convertView == null || convertView.getId() != R.layout.browse_list_item)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_list_item, null);
				convertView.setId(R.layout.browse_list_item);
			}		
			final Bookmark bItem = (Bookmark) item;
			final TextView tv =(TextView) convertView.findViewById(R.id.text);
			tv.setText(bItem.getTitle());
			final ImageView icon =(ImageView) convertView.findViewById(R.id.icon);
			final int padding = Utils.getDIP(4.0);
			icon.setPadding(padding, padding, padding, padding);
			final ImageView favIcon =(ImageView) convertView.findViewById(R.id.favorite);
			if (Channel.isFavorite(bItem.getChannelId()))
				favIcon.setImageResource(R.drawable.favon);
			else
				favIcon.setImageResource(R.drawable.favoff);
			// make a final reference to the channel id so the OnClickListener.onClick can access it.
			final String channelId = bItem.getChannelId();
			// The listener captures channelId, so each bind gives a recycled row a new listener
			// tied to its current channel.
			favIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// toggle favorite on or off
					if (Channel.isFavorite(channelId))
					{
						Preferences.removeFavoriteChannel(v.getContext(), channelId);
						// The third argument is true on removal and false on adding; the
						// preference changes first on the calling thread, and the request runs on
						// its own thread.
						new Thread(new FavoritesRequest(null, channelId, true)).start();
					}
					else
					{
						Preferences.addFavoriteChannel(v.getContext(), channelId);
						new Thread(new FavoritesRequest(null, channelId, false)).start();
					}
				}
			});
			
			// An empty channel id gets the generic icon and no download.
			if (bItem.getChannelId().length() == 0)
			{
				icon.setImageResource(R.drawable.ic_allmags);
			}
			else
			{
				// The icon address takes the channel id and a density folder; extra-high density
				// is tested first, and every other density falls back to the smallest folder.
				String url = "http://cdn.example/icons/DENSITY/CHANNELID.png".replace("CHANNELID", bItem.getChannelId());
					if (com.handmark.mpp.data.Configuration.isXHighDensity())
						url = url.replace("DENSITY", "96X96");
					else if (com.handmark.mpp.data.Configuration.isXXHighDensity()) 
						url = url.replace("DENSITY", "144X144");
					else
						url = url.replace("DENSITY", "72X72");
				
				// A cached bitmap is shown at once; otherwise the download is started and the
				// placeholder shows until it arrives.
				Bitmap bmap = EnclosureImageCache.getInstance().getBitmap(url);
				if (bmap != null) 
				{
					ImageLoader.removeView(icon);
					icon.setImageBitmap(bmap);
				} 
				else 
				{
					ImageLoader.displayImage(url, (Activity) parent.getContext(), icon);		
					icon.setImageResource(R.drawable.ic_ph_mag);
				}
			}
			convertView.setTag(item);
		}
		else if (item instanceof Channel)
		{
			// Channel rows use their own layout and id marker, and load the icon from the
			// channel's own id rather than a bookmark's channel id.
			if (convertView == null || convertView.getId() != R.layout.menu_list_item)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_item, null);
				convertView.setId(R.layout.menu_list_item);
			}		
			final Channel c = (Channel)item;
			final TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(c.getTitle());
	
			final ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			String url = "http://cdn.example/icons/DENSITY/CHANNELID.png".replace("CHANNELID", c.getId());
				if (com.handmark.mpp.data.Configuration.isXHighDensity())
					url = url.replace("DENSITY", "96X96");
				else if (com.handmark.mpp.data.Configuration.isXXHighDensity())
					url = url.replace("DENSITY", "144X144");
				else
					url = url.replace("DENSITY", "72X72");

			final Bitmap bmap = EnclosureImageCache.getInstance().getBitmap(url);
			if (bmap != null) 
			{
				ImageLoader.removeView(icon);
				icon.setImageBitmap(bmap);
			} 
			else 
			{
				ImageLoader.displayImage(url, (Activity) parent.getContext(), icon);
				icon.setImageResource(R.drawable.ic_ph_mag);
			}
			convertView.setTag(item);
		}
		else
		{
			// Any other item type falls back to the base view.
			return super.getView(position, convertView, parent);
		}

		return convertView;
	}
	
	
}
