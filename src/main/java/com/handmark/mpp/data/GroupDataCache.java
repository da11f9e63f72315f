/*
 * Keeps one process-wide cache of bookmarks and channels per cache type, each created lazily under
 * a shared lock and, for the file-backed types, filled by LoadFromCache. The static resolve
 * methods search the caches that already exist, then create and search the rest. When the base
 * class saves an instance, onSaveInstance stores its update time in settings and installs it in
 * the static slot for its type, broadcasting ACTION_CATALOG_UPDATED. isStale reads that time back
 * to decide whether a refresh is due. Inside an instance, the bookmark map and the channel map
 * each have their own monitor.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.CatalogHandler;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.helpers.DefaultHandler;

public class GroupDataCache extends DataCache
{
	private static final String TAG="GroupDataCache";
	/**
	 * Bookmarks keyed by id. Every access in this class synchronizes on this map.
	 */
	private final HashMap<String,Bookmark> bookmarksMap = new HashMap<String,Bookmark>();
	/**
	 * Channels keyed by id, guarded by their own monitor, separate from bookmarksMap.
	 */
	private final HashMap<String,Channel> channelMap=new HashMap<String,Channel>();
	/**
	 * Set only by the constructor for the six file-backed types. SEARCH and SOCIALFB instances
	 * leave it null.
	 */
	private String mFilename;
	/**
	 * Cache type codes. They select the static slot, the filename, the staleness window and the
	 * settings tag.
	 */
	public final static int MYFAVORITES=0;
	public final static int MYCREATIONS=1;
	public final static int CATALOG=2;
	public final static int PUBLIC=3;
	public final static int FEATURED=4;
	public final static int FEATUREDGENRE=5;
	public final static int SEARCH=6;
	public final static int FINDRSS=7;
	public final static int SOCIALFB=10;
	public final static int FIRST_SOCIAL_CACHE=10;
	/**
	 * Sent by replaceInstance with an int extra "cachetype" naming the cache that was replaced.
	 */
	public static final String ACTION_CATALOG_UPDATED="com.cysario.minutemag.catalogupdated";
	private int mCacheType=-1;

	private static GroupDataCache gMyFavorites=null;
	private static GroupDataCache gMyChannels=null;
	private static GroupDataCache gCatalogCache=null;
	private static GroupDataCache gPublicCache=null;
	private static GroupDataCache gFeatureCache=null;
	private static GroupDataCache gFeatureGenre=null;
	private static GroupDataCache gSearchCache=null;
	private static GroupDataCache gSocialFbCache=null;
	/**
	 * Guards lazy creation in the getter methods and the clearing in destroyCaches.
	 * replaceInstance and instanceExists use the slots without taking it.
	 */
	private static final Object mLock=new Object();
	private static final String FILENAME="groupcache.dat";
	private static final String FILENAME_MY="mygroupcache.dat";
	private static final String FILENAME_CAT="catalogcache.dat";
	private static final String FILENAME_PUB="publiccache.dat";
	private static final String FILENAME_FEA="featurecache.dat";
	private static final String FILENAME_FEAGENRE="featuregenre.dat";
	/**
	 * Maps a top-level folder path to a color. It is shared by all instances and filled by
	 * getChannelColor as colors are found.
	 */
	private static HashMap<String,Integer> colormap=new HashMap<String,Integer>();
	/**
	 * SEARCH and SOCIALFB have no case here, so those instances have no filename.
	 */
	private GroupDataCache(int cacheType) {
		mCacheType=cacheType;
		switch (cacheType) {
		case MYFAVORITES: setFilename(FILENAME); break;
		case MYCREATIONS: setFilename(FILENAME_MY); break;
		case CATALOG: setFilename(FILENAME_CAT); break;
		case PUBLIC: setFilename(FILENAME_PUB); break;
		case FEATURED: setFilename(FILENAME_FEA); break;
		case FEATUREDGENRE: setFilename(FILENAME_FEAGENRE); break;
		}
	}

	/**
	 * The new instance is not stored in any static slot. It becomes the shared instance only if it
	 * is saved, when onSaveInstance calls replaceInstance.
	 */
	public static GroupDataCache getTempInstance(int cacheType)
	{
		return new GroupDataCache(cacheType);
	}

	/**
	 * Only the first path segment is looked up, so "news/sports" uses the key "news" and a path
	 * without a slash is used whole. Null, empty or unknown keys give -1.
	 */
	public static int resolveColorFromPath(String s) {
		if (s==null || s.length()==0)
			return -1;
		int n = s.indexOf('/');
		if (n!=-1)
			s = s.substring(0,n);
		int color = -1;
		if (colormap.containsKey(s))
			color = colormap.get(s);
		return color;
	}

	/**
	 * First checks, in order, the caches that already exist: CATALOG, PUBLIC, MYFAVORITES,
	 * FEATUREDGENRE, SEARCH. It then creates and checks any of CATALOG, PUBLIC, MYFAVORITES and
	 * SEARCH not yet checked, which can load them from file. FEATUREDGENRE is never created here.
	 * Returns -1 when no cache gives a color.
	 */
	public static int resolveChannelColor(String channelId) {
		int color = -1;
		boolean bCheckedCatalog=false;
		boolean bCheckedPublic=false;
		boolean bCheckedFavorites=false;
		boolean bCheckedSearch=false;
		if (instanceExists(CATALOG)) {
			color = getCatalog().getChannelColor(channelId);
			bCheckedCatalog=true;
		}
		if (color==-1 && instanceExists(PUBLIC)) {
			color = getPublicCatalog().getChannelColor(channelId);
			bCheckedPublic=true;
		}
		if (color==-1 && instanceExists(MYFAVORITES)) { 
			color = getInstance().getChannelColor(channelId);
			bCheckedFavorites=true;
		}
		if (color==-1 && instanceExists(FEATUREDGENRE)) {
			color = getFeaturedGenre().getChannelColor(channelId);
		}
		if (color==-1 && instanceExists(SEARCH)) {
			color = getSearchCatalog().getChannelColor(channelId);
			bCheckedSearch=true;
		}
		if (color==-1 && !bCheckedCatalog)
			color = getCatalog().getChannelColor(channelId);
		if (color==-1 && !bCheckedPublic) 
			color = getPublicCatalog().getChannelColor(channelId);
		if (color==-1 && !bCheckedFavorites)
			color = getInstance().getChannelColor(channelId);
		if (color==-1 && !bCheckedSearch)
			color = getSearchCatalog().getChannelColor(channelId);
		return color;
	}

	/**
	 * Checks existing caches in the order MYFAVORITES, CATALOG, PUBLIC, SEARCH, SOCIALFB, then
	 * creates the ones not yet checked and tries them in the same order. Returns null if no cache
	 * holds the id.
	 */
	public static Channel resolveChannel(String channelid) {
		Channel c = null;
		boolean bCheckedCatalog=false;
		boolean bCheckedPublic=false;
		boolean bCheckedFavorites=false;
		boolean bCheckedSearch=false;
		boolean bCheckedSocialFb=false;
		if (instanceExists(MYFAVORITES)) {
			c = getInstance().getChannelById(channelid);
			bCheckedFavorites=true;
		}
		if (c==null && instanceExists(CATALOG)) {
			c = getCatalog().getChannelById(channelid);
			bCheckedCatalog=true;
		}
		if (c==null && instanceExists(PUBLIC)) {
			c = getPublicCatalog().getChannelById(channelid);
			bCheckedPublic=true;
		}
		if (c==null && instanceExists(SEARCH)) {
			c = getSearchCatalog().getChannelById(channelid);
			bCheckedSearch=true;
		}
		if (c==null && instanceExists(SOCIALFB)) {
			c = getSocialFbCatalog().getChannelById(channelid);
			bCheckedSocialFb=true;
		}
		if (c==null && !bCheckedFavorites)
			c = getInstance().getChannelById(channelid);
		if (c==null && !bCheckedCatalog)
			c = getCatalog().getChannelById(channelid);
		if (c==null && !bCheckedPublic)
			c = getPublicCatalog().getChannelById(channelid);
		if (c==null && !bCheckedSearch)
			c = getSearchCatalog().getChannelById(channelid);
		if (c==null && !bCheckedSocialFb)
			c = getSocialFbCatalog().getChannelById(channelid);
		return c;
	}

	/**
	 * Uses the same two-pass order as resolveChannel, but returns the type constant of the first
	 * cache holding the channel, or -1.
	 */
	public static int resolveChannelCacheType(String channelid) {
		Channel c = null;
		boolean bCheckedCatalog=false;
		boolean bCheckedPublic=false;
		boolean bCheckedFavorites=false;
		boolean bCheckedSearch=false;
		boolean bCheckedSocialFb=false;
		if (instanceExists(MYFAVORITES)) {
			c = getInstance().getChannelById(channelid);
			if (c!=null)
				return MYFAVORITES;
			bCheckedFavorites=true;
		}
		if (c==null && instanceExists(CATALOG)) {
			c = getCatalog().getChannelById(channelid);
			if (c!=null)
				return CATALOG;
			bCheckedCatalog=true;
		}
		if (c==null && instanceExists(PUBLIC)) {
			c = getPublicCatalog().getChannelById(channelid);
			if (c!=null)
				return PUBLIC;
			bCheckedPublic=true;
		}
		if (c==null && instanceExists(SEARCH)) {
			c = getSearchCatalog().getChannelById(channelid);
			if (c!=null)
				return SEARCH;
			bCheckedSearch=true;
		}
		if (c==null && instanceExists(SOCIALFB)) {
			c = getSocialFbCatalog().getChannelById(channelid);
			if (c!=null)
				return SOCIALFB;
			bCheckedSocialFb=true;
		}
		if (c==null && !bCheckedFavorites) {
			c = getInstance().getChannelById(channelid);
			if (c!=null)
				return MYFAVORITES;
		}
		if (c==null && !bCheckedCatalog) {
			c = getCatalog().getChannelById(channelid);
			if (c!=null)
				return CATALOG;
		}
		if (c==null && !bCheckedPublic) {
			c = getPublicCatalog().getChannelById(channelid);
			if (c!=null)
				return PUBLIC;
		}
		if (c==null && !bCheckedSearch) {
			c = getSearchCatalog().getChannelById(channelid);
			if (c!=null)
				return SEARCH;
		}
		if (c==null && !bCheckedSocialFb) {
			c = getSocialFbCatalog().getChannelById(channelid);
			if (c!=null)
				return SOCIALFB;
		}
		return -1;
	}

	/**
	 * A type mismatch is only logged, and the cache is still stored under cachetype. An unknown
	 * cachetype stores nothing but still broadcasts. This needs
	 * Configuration.getApplicationContext to return a context.
	 */
	private static void replaceInstance(int cachetype, GroupDataCache gCache) {
		if (gCache==null) {
			Diagnostics.e(TAG,"replaceInstance, null cache passed in");
			return;
		}
		if (gCache.getCacheType()!=cachetype)
			Diagnostics.e(TAG,"replaceInstance, gCache.getCacheType() != cacheType");
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG,"replaceInstance");
		switch (cachetype) {
		case MYFAVORITES: 
			gMyFavorites=gCache;
			break;
		case MYCREATIONS:
			gMyChannels=gCache;
			break;
		case CATALOG:
			gCatalogCache=gCache;
			break;
		case PUBLIC:
			gPublicCache=gCache;
			break;
		case FEATURED:
			gFeatureCache=gCache;
			break;
		case FEATUREDGENRE:
			gFeatureGenre=gCache;
			break;
		case SEARCH:
			gSearchCache=gCache;
			break;
		case SOCIALFB:
			gSocialFbCache=gCache;
			break;
		}
		Intent intent = new Intent(ACTION_CATALOG_UPDATED);
		intent.putExtra("cachetype", cachetype);
		Context context = Configuration.getApplicationContext();
		context.sendBroadcast(intent);
	}

	/**
	 * Reports whether the slot is filled, without creating anything. An unknown type is logged and
	 * gives false.
	 */
	public static boolean instanceExists(int cachetype) {
		boolean bExists=true;
		switch (cachetype) {
		case MYFAVORITES: 
			bExists = (gMyFavorites!=null);
			break;
		case MYCREATIONS:
			bExists = (gMyChannels!=null);
			break;
		case CATALOG:
			bExists = (gCatalogCache!=null);
			break;
		case PUBLIC:
			bExists = (gPublicCache!=null);
			break;
		case FEATURED:
			bExists = (gFeatureCache!=null);
			break;
		case FEATUREDGENRE:
			bExists = (gFeatureGenre!=null);
			break;
		case SEARCH:
			bExists = (gSearchCache!=null);
			break;
		case SOCIALFB:
			bExists = (gSocialFbCache!=null);
			break;
		default: 
			bExists=false;
			Diagnostics.e(TAG,"bad cache type specified "+cachetype);
			break;
		}
		return bExists;
	}
	
	/**
	 * Creates the cache lazily through the matching getter. An unknown type is logged and falls
	 * back to MYFAVORITES.
	 */
	public static GroupDataCache getInstance(int cachetype)
	{
		GroupDataCache groupCache=null;
		switch (cachetype) {
		case MYFAVORITES: 
			groupCache=getInstance();
			break;
		case MYCREATIONS:
			groupCache=getMyChannels();
			break;
		case CATALOG:
			groupCache=getCatalog();
			break;
		case PUBLIC:
			groupCache=getPublicCatalog();
			break;
		case FEATURED:
			groupCache=getFeaturedCatalog();
			break;
		case FEATUREDGENRE:
			groupCache=getFeaturedGenre();
			break;
		case SEARCH:
			groupCache=getSearchCatalog();
			break;
		case SOCIALFB:
			groupCache=getSocialFbCatalog();
			break;
		default: 
			Diagnostics.e(TAG,"bad cache type specified "+cachetype);
			groupCache=getInstance();
			break;
		}
		return groupCache;
	}
    
	/**
	 * The FEATUREDGENRE and SOCIALFB slots are not cleared here, so those instances stay in place.
	 */
	public static void destroyCaches() {
		synchronized(mLock) {
    		gMyFavorites=null;
    		gCatalogCache=null;
    		gMyChannels=null;
    		gPublicCache=null;
    		gFeatureCache = null;
    		gSearchCache = null;
    	}
    	
    }
	/**
	 * Creation and LoadFromCache both run while holding mLock, so concurrent first calls create
	 * and load only one instance.
	 */
	public static GroupDataCache getInstance()
	{
	    synchronized(mLock) {
	    	if (gMyFavorites == null) {
	    		gMyFavorites = new GroupDataCache(MYFAVORITES);
	    		gMyFavorites.LoadFromCache();
	    	}
	    	return gMyFavorites;
	    }
	}
	
	public static GroupDataCache getFeaturedCatalog() {
		synchronized(mLock) {
	    	if (gFeatureCache == null) {
	    		gFeatureCache = new GroupDataCache(FEATURED);
	    		gFeatureCache.LoadFromCache();
	    	}
	    	return gFeatureCache;
	    }
	}
	
	public static GroupDataCache getFeaturedGenre() {
		synchronized(mLock) {
	    	if (gFeatureGenre == null) {
	    		gFeatureGenre = new GroupDataCache(FEATUREDGENRE);
	    		gFeatureGenre.LoadFromCache();
	    	}
	    	return gFeatureGenre;
	    }
	}
	
	public static GroupDataCache getPublicCatalog() {
		synchronized(mLock) {
	    	if (gPublicCache == null) {
	    		gPublicCache = new GroupDataCache(PUBLIC);
	    		gPublicCache.LoadFromCache();
	    	}
	    	return gPublicCache;
	    }
	}
	
	/**
	 * SEARCH has no file, so the instance starts empty with no LoadFromCache call. It gets content
	 * only through replaceInstance or direct adds.
	 */
	public static GroupDataCache getSearchCatalog() {
		synchronized(mLock) {
	    	if (gSearchCache == null) {
	    		gSearchCache = new GroupDataCache(SEARCH);
	    	}
	    	return gSearchCache;
	    }
	}
	
	public static GroupDataCache getSocialFbCatalog() {
		synchronized(mLock) {
	    	if (gSocialFbCache == null) 
	    		gSocialFbCache = new GroupDataCache(SOCIALFB);
	    	return gSocialFbCache;
	    }
	}
	
	public static GroupDataCache getMyChannels() {
		synchronized(mLock) { 
			if (gMyChannels == null) {
				gMyChannels = new GroupDataCache(MYCREATIONS);
	    		gMyChannels.LoadFromCache();
			}
			return gMyChannels;
	    }
	}
	
	public static GroupDataCache getCatalog() {
		synchronized(mLock) {
			if (gCatalogCache == null) {
				gCatalogCache = new GroupDataCache(CATALOG);
				gCatalogCache.LoadFromCache();
			}
			return gCatalogCache;
	    }
	}
	
	/**
	 * For a channel the user created, the answer is that channel's flag in MYCREATIONS. Otherwise
	 * it is membership in PUBLIC, checked only if that cache already exists.
	 */
	public static boolean isPublicChannel(String channelId) {
		if (isCreatedByMe(channelId)) {
			Channel c =getMyChannels().getChannelById(channelId);
			if (c!=null)
				return c.isPublic();
		}
		if (gPublicCache != null)
			return gPublicCache.channelIsSubscribed(channelId);
		return false;
	}
	
	/**
	 * If favorites holds the channel, its author is compared with the current user name, ignoring
	 * case. Otherwise the answer is membership in MYCREATIONS, which is created if needed.
	 */
	public static boolean isCreatedByMe(String channelId) {
		if (gMyFavorites!=null) {
			Channel c = gMyFavorites.getChannelById(channelId);
			if (c!=null)
				return (c.getAuthor().equalsIgnoreCase(UserCache.getInstance().getCurrentUser().mUser));
		}
		return getMyChannels().channelIsSubscribed(channelId);
	}
	
	@Override
	protected String TAG() { return getTag(mCacheType); }
	
	/**
	 * SEARCH and unknown types get an empty tag.
	 */
	public static String getTag(int cachetype) {
		String tag ="";
		switch (cachetype) {
		case MYFAVORITES:
			tag="MYFAVORITES"; break;
		case CATALOG:
			tag="CATALOG"; break;	
		case MYCREATIONS:
			tag="MYCREATIONS"; break;	
		case PUBLIC:
			tag="PUBLIC"; break;	
		case FEATURED:
			tag="FEATURED"; break;	
		case FEATUREDGENRE:
			tag="FEATUREDGENRE"; break;	
		case SOCIALFB:
			tag="SOCIALFB"; break;
		}
		return tag;
	}
	
	@Override
	protected String getFilename() {
		return mFilename;
	}
	
	/**
	 * Each call builds a new handler bound to this instance.
	 */
	@Override
	public DefaultHandler getParser() {
		return new CatalogHandler(null,this);

	}
	
	@Override
    public void onContentParsed(Object object) {
	}
	
	/**
	 * Stores _lastUpdated under "lastupdated-groupcache-" plus the tag, for example
	 * "lastupdated-groupcache-CATALOG", which isStale reads. It then makes this instance the
	 * shared one for its type.
	 */
	@Override
	protected void onSaveInstance() {
		AppSettings.setSimplePref("lastupdated-"+"groupcache"+"-"+getTag(mCacheType), _lastUpdated);
		replaceInstance(getCacheType(),this);
	}
	
	@Override
	protected void onInstanceLoaded() {
		// Reads the same key written by onSaveInstance, defaulting to 0 when it is absent.
		_lastUpdated = AppSettings.getSimplePref("lastupdated-"+"groupcache"+"-"+getTag(mCacheType),0L);		
	}

	private void setFilename(String logintoken) {
		mFilename=logintoken;
	}

	/**
	 * Windows are 30 minutes by default, 15 minutes for PUBLIC, and 5 hours for SOCIALFB and for
	 * MYCREATIONS when signed in. Anonymous MYCREATIONS is never stale. Example: CATALOG updated
	 * 1,799,500 ms ago leaves remain = 1,800,000 − 1,799,500 = 500, which is under 1000 and so set
	 * to 0, making it stale when online.
	 */
	public static boolean isStale(int cachetype) {
		long expiration=30*60*1000;
		switch (cachetype) {
		case PUBLIC:
			expiration=15*60*1000; break;
		case MYCREATIONS:
			if (!UserCache.getInstance().getCurrentUser().isAnonymous())
				expiration=300*60*1000; // five hours
			else
				return false;
			break;
		case SOCIALFB:
			expiration=300*60*1000; 
			break;
		}
		long lastupdated=AppSettings.getSimplePref("lastupdated-"+"groupcache"+"-"+getTag(cachetype),0L);		
		long now = System.currentTimeMillis();
		// A future timestamp, such as after a clock change, is reset to 0 so the entry counts as
		// fully expired.
		if (lastupdated>now) {
			Diagnostics.e(TAG,"isStale found item with last update in future, reset");
			lastupdated=0;
		}
		long remain=expiration-(now-lastupdated);
		// Any remainder under one second, including a negative one once the window has passed,
		// becomes 0.
		if (remain<1000) remain=0;
		if (Diagnostics.getInstance().isEnabled(Log.DEBUG)) 
			Diagnostics.i(GroupDataCache.getTag(cachetype),"staleness check -- remain="+remain);
		// Never reports stale while offline, so cached data stays in use without a network.
		return (remain==0 && Utils.isNetworkConnected());
	}
	
	public boolean isFeatured() {
		return (mCacheType==FEATURED);
	}
	
	public boolean isFeaturedGenre() {
		return (mCacheType==FEATUREDGENRE);
	}

	public boolean isMyProductions() {
		return (mCacheType==MYCREATIONS);
	}
	
	public boolean isMyLineup() {
		return (mCacheType==MYFAVORITES);
	}
	
	public boolean isPublic() {
		return (mCacheType==PUBLIC);
	}

	public boolean isSearch() {
		return (mCacheType==SEARCH);
	}
	
	public boolean isSocialFb() {
		return (mCacheType==SOCIALFB);
	}
	
	public int getCacheType() { return mCacheType; }
	
	/**
	 * Keeps bookmarks that carry a channel id and whose path starts with path, or all such
	 * bookmarks when path is null. It writes the "catalogtype" property onto the stored bookmarks
	 * themselves. The order follows HashMap iteration.
	 */
	public ArrayList<Bookmark> getFeaturedBookmarks(String path) {
		synchronized (bookmarksMap) {
			ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
			Set<String> set = bookmarksMap.keySet();
			Iterator<String> itr = set.iterator();
			while (itr.hasNext()) {
				Bookmark bookmark = bookmarksMap.get(itr.next());
				if ( bookmark.getChannelId().length()>0 && 
						(path==null || bookmark.getPath().startsWith(path)) ) 
				{
					bookmark.setProperty("catalogtype",Integer.toString(FEATUREDGENRE));
					blist.add(bookmark);
				}
			}
			return blist;
		}
	}

	/**
	 * The parent's content is a comma-separated list of child ids. For example, "B1,B2,B9" returns
	 * B1 and B2 if B9 is absent, in content order, skipping hidden children. The nested
	 * getBookmarkById lock is reentrant.
	 */
	public ArrayList<Bookmark> getChildBookmarks(String bookmarkId) {
		synchronized (bookmarksMap) {
			ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
			Bookmark bmark = getBookmarkById(bookmarkId);
			if (bmark != null) {
				String content = bmark.getContent();
				String[] bookmarks = content.split(",");
				for(String bid : bookmarks) {
					Bookmark bookmark = null;
					if (bookmarksMap.containsKey(bid))
						bookmark = bookmarksMap.get(bid);
					if (bookmark != null && bookmark.isHidden()==false)
						blist.add(bookmark);
				}
			}
			return blist;
		}
	}

	public Bookmark getRootBookmark() {
		return getBookmarkById(Group.rootGroupID);
	}
	
	/**
	 * The first and last characters are removed as delimiters, so "[a,b]" is searched as "a" then
	 * "b". The first attribute that any bookmark matches wins. A string shorter than two
	 * characters makes substring throw.
	 */
	public Bookmark getBookmarkWithAttribute(String attributes) {
		synchronized (bookmarksMap) {
			attributes = attributes.substring(1,attributes.length()-1);
			String as[] = attributes.split(",");
			for (String attr : as) {
				Set<String> set = bookmarksMap.keySet();
				Iterator<String> itr = set.iterator();
				while (itr.hasNext()) {
					Bookmark bookmark = bookmarksMap.get(itr.next());
					if (bookmark.containsAttribute(attr))
						return bookmark;
				}
			}
			return null;
		}
	}

	
	/**
	 * Walks down from the root, matching each segment to a child title while ignoring case. For
	 * example, "News/Sports" finds the root child "news", then its child "sports". Returns "" for
	 * a null path, a missing root or any unmatched segment.
	 */
	public String getBookmarkIdFromPath(String path) {
		if (path==null)
			return "";
		String[] path_elements = path.split("/");
		Bookmark bookmark=getRootBookmark();
		if (bookmark!=null)
		for (String folder : path_elements) {
			ArrayList<Bookmark> children = getChildBookmarks(bookmark.getId());
			bookmark = null;
			for (Bookmark child : children)
				if (child!=null && child.getTitle().compareToIgnoreCase(folder)==0) {
					bookmark = child; break;
				}
			if (bookmark==null)
				return "";
		}
		if (bookmark!=null)
			return bookmark.getId();
		return "";
	}
	
	/**
	 * Same delimiter stripping and first-match rule as getBookmarkWithAttribute, applied to
	 * channels.
	 */
	public Channel getChannelWithAttribute(String attributes) {
		synchronized (channelMap) {
			attributes = attributes.substring(1,attributes.length()-1);
			String as[] = attributes.split(",");
			for (String attr : as) {
				Set<String> set = channelMap.keySet();
				Iterator<String> itr = set.iterator();
				while (itr.hasNext()) {
					Channel channel = channelMap.get(itr.next());
					if (channel.containsAttribute(attr))
						return channel;
				}
			}
			return null;
		}
	}
	
	/**
	 * Climbs parent ids until the parent is the root, returning the bookmark just below the root.
	 * The root id itself gives null. An id missing from the map is logged, and the last bookmark
	 * found is returned.
	 */
	public Bookmark getTopParentBookmark(String bookmarkId) {
		synchronized(bookmarksMap) {
			Bookmark bookmark = null;
			while (!bookmarkId.equals(Group.rootGroupID)) {
				if (!bookmarksMap.containsKey(bookmarkId)) {
					Diagnostics.e(TAG,"getTopParentBookmark error case");
					break;
				}
				bookmark = bookmarksMap.get(bookmarkId);
				bookmarkId = bookmark.getParentId();
			}
			return bookmark;
		}
	}
	
	/**
	 * A single bookmark with no channels does not count as available.
	 */
	public boolean isAvailable() {
		return ( (bookmarksMap.size()>1) || (channelMap.size()>0) );
	}
	
	/**
	 * A bookmark is treated as a channel container unless its first element resolves to a bookmark
	 * with an empty channel id. A missing first child still counts as a container.
	 */
	public boolean isChannelContainer(Bookmark bookmark) {
		if (bookmark==null)
			return false;
		Bookmark child = getBookmarkById(bookmark.getFirstElement());
		if (child!=null && child.getChannelId().length()==0) 
			return false;
		return true;
	}
	
	/**
	 * If the path lookup fails, it uses the color of the top-level ancestor and stores it under
	 * that ancestor's path. That entry only helps later lookups whose first path segment equals
	 * that path.
	 */
	public int getChannelColor(Bookmark bmark) {
		
		if (bmark==null)
			return -1;
		int color = resolveColorFromPath(bmark.getPath());
		if (color==-1) {
			Bookmark topLevelParent=getTopParentBookmark(bmark.getId());
			if (topLevelParent!=null) {
				String path = topLevelParent.getPath();
			    if (path!= null) {
			    	if (topLevelParent.getColor()!=-1)
			    		colormap.put(path, topLevelParent.getColor());
			    }
			    color=topLevelParent.getColor();
			}
		}
		return color;
	}

	public int getChannelColor(Channel channel) {
		if (channel==null)
			return -1;
		int color = resolveColorFromPath(channel.getPath());
		if (color==-1) {
			Bookmark topLevelParent=getTopParentBookmark(channel.getBookmarkId());
			if (topLevelParent!=null) {
				String path = topLevelParent.getPath();
			    if (path!= null) {
			    	if (topLevelParent.getColor()!=-1)
			    		colormap.put(path, topLevelParent.getColor());
			    }
			    color=topLevelParent.getColor();
			}
		}
		return color;
	}

	/**
	 * Uses the channel's own color first, then the color derived from its path or ancestor.
	 * Returns -1 when this cache lacks the channel.
	 */
	public int getChannelColor(String channelid) {
		Channel channel = getChannelById(channelid);
		int color = -1;
		if (channel!=null) {
			color = channel.getColor();
			if (color==-1)
				color=getChannelColor(channel);
		}
		return color;
	}
	
	public void addBookmark(Bookmark bm)
	{
		synchronized(bookmarksMap) {
			bookmarksMap.put(bm.getId(), bm);
		}
	}
	
	public boolean removeBookmark(String id)
	{
		synchronized(bookmarksMap) {
			if (bookmarksMap.remove(id)!=null) {
				return true;
			}
			else
				return false;
		}
	}
	
	public void addChannel(Channel channel) {
		synchronized (channelMap) {
			channelMap.put(channel.getId(), channel);
		}
	}
	
	public boolean removeChannel(String id) {
		synchronized (channelMap)
		{
			if (channelMap.remove(id)!=null)
				return true;
			else
				return false;
		}
	}
	
	public boolean channelIsSubscribed(String channelId) {
		synchronized (channelMap) {
			return (channelMap.containsKey(channelId)); 
		}
	}
	
	public Bookmark getBookmarkById(String id) {
		synchronized(bookmarksMap) {
			Bookmark bm=null;
			if (id!=null && id.length()>0 && bookmarksMap.containsKey(id)) {
				bm = bookmarksMap.get(id);
			}
			return bm;
		}
	}
	
	public Channel getChannelById(String id) {
		synchronized (channelMap) {
			Channel c=null;
			if (id!=null && id.length()>0 && channelMap.containsKey(id)) {
				c = channelMap.get(id);
			}
			return c;
		}
	}
	
	/**
	 * The "GSAVED" bookmark survives the clear. Channels are untouched.
	 */
	public void clearBookmarks() {
		synchronized (bookmarksMap) {
			Bookmark savedGroup=getBookmarkById("GSAVED");
			bookmarksMap.clear();
			if (savedGroup!=null)
				bookmarksMap.put("GSAVED", savedGroup);
		}
	}
	
	/**
	 * Returns a new list, so callers may change it, but the Channel objects are the stored ones.
	 * The order is unspecified.
	 */
	public ArrayList<Channel> getChannelList() {
		synchronized (channelMap) {
			ArrayList<Channel> channels = new ArrayList<Channel>();
			Set<String> set = channelMap.keySet();
			Iterator<String> itr = set.iterator();
			while (itr.hasNext()) {
				channels.add(channelMap.get(itr.next()));
			}
			return channels;
		}
	}
	
	/**
	 * The bookmark fills the list itself, using this cache's type. An unknown id gives an empty
	 * list.
	 */
	public ArrayList<Channel> getChannelList(String bookmarkid) {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		Bookmark bookmark = getBookmarkById(bookmarkid);
		if (bookmark!=null)
			bookmark.addChildChannels(mCacheType,channels);
		return channels;
	}
}
