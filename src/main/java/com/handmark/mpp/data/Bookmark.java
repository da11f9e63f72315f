/*
 * A folder-like Group whose properties and path are resolved up a chain of container bookmarks,
 * found in GroupDataCache through mContainerId, until rootGroupID is reached. A bookmark either
 * points at a channel through its "channelid" property, which can be inherited from a container,
 * or lists child bookmark ids in its comma-separated content. Channel expansion and child lookup
 * follow that choice.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.dev.R;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Bookmark extends Group {

	/**
	 * Memoizes getFullFolderPath and is never cleared here, so a later title or parent change does
	 * not alter a path that was already computed.
	 */
	private String mCachedFullPath = null;
	private String mContainerId = "";
	private int mDisplayIndex = 0;
	private int mColor = -1;

	public Bookmark() { super(); }

	/**
	 * @param id
	 * @param title
	 * @param elements
	 */
	public Bookmark(String id, String title, String elements) {
		super();
		mId = id;
		// A null title is stored as "" so mTitle is set for path building.
		if(title == null) {
			title = "";
		}
		mTitle = title;
		setElements(elements);
	}

	public Bookmark(org.xml.sax.Attributes atts) {
		super(atts);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		if(mTitle == null) {
			buf.append("null");
		} else {
			buf.append(mTitle);
		}
		buf.append(' ');
		buf.append(mAttrs);
		buf.append(' ');
		buf.append(mId);

		return buf.toString();
	}

	public String getChannelId() {
		return getProperty("channelid");
	}
	public void setChannelId(String channelId) {
		setProperty("channelid", channelId);
	}

	public String getDescription() {
		return getProperty("description");
	}

	public int getColor() {
		return mColor;
	}

	@Override
	public void setColor(int color) {
		mColor = color;
	}

	/**
	 * Looks the property up here first, then in the containing bookmark.
	 * @param name
	 * @return the value, or "" if not found
	 */
	@Override
	public String getProperty(String name) {
		// Recurses up the containers, so a child with no "channelid" reports its parent's value.
		// This also makes getChannelId inherited. The result is "" once the root is reached or a
		// container id is not in the cache.
		if ((properties != null) && properties.containsKey(name))
			return properties.get(name);
		else if (!mContainerId.equals(rootGroupID)) {
			Bookmark container = GroupDataCache.getInstance().getBookmarkById(mContainerId);
			if (container != null) {
				return container.getProperty(name);
			} else
				return "";
		} else
			return "";
	}

	/**
	 * Checks own properties first, then the linked channel.
	 * @param attr
	 * @return true if the attribute is set to "1"
	 */
	@Override
	public boolean hasAttribute(String attr) {
		// An own property decides the answer even when its value is not "1". Otherwise the answer
		// comes from the channel in the CATALOG cache, not the default instance.
		if ((properties != null) && properties.containsKey(attr))
			return properties.get(attr).equals("1");
		String channelid = getChannelId();
		if ((channelid != null) && (channelid.length() > 0)) {
			Channel channel = GroupDataCache.getInstance(GroupDataCache.CATALOG).getChannelById(channelid);
			if (channel != null)
				return channel.hasAttribute(attr);
		}
		return false;
	}

	public void addChildChannels(int cacheType, ArrayList<Channel> channelList) {
		String channelid = getChannelId();
		// When a channel id is found, possibly inherited, only that channel is added and the
		// content list is not expanded.
		if ((channelid != null) && (channelid.length() > 0)) {
			Channel channel = GroupDataCache.getInstance(cacheType).getChannelById(channelid);
			if (channel != null)
				channelList.add(channel);
		} else {
			// Ids are split on commas without trimming, and ids not found in the cache are
			// skipped. For content "a,b", bookmarks a and b each add their channels.
			String[] subids = getContent().split(",");
			for (String id : subids) {
				Bookmark b = GroupDataCache.getInstance(cacheType).getBookmarkById(id);
				if(b != null) {
					b.addChildChannels(cacheType, channelList);
				}
			}
		}
	}

	/**
	 * 
	 * @return ArrayList<Bookmark>
	 */
	public ArrayList<Bookmark> getChildBookmarks() {
		ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
		String[] subids = getContent().split(",");
		for (String id : subids) {
			Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
			if(b != null) {
			    // Overwrites the title of the cached Bookmark object with the localized "saved"
			    // string, so the change is visible to every holder of that object.
			    if (b.isSaved())
			        b.mTitle = Configuration.getApplicationContext().getString(R.string.saved);
				blist.add(b);
			}
		}

		return blist;
	}

	/**
	 * Gets the full path of this bookmark from the root, built from the titles
	 * of its containers.
	 * 
	 * @return String
	 */
	public String getFullFolderPath() 
	{
		// mPath wins over everything. Otherwise the path is the container's path, then "/", then
		// the title; for example "News" and "Local" give "News/Local". If the container is not
		// found, null is returned and nothing is cached, so the next call tries again.
		if (mPath != null)
			return mPath;
		else	
			if (mCachedFullPath != null) {
				return mCachedFullPath;
			} else {
				if(!mContainerId.equals(rootGroupID)) {
					Bookmark container = GroupDataCache.getInstance().getBookmarkById(mContainerId);
					if(container != null && container.getFullFolderPath() != null) {
						mCachedFullPath = container.getFullFolderPath() + "/" + mTitle; 
					}
				} else {
					mCachedFullPath = mTitle;
				}
				return mCachedFullPath;
			}
	}

	public String getFullFolderPath(GroupDataCache cache) 
	{
		if (mPath != null)
			return mPath;
		else	
			if (mCachedFullPath != null) {
				return mCachedFullPath;
			} else {
				// Uses the given cache instead of the default instance. A null cache treats the
				// bookmark as top-level, so the path is just its title.
				if ((cache != null) && (!mContainerId.equals(rootGroupID))) {
					Bookmark container = cache.getBookmarkById(mContainerId);
					if(container != null && container.getFullFolderPath(cache) != null) {
						mCachedFullPath = container.getFullFolderPath(cache) + "/" + mTitle; 
					}
				} else {
					mCachedFullPath = mTitle;
				}
				return mCachedFullPath;
			}
	}

	public String getParentId() {
		return mContainerId;
	}
	public void setParentId(String id) {
		mContainerId = id;
	}

	public int getDisplayIndex() {
		return mDisplayIndex;
	}
	public void setDisplayIndex(int ix) {
		mDisplayIndex = ix;
	}
}
