/*
 * A catalog browse request. It posts to the browser servlet with the auth token, a hash of the
 * password and flags that pick the catalog variant, then parses the reply with a SAX reader into a
 * new temporary GroupDataCache. The enable methods must be called before the request runs, because
 * they set both the POST flag and the cache type that ProcessResponse uses. After the parse, the
 * cache saves the raw response bytes unless the response is an error, and getCatalogCache returns
 * the filled cache.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MppBrowser extends MppServerBase
{
	private static final String TAG = "MppBrowser";
	private static final String FEATURED = "featured";
	private static final String PUBLIC = "public";
	private GroupDataCache mTempCache = null;
	
	private boolean mUsesTier1 = false, mUsesPublic = false, mUsesFeatured = false,mUsesGenre=false;
	/**
	 * Cache type passed to getTempInstance: 2 by default, 3 for public, 4 for featured, 5 for
	 * genre featured. The POST flags build up across enable calls, but the last enable call sets
	 * the type.
	 */
	private int mCacheType = 2;
	
	public MppBrowser(ISupportProgress iProgress)
	{
		super(iProgress);
		SERVLET = "browser?";
		mZeroBytesAllowed = false;
	}
	
	/**
	 * Unlike the one-argument constructor, this one leaves mZeroBytesAllowed at the base class's
	 * value.
	 */
	public MppBrowser(ISupportProgress iProgress, String socialnetwork)
	{
		super(iProgress);
		SERVLET = "browser?";
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}
	
	public void enableFeatured() {
		mCacheType = 4;
		mUsesFeatured = true;
	}
	public void enableGenreFeatured(){
		mCacheType = 5;
		mUsesGenre = true;
	}
	
	public void enablePublic() {
		mCacheType = 3;
		mUsesPublic = true;
	}
	
	public boolean isFeatured() {
		return mUsesFeatured;
	}
	
	public boolean isFeaturedGenre(){
		return mUsesGenre;
	}
	
	public boolean isPublic() {
		return mUsesPublic;
	}
	
	public GroupDataCache getCatalogCache()
	{
		return mTempCache;
	}
	
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder(super.ConstructPOST());
		String auth_t = AppSettings.getInstance().getAuthToken();
		// The auth token is sent only when it is not empty.
		if(auth_t.length()>0){		
			addParam(strBuilder, AUTH_T, auth_t);
		}	
		// The password is sent only as a hash from Utils.hashUnique.
		addParam(strBuilder, EPW, Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		
		if (mUsesFeatured)
			addParam(strBuilder, FEATURED, 1);
		if (mUsesPublic)
			addParam(strBuilder, PUBLIC, 1);
		if (mUsesTier1)
			addParam(strBuilder, "tier1", 1);
		if (mUsesGenre)
			addParam(strBuilder, "genrefeatured",1);
		return strBuilder.toString();
	}
	
	@Override
    public boolean ProcessResponse() throws EOFException
    {
    	try {
	    	ByteArrayInputStream stm = new ByteArrayInputStream(data);
	    	InputStream is = stm;
	    	// Compressed replies are inflated while they are parsed, not beforehand.
	    	if (mResponseGzipped) {
	    		is = new GZIPInputStream(stm);
	    	}
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        
	        // Each response gets a new temporary cache, and the cache's own parser fills it during
	        // xr.parse.
	        mTempCache = GroupDataCache.getTempInstance(mCacheType);
	        xr.setContentHandler(mTempCache.getParser());
	        
	        xr.parse(new InputSource(is));
	        
	        // The raw bytes are saved only when the base class reports no error response.
	        if (!isResponeError())
	        	mTempCache.save(data);
    	}
    	catch (Throwable e) {
            Diagnostics.e(TAG, e);
            isError = true;
        }
	    	
		// Always reports success. Parse failures are logged and flagged as an error.
		return true;
    }
}
