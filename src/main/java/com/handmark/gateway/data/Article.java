/*
 * Feed item whose fields come from XML attributes or a Parcel, with accessors that read named
 * properties. A gallery item has a comma-separated contents property listing other item ids, and
 * its image URLs, captions and positions are gathered from those members. The members are looked
 * up in the shared ChannelItemsCache instance, so gallery results depend on that cache holding
 * them.
 */
package com.handmark.gateway.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Article extends BaseItem {
	public Article(Attributes attributes) {
		super(attributes);
	}
	
	public Article(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
			return new Article(in);
		}
	
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

	@Override
	public String getStoryText() {
		return getProperty("description");
	}

	public boolean isFullStory() {
		String fullstory = getProperty("fullstory");
		// Counts as full unless fullstory is exactly "0"; an absent value means full.
		return !(fullstory != null && fullstory.equals("0"));
	}
	
	@Override
	public long getTimestampLong() {
		// Scales the t property by 1000, e.g. "1700" gives 1700000.
		return Utils.ParseLong(getProperty("t")) * 1000;
	}
	
	@Override
	public boolean isVideo() {
		return getVideoUrl() != null;
	}

	@Override
	public boolean isGalleryItem() {
		return getProperty("contents").length() > 0;
	}
	
	@Override
	public boolean isContainedItem() {
		return getProperty("contained").equals("1");
	}
	
	@Override 
	public String[] getImageUrlArray() {
		String[] result = null;
		
		if (isGalleryItem()) {
			ArrayList<String> urls = new ArrayList<String>();
	        // Expects the shared cache to be set; a contents id with no matching cached item is
	        // skipped.
	        ChannelItemsCache cache = ChannelItemsCache.getInstance();
	        BaseItem item = null;
	        for (String id : getProperty("contents").split(",")) {
	        	item = cache.getItem(id);
	        	if (item != null) {
	        		String[] itemurls = item.getImageUrlArray();
	        		if (itemurls != null)
	        			for (String url : itemurls) {
	        				urls.add(url);
	        			}
	        	}
	        }
	        if (urls.size() > 0) {
		        result = new String[urls.size()];
		        int pos = 0;
		        for (String url : urls) {
		        	result[pos++] = url;
		        }
	        }
		}
		
		// Falls back to the item's own images when it is not a gallery or no member yielded any
		// URL.
		if (result == null)
			result = super.getImageUrlArray();
		
		return result;
	}

	@Override
	public String[] getImageCaptionArray() {
		String[] result = null;
		
		if (isGalleryItem()) {
			ArrayList<String> urls = new ArrayList<String>();
	        ChannelItemsCache cache = ChannelItemsCache.getInstance();
	        BaseItem item = null;
	        for (String id : getProperty("contents").split(",")) {
	        	item = cache.getItem(id);
	        	if (item != null) {
	        		// Same walk as getImageUrlArray, collecting each member's captions in contents
	        		// order.
	        		String[] itemurls = item.getImageCaptionArray();
	        		if (itemurls != null)
	        			for (String url : itemurls) {
	        				urls.add(url);
	        			}
	        	}
	        }
	        if (urls.size() > 0) {
		        result = new String[urls.size()];
		        int pos = 0;
		        for (String url : urls) {
		        	result[pos++] = url;
		        }
	        }
		}
		
		if (result == null)
			result = super.getImageCaptionArray();
		
		return result;
	}	
	
	@Override 
	public int getImagePositionFromId(String imageid) {
		int result = 0;
		
	    if (isGalleryItem()) {
	        ChannelItemsCache cache = ChannelItemsCache.getInstance();
	        BaseItem item = null;
	        for (String id : getProperty("contents").split(",")) {
	        	item = cache.getItem(id);
	        	if (item != null) {
	        		// Returns the number of images in the members before the match, e.g. contents
	        		// a,b,c with 3 and 2 images gives 5 for c; an unmatched id or a non-gallery
	        		// item gives 0.
	        		if (item.getId().equals(imageid)) {
	        			return result;
	        		} else {
	        			result += item.getImageCount();
	        		}
	        	}
	        }
		}
		
		return 0;
	}
}
