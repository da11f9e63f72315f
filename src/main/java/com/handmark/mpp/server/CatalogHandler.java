/*
 * A SAX handler that turns a catalog XML response into bookmarks and channels stored in the
 * supplied GroupDataCache. Nested bookmark elements form a tree: startElement makes each new
 * bookmark current, and endElement steps back to its parent by looking the parent up in the cache.
 * mFullPath follows the slash-joined title path of the current position. A channel is joined to
 * the enclosing bookmark when the channel closes. Text inside title, description and error
 * elements is gathered in sbToken between the start and end tags, and error text is also handed to
 * the owning server object.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.MppUser;
import com.handmark.mpp.debug.Diagnostics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogHandler extends DefaultHandler
{
	static final String TAG = "CatalogHandler";
	/**
	 * Receives every parsed bookmark and channel; the caller supplies it and later reads the tree
	 * from it.
	 */
	GroupDataCache gCacheTemp;
	/**
	 * Turns true on the first bookmark, so the synthetic root bookmark is created exactly once per
	 * handler.
	 */
	boolean accountChanged = false;
	MppServerBase mMppServer = null;
	MppUser mMppUser = null;
	/**
	 * The innermost open bookmark; it moves to the child on each bookmark start and back to the
	 * parent on each bookmark end.
	 */
	Bookmark currentBookmark = null;
	Channel currentChannel = null;
	/**
	 * Text buffer for the current leaf element; while it is null, character data is ignored.
	 */
	StringBuilder sbToken = null;
	/**
	 * The title path of the current position, e.g. "News/Sports" after the titles News and then
	 * Sports.
	 */
	String mFullPath = "";
	
	public CatalogHandler(MppServerBase ps, GroupDataCache cache) {
		mMppServer = ps;
		gCacheTemp = cache;
	}
	
	/** Called when a Tag is started. */
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)
	{
		if (name.equals("bookmark")) {
			// On the first bookmark, a root bookmark with the root group id is cached and made
			// current, so top-level bookmarks get it as their parent.
			if (!accountChanged) {
				Bookmark rootBookmark = new Bookmark();
		    	rootBookmark.setId(Group.rootGroupID);
		    	gCacheTemp.addBookmark(rootBookmark);
		    	currentBookmark = rootBookmark;
		    	accountChanged = true;
			}
			Bookmark bookmark = new Bookmark(atts);
	    
			// The "f" image is added only if adding the "u" image returned true.
			if (bookmark.addImageEnclosure(bookmark.getProperty("u")))
					bookmark.addImageEnclosure(bookmark.getProperty("f"));
	
			if (currentBookmark != null) {
				bookmark.setParentId(currentBookmark.getId());
				currentBookmark.addElement(bookmark.getId());
			}
			gCacheTemp.addBookmark(bookmark);
			currentBookmark = bookmark;
		} else if (name.equals("channel")) {
			currentChannel = new Channel(atts);
			gCacheTemp.addChannel(currentChannel);
		} else if (name.equals("behavior")) {
			// A behavior element applies to the open channel if there is one, otherwise to the
			// current bookmark.
			if (currentChannel != null) currentChannel.handleBehaviorAttributes(atts);
			else if (currentBookmark != null) currentBookmark.handleBehaviorAttributes(atts);
		} else {
	  		// Any other element starts a fresh buffer and drops text gathered before it.
	  		sbToken = new StringBuilder();
		}
	  }

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException
	{
		if (name.equals("bookmark")) {
			if (currentBookmark != null) {
				// Steps back to the parent and resets the path to the parent's stored path, so a
				// sibling's title is appended to the right prefix. If the lookup fails, current
				// becomes null and later bookmarks get no parent.
				currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
				if (currentBookmark != null) {
					mFullPath = currentBookmark.getPath();
				}
				else {
					Diagnostics.e(TAG, "error detected in hierarchy:" + mFullPath);
				}
				if (mFullPath == null) {
					mFullPath = "";
				}
	    	}
		} else if (name.equals("channel")) {
			// The enclosing bookmark takes the channel's id and attributes, and the channel
			// records the bookmark id; the path resets to the bookmark's path.
			if (currentBookmark != null) {
				currentBookmark.setChannelId(currentChannel.getId());
				currentBookmark.setAttributes(currentChannel.getAttributes());
				currentChannel.setBookmarkId(currentBookmark.getId());
		    	mFullPath = currentBookmark.getPath();
			}
			currentChannel = null;
		} else if (name.equals("title")) {
			if (sbToken != null) {
				String title = sbToken.toString().trim();
			
				// With mFullPath "News" and title "Sports" this gives "News/Sports". Inside a
				// channel, the channel path becomes "News/Sports/" followed by the channel id.
				if (mFullPath.length() > 0) mFullPath += '/';
				mFullPath += title;
				if (currentChannel != null) {
					if (currentBookmark != null) {
						currentBookmark.setTitle(title);
						currentBookmark.setPath(mFullPath);
				    }
					currentChannel.setTitle(title);
					currentChannel.setPath(mFullPath + '/' + currentChannel.getId());
				} else if (currentBookmark != null) {
					currentBookmark.setTitle(title);
					currentBookmark.setPath(mFullPath);
				}
			}
		} else if (name.equals("description")) {
			if (currentChannel != null) {
				if (sbToken != null) {
					currentChannel.setProperty("description", sbToken.toString().trim());
				}
			}
		} else if (name.equals("error")) {
	    	if(sbToken != null){
	    		Diagnostics.e(TAG, sbToken.toString());
	    		if(mMppServer!=null){
	    			mMppServer.setErrorResponse(sbToken);
	    		}
	    	}
	    }
		// The buffer is cleared after every end tag, so text between elements is not appended to
		// the next value.
		sbToken = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (sbToken != null) {
	    	sbToken.append(ch, start, length);
	    }
	}
}
