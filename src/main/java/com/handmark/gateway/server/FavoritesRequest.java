/*
 * Requests the current user's favorites and parses the XML reply into the temporary My Favorites
 * GroupDataCache. With no channel id it asks for the favorites feed; with one it adds or removes
 * that channel, depending on the remove flag. The user's password is sent hashed through
 * Utils.hashUnique, along with the platform version and edition. The raw reply is saved to the
 * cache only when the parse succeeds and the error flag is still clear.
 */
package com.handmark.gateway.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSSBase;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FavoritesRequest extends MppRSSBase
{

	@Override
	protected String TAG() 
	{
		return "FavoritesRequest"; 
	}
	
	private GroupDataCache mTempCache;
	private String mChannelId;
	/**
	 * Read only when mChannelId is set: true sends chandelete and false sends chanadd.
	 */
	private boolean mRemove = false;
	
	public FavoritesRequest(ISupportProgress progress) 
	{
		super(progress);
		// This form leaves mChannelId null, so ConstructPOST asks for the favorites feed. The
		// sign-in screen uses this form.
		mTempCache = GroupDataCache.getTempInstance(GroupDataCache.MYFAVORITES);
	}
	
	public FavoritesRequest(ISupportProgress progress, String channelid, boolean remove) 
	{
		super(progress);
		mTempCache = GroupDataCache.getTempInstance(GroupDataCache.MYFAVORITES);
		mChannelId = channelid;
		mRemove = remove;
	}	
	
	public GroupDataCache getCache() 
	{
		return mTempCache;
	}	

	@Override 
	protected String ConstructPOST()
	{
		// Built from an empty builder rather than from super.ConstructPOST, so the base parameters
		// are not part of this POST.
		StringBuilder strBuilder = new StringBuilder();
		addParam(strBuilder, PV, Configuration.getPlatformVersion());
		addParam(strBuilder, LOCALE, Configuration.getEdition());
		// Reads the current user's password from UserCache; if getCurrentUser returns null, this
		// line throws.
		addParam(strBuilder, EPW, Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		addParam(strBuilder, "noitems", 1);
		if (mChannelId != null)
		{
			if (mRemove)
			{
				addParam(strBuilder, "chandelete", mChannelId);				
			}
			else
			{
				addParam(strBuilder, "chanadd", mChannelId);
			}
		}
		else
		{
			addParam(strBuilder, "favfeed", 1);
		}
		return strBuilder.toString();
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException 
	{
		InputStream is; 
		SAXParser sp;
		XMLReader xr;
		SAXParserFactory spf;
		try 
		{
			final ByteArrayInputStream stm = new ByteArrayInputStream(data);
			is = (InputStream)stm;
			if(mResponseGzipped)
				is = new GZIPInputStream(stm);
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(mTempCache.getParser());

			// Parse the xml
			xr.parse(new InputSource(is));
			stm.close();

			// The raw bytes are saved only when the error flag is still clear after parsing.
			if (!isResponeError())
			{
				mTempCache.save(data);
			}
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
			// Both failure branches set isError instead of returning false.
			isError = true;
		}
		catch (Throwable e)
		{
			Diagnostics.e(TAG(),e);
			isError = true;
		}
		// Always returns true; a body that could not be read is flagged as an error.
		return true;
	}
}
