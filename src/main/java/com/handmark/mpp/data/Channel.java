/*
 * Describes a feed channel as a Group. Its feed attributes such as rating, subscriber count and
 * tier are read through getProperty and parsed with Utils. Its own fields hold the linked bookmark
 * id, color, display index and cache index. Static helpers test whether a channel id is in the
 * default GroupDataCache channel list, and map genre names to fixed sort indices. The channel
 * image is kept as the first enclosure.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Channel extends Group {

	private String mBookmarkID = "";
	private int mColor = -1;
	private int mDisplayIndex = 0;
	private int mCacheIndex = -1;

	/**
	 * The genre names are compared against lowercased input. Each IDX_ value is the sort index
	 * getGenreIndexFromPath returns: local (10) is lowest and movies (200) is highest.
	 */
	public static final String FEATURED = "featured";
	public static final int    IDX_FEATURED = 60;
	public static final String INFORMED = "informed";
	public static final int    IDX_INFORMED = 50;
	public static final String NEWS = "news";
	public static final int    IDX_NEWS = 40;
	public static final String SPORTS = "sports";
	public static final int    IDX_SPORTS = 30;
	public static final String LOCAL = "local";
	public static final int    IDX_LOCAL = 10;
	public static final String ONCAMPUS = "on campus";
	public static final int    IDX_ONCAMPUS = 20;
	public static final String SOCIAL = "social";
	public static final int    IDX_SOCIAL = 70;
	public static final String POP = "pop";
	public static final int    IDX_POP = 90;
	public static final String HUMOR = "humor";
	public static final int    IDX_HUMOR = 100;
	public static final String LOUNGE = "lounge";
	public static final int    IDX_LOUNGE = 120;
	public static final String MISC = "misc";
	public static final int    IDX_MISC = 130;
	public static final String ENTERTAINMENT = "entertainment";
	public static final int    IDX_ENTERTAINMENT = 80;
	public static final String LIFE = "life";
	public static final int    IDX_LIFE = 110;
	public static final int    IDX_SAVED = 140;
	public static final int    IDX_FAVORITES = 150;
	public static final int    IDX_STYLE = 160;
	public static final int    IDX_MUSIC = 190;
	public static final int    IDX_CELEBS = 170;
	public static final int    IDX_TV = 180;
	public static final int    IDX_MOVIES = 200;

	public Channel() {
		super();
	}

	public Channel(org.xml.sax.Attributes atts) {
		super(atts);
	}

	/**
	 * @param channelid
	 * @return boolean
	 */
	public static boolean isFavorite(String channelid) {
		boolean bRet = false;

		// True only when a channel with this exact id is in the default cache's channel list;
		// otherwise false.
		GroupDataCache gCache = GroupDataCache.getInstance();
		ArrayList<Channel> channels= gCache.getChannelList();
		for (Channel c : channels) {
			if (c.getId().equals(channelid)) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	public static int  getGenreIndexFromPath(String item) { 
		if (item != null) {
			// Matching ignores case but must match the whole string, so "Sports" gives IDX_SPORTS
			// (30), while "sports news" falls through to 0.
			item = item.toLowerCase();
			if (item.equals(LOCAL)) {
				return IDX_LOCAL;
			}
			if (item.equals(FEATURED)) {
				return IDX_FEATURED;
			}
			if (item.equals(ONCAMPUS)) {
				return IDX_ONCAMPUS;
			}
			else if(item.equals(SPORTS)) {
				return IDX_SPORTS;
			}
			else if(item.equals(NEWS)) {
				return IDX_NEWS;
			}
			else if(item.equals(INFORMED)) {
				return IDX_INFORMED;
			}
			else if(item.equals(SOCIAL)) {
				return IDX_SOCIAL;
			}
			else if(item.equals(ENTERTAINMENT)) {
				return IDX_ENTERTAINMENT;
			}
			else if(item.equals(POP)) {
				return IDX_POP;
			}
			else if(item.equals(HUMOR)) {
				return IDX_HUMOR;
			}
			else if(item.equals(LIFE)) {
				return IDX_LIFE;
			}
			else if(item.equals(LOUNGE)) {
				return IDX_LOUNGE;
			}
			else if(item.equals(MISC)) {
				return IDX_MISC;
			}
			else if(item.equals("tv")) {
				return IDX_TV;
			}
			else if(item.equals("movies")) {
				return IDX_MOVIES;
			}
			else if(item.equals("saved")) {
				return IDX_SAVED;
			}
			else if(item.equals("my favorites")) {
				return IDX_FAVORITES;
			}
			else if(item.equals("style")) {
				return IDX_STYLE;
			}
			else if(item.equals("celebs")) {
				return IDX_CELEBS;
			}
			else if(item.equals("music")) {
				return IDX_MUSIC;
			}
		}

		// Null or unknown names give 0, which sorts below every listed genre.
		return 0;
	}

	public String getBookmarkId() {
		return mBookmarkID;
	}

	public void setBookmarkId(String bookmarkId) {
		// A null id is ignored and the previous value is kept; the default is "".
		if (bookmarkId != null)
			mBookmarkID = bookmarkId;
	}
	
	public int getColor() {
		return mColor;
	}

	@Override
	public void setColor(int color) {
		mColor = color;
	}

	public int getRatingCount() {
		return Utils.ParseInteger(getProperty("rcount"));
	}

	public float getAvgRating() {
		return Utils.ParseFloat(getProperty("rating"));
	}

	public boolean isTier1() {
		// True only for the exact string "1"; any other value, including "", gives false.
		return getProperty("tier1").equals("1");
	}

	public String getAuthor() {
		return getProperty("author");
	}

	public String getDescription() {
		return getProperty("description");
	}

	public String getNumber() {
		return getProperty("display");
	}

	public String getSort() {
		return getProperty("sort");
	}

    public int getSubscriberCount() {
		// "subcnt" takes priority. Only when it is empty is "public" parsed instead; for example
		// subcnt "" and public "12" give 12.
		String sval = getProperty("subcnt");
		if (sval.length() > 0)
			return Utils.ParseInteger(sval);
		else
			return Utils.ParseInteger(getProperty("public"));
	}

	public boolean isPublic() {
		// A channel is public when the subscriber count from getSubscriberCount is positive.
		return getSubscriberCount() > 0;
	}

	public int getDisplayIndex() {
		return mDisplayIndex;
	}

	public void setDisplayIndex(int ix) {
        mDisplayIndex = ix;
	}

	public int getCacheIndex() {
		return mCacheIndex;
	}

	public void setCacheIndex(int ix) {
        mCacheIndex = ix;
	}

    public Enclosure getChannelImage() {
        // Returns the first enclosure whatever its type, or null when there are none.
        return ((enclosures == null) || (enclosures.size() == 0)) ? null : enclosures.get(0); 
    }
    
    public void setChannelImage(Enclosure enc) {
        // The list is cleared first, so addEnclosure's URL check finds nothing and a non-null
        // image always becomes entry 0. A null argument leaves the channel with no image.
        if (enclosures != null) 
            enclosures.clear();
        if (enc != null)
            addEnclosure(enc);
    }
}
