/*
 * Holds the articles of one channel in list order, loaded from a file named after the channel and
 * filled by a SAX handler. A single shared instance is kept: getInstance(channelid) replaces it
 * when a different channel is requested, while getInstance() only returns whatever is current,
 * possibly null. The handler turns each item element into an Article and adds it at once. It then
 * sets the article's properties and enclosures from the child elements as they close.
 */
package com.handmark.gateway.data;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.DataCache;
import com.handmark.mpp.data.Enclosure;
import com.handmark.utils.Preferences;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelItemsCache extends DataCache {
	
	private static ChannelItemsCache _SingleInstance = null;
	private static final Object mLock = new Object();
	
	private String mChannelId = null;
	
	ArrayList<BaseItem> itemsArray = new ArrayList<BaseItem>();

	private ChannelItemsCache() {};
	
	private ChannelItemsCache(String channelid) {
		super();
		mChannelId = channelid;
	}	
	
	public static ChannelItemsCache getTempInstance(String channelid) {
		return new ChannelItemsCache(channelid);
	}
	
	public static void setInstance(ChannelItemsCache instance) {
		synchronized (mLock) {
			_SingleInstance = instance;
		}
	}
	
	public static ChannelItemsCache getInstance() {
		synchronized (mLock) {
			return ChannelItemsCache._SingleInstance;
		}
	}
	
	public static ChannelItemsCache getInstance(String channelid) {
		synchronized (mLock) {
			// An instance with a null channel id, such as one built by the no-argument
			// constructor, is kept for any requested channel.
			if (_SingleInstance != null && _SingleInstance.mChannelId != null && !_SingleInstance.mChannelId.equals(channelid)) {
				_SingleInstance = null;
			}
			
			if (_SingleInstance == null) {
				_SingleInstance = new ChannelItemsCache(channelid);
				_SingleInstance.LoadFromCache();				
		        if (_SingleInstance.size() == 0) {
		            // An empty load clears the stored etag-channel preference for this channel.
		            Preferences.setSimplePref("etag-channel-" + channelid, null);
		        }		        				
			}			

			return _SingleInstance;
		}
	}
	
	@Override
	protected String TAG() {
		return "ChannelItemsCache";
	}

	@Override
	protected String getFilename() {
		// E.g. channel id "news" gives "news.dat".
		StringBuilder result = new StringBuilder(mChannelId);
		result.append(".dat");
		return result.toString();
	}

	@Override
	public DefaultHandler getParser() {
		return new channelHandler();
	}

	@Override
	public void onContentParsed(Object obj) {
		if (obj instanceof BaseItem) {
			addItem((BaseItem)obj);
		}
	}
	
    public void addAllItems(ChannelItemsCache items) {
        itemsArray.addAll(items.itemsArray);
    }
	
    public void addItem(BaseItem item)
    {
        itemsArray.add(item);
    }
    
    public void clear()
    {
    	itemsArray.clear();
    }
    
    public int size()
    {
    	return itemsArray.size();
    }
    
    public BaseItem getItem(String itemid) {
    	// Linear scan returning the first item with that id, or null.
    	for (BaseItem item : itemsArray) {
    		if (item.getId().equals(itemid)) {
    			return item;
    		}
    	}
    	return null;
    }
    
    public BaseItem getItem(int pos)
    {
    	if (pos < 0 || pos >= itemsArray.size())
    		return null;
    	return itemsArray.get(pos);
    }
    
    class channelHandler extends DefaultHandler {
        
    	BaseItem curItem = null;
    	Enclosure curEnclosure = null;
        StringBuilder sbToken;
        
        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            
            // Inside an item, every element start replaces the text buffer, so only text after the
            // latest start is kept for the next end.
            if (curItem != null) {
                
            	if (localName.equals("enclosure")) {
                	// Enclosure attributes u and t give the URL and type, and its text later
                	// becomes the enclosure content.
                	String url = atts.getValue("u");
                	String type = atts.getValue("t");
                	curEnclosure = new Enclosure(type, url, null);
                	curItem.addEnclosure(curEnclosure);
                } else if (localName.equals("description")) {
                	String fullstory = atts.getValue("fullstory");
                	curItem.setProperty("fullstory", fullstory);
                }            	

                sbToken = new StringBuilder();
            } else {
                if (localName.equals("item")) {
                	curItem = new Article(atts);
                	curItem.setChannelId(mChannelId);
                    // Added before its children are parsed; the properties below are set on this
                    // same object.
                    addItem(curItem);
                }
            }
        }
        
        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            
            if (curItem != null) {
                if (sbToken != null) {
                	if (curEnclosure != null) {
                		curEnclosure.setContent(sbToken.toString());
                		curEnclosure = null;
                	} else {
                		// Each child's text is stored under its element name, e.g.
                		// <title>Hi</title> sets title to Hi.
                		curItem.setProperty(localName, sbToken.toString());
                	}
                }

                // No buffer is open at the item's own end, so no property is written for it;
                // clearing curItem lets the next item start.
                if (localName.equals("item"))
                    curItem = null;
            }
            
            // Cleared after every end, so text between elements is ignored until the next start
            // inside an item.
            sbToken = null;
        }
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (sbToken!=null) {
                sbToken.append(ch, start, length);
            }
        }
    }

}
