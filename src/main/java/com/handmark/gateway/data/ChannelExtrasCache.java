/*
 * Process-wide cache of per-channel extras, such as colour and ad placement, parsed from a
 * channels XML feed. getInstance builds the singleton from the saved file and triggers a refresh
 * when nothing loaded. A refresh fetches only when the last update is at least an hour old, and
 * then does so on a new thread. The fetch parses into a separate temporary cache, swaps it in as
 * the singleton once parsing succeeds, saves the raw response and broadcasts
 * ACTION_CHANNEL_EXTRAS_UPDATED. Lookups read the map of channel entries keyed by id.
 */
package com.handmark.gateway.data;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.handmark.gateway.ChannelCaster;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.DataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelExtrasCache extends DataCache {
	
	private static ChannelExtrasCache _SingleInstance = null;
	/**
	 * Guards the singleton reference and the staleness check in refreshCache.
	 */
	private static final Object mLock = new Object();
	
	public static final String ACTION_CHANNEL_EXTRAS_UPDATED = "com.handmark.gateway.data.ChannelExtrasCache.UPDATED";
	

	/**
	 * Filled by channelHandler with one entry per channel element that has a non-empty id; a
	 * repeated id keeps the last one.
	 */
	private HashMap<String, BaseItem> mItems = new HashMap<String, BaseItem>();
	
	private ChannelExtrasCache() {}
	
	public static ChannelExtrasCache getTempInstance() {
		return new ChannelExtrasCache();
	}
	
	public static void replaceInstance(ChannelExtrasCache cache) {
		synchronized (mLock) {
			_SingleInstance = cache;
		}
	}
	
	public static ChannelExtrasCache getInstance() {
		synchronized (mLock) {
			if (_SingleInstance == null) {
				_SingleInstance = new ChannelExtrasCache();
				// Holding mLock during the load and refresh check means concurrent first callers
				// get the same instance.
				_SingleInstance.LoadFromCache();				
		        if (_SingleInstance.mItems.size() == 0) {
		        	_SingleInstance.refreshCache();
		        }					
			}
			return _SingleInstance;
		}		
	}
	
	public static void refresh() {
		getInstance().refreshCache();
	}
	
	private void refreshCache() {
    	synchronized (mLock) {
    		long cache_life = 3600000;
    	// Uses the inherited _lastUpdated; e.g. an update 3,599,500 ms ago leaves 500, which is
    	// rounded to 0 and triggers a fetch.
    	long remaining = cache_life - (System.currentTimeMillis()-_lastUpdated);
    	if (remaining < 1000) remaining = 0;
    	
    	if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
			String msg = "staleness check -- remaining="+remaining;
			Diagnostics.e(TAG(), msg);
    	}
    	
    	if (remaining == 0) {
    		// The network request runs off the caller's thread, and the lock is released once it
    		// is started.
    		new Thread(new ExtrasRequest()).start();
    	}
    	}
	}
    
    static class ExtrasRequest extends HttpRequest {
    	ChannelExtrasCache mTempCache;
        public ExtrasRequest() {
            mUrl = "https://channels.example/channels.xml";
            // Parsing goes into this fresh cache, so the live instance keeps serving until the new
            // one is complete.
            mTempCache = getTempInstance();
            mDo_post = false;
        }
        @Override
        protected String ConstructPOST() {
            return null;
        }

        @Override
        public boolean ProcessResponse() throws EOFException {
            try
            {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data); 
                InputStream stream = byteStream;
                
                if (mResponseGzipped)
                	stream = new GZIPInputStream(byteStream);
                
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                // external entities are never resolved
                xmlReader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                xmlReader.setContentHandler(mTempCache.getParser());
                xmlReader.parse(new InputSource(stream));
                
                byteStream.close();
                
                // Reached only if parsing threw nothing; on failure the old instance stays and the
                // method still returns true.
                replaceInstance(mTempCache);
                mTempCache.save(data);
                
                ChannelCaster.getContext().sendBroadcast(new Intent(ChannelExtrasCache.ACTION_CHANNEL_EXTRAS_UPDATED));
            }
            catch (SAXException se)
            {
                se.printStackTrace();
            }
            catch (Throwable t)
            {
                Diagnostics.e(TAG(), t);
            }
            return true;
        }
    }
    
    class channelHandler extends DefaultHandler {
        
        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            
        	if (localName.equals("channel")) {
        		BaseItem chan = new BaseItem(atts);
        		if (chan.getId().length() > 0)
        			mItems.put(chan.getId(), chan);
        	}
        }
    }

	@Override
	protected String TAG() {
		return "ChannelExtrasCache";
	}

	@Override
	protected String getFilename() {
		return "channelextras.dat";
	}

	@Override
	public DefaultHandler getParser() {
		return new channelHandler();
	}

	@Override
	public void onContentParsed(Object obj) {
		
	}
	
	public int getChannelColor(String channelid) {
		return getChannelColor(channelid, 255);    	
	}
	
	public String getChannelAdPlacement(String channelid) {
		if (this.mItems.containsKey(channelid)) {
			BaseItem chan = this.mItems.get(channelid);
			String result = chan.getProperty("adplacement");
			// An empty or missing placement yields null, as does an unknown channel.
			if (result.length() > 0) return result;
		}
		
		return null;
	}

	public int getChannelColor(String channelid, int alpha) {
		if (this.mItems.containsKey(channelid)) {
			BaseItem chan = this.mItems.get(channelid);
			
			String colorstr = chan.getProperty("color");
			
			if (colorstr.length() > 0) {
				// The colour is a hex RGB string, e.g. "FF8000" gives red 255, green 128, blue 0,
				// returned as 0xFFFF8000 with alpha 255; a non-hex string makes parseInt throw.
				int color = Integer.parseInt(colorstr, 16);
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				return Color.argb(alpha, red, green, blue);				
			}
		}
		
		return -1;
	}
	

}
