/*
 * Registers a new user. It posts an empty username, password and email, the branding client, the
 * parent catalog, and the install ID both plain and hashed, with populate set and recreate as an
 * option. The inner handler parses the response and writes the returned username and password into
 * UserCache's current user; the cache is then saved. If that user is not anonymous, an MppSetUser
 * request starts on a new thread with the same progress listener.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppNewUser extends MppServerBase
{
	private static final String TAG = "MppNewUser";
	private static final String USER    = "username";
	private static final String PW      = "password";
	private static final String CLIENT  = "client";
	private static final String PARENT = "parent";
	private static final String EMAIL = "email";
	private static final String UNIQUE = "unique";
	private static final String HASH = "hash";
	private static final String POPULATE = "populate";
	private static final String RECREATE = "recreate";
	boolean mUpdateContent = false;
	/**
	 * When true, recreate=1 is added to the POST.
	 */
	boolean mRecreate = false; 
	public MppNewUser(ISupportProgress progress, boolean bUpdateContent, boolean bRecreate)
	{
		super(progress);
		SERVLET = "newUser?";
		mZeroBytesAllowed = false;
		mUpdateContent = bUpdateContent;
		mRecreate = bRecreate; 
	}
	
	@Override
	protected String TAG()
	{
		return TAG;
	}
	
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		// The username, password and email are always sent empty; the credentials come back in the
		// response.
		addParam(strBuilder, USER, "");
		addParam(strBuilder, PW, "");
		String br = Configuration.getProperty(BRANDING);
		// The client parameter is added only when the branding property is not empty.
		if(br.length()>0){
			addParam(strBuilder, CLIENT, br);
		}
		addParam(strBuilder, PARENT, Configuration.getParentCatalog());	
		addParam(strBuilder, EMAIL, "");
		addParam(strBuilder, UNIQUE, Configuration.getInstallID());
		// The install ID is sent twice, once as it is and once as a hash from Utils.hashUnique.
		addParam(strBuilder, HASH, Utils.hashUnique(Configuration.getInstallID()));
		addParam(strBuilder, POPULATE, 1);
		if (mRecreate)
			addParam(strBuilder, RECREATE, 1);

		return strBuilder.toString();
	}
	
	@Override
    public boolean ProcessResponse() throws EOFException
    {
    	try {
	    	ByteArrayInputStream stm= new ByteArrayInputStream(data);
	    	InputStream is = stm;
	    	if (mResponseGzipped) {
	    		is = new GZIPInputStream(stm);
	    	}
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        xr.setContentHandler(new xmlHandler());
	        xr.parse(new InputSource(is));
	        
	        // The save runs even if the response had neither tag; the current user then keeps its
	        // earlier values.
	        UserCache.getInstance().save();
	        if (!UserCache.getInstance().getCurrentUser().isAnonymous()) {
	        	// The follow-up request runs on its own thread, so this method returns before it
	        	// finishes.
	        	MppSetUser ps = new MppSetUser(mProgress);
	            new Thread(ps).start();
	        }
    	}
    	catch (IOException e) {
            Diagnostics.e(TAG, e);
            isError = true;
        }
        catch (SAXException e) {
            Diagnostics.e(TAG, e);
            isError = true;
        }
        catch (ParserConfigurationException e) {
            Diagnostics.e(TAG, e);
            isError = true;
        }
        catch (Exception e) {
            Diagnostics.e(TAG, e);
            isError = true;
        }
	    	
		// Always reports success. Failures are logged and flagged as an error.
		return true;
    }

	/**
	 * Only username and password elements open a buffer, so text anywhere else is dropped. Unlike
	 * CatalogHandler, values are stored untrimmed.
	 */
	private class xmlHandler extends DefaultHandler
	{
		StringBuilder sbToken = null;
		private final static String tagUserName = "username";
		private final static String tagPassword = "password";
		
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if (name.equals(tagUserName)) {
				sbToken = new StringBuilder();
			} else if (name.equals(tagPassword)) {
				sbToken = new StringBuilder();
			}
		}
	
		@Override
		public void endElement(String uri, String name, String qName) throws SAXException
		{
			if (name.equals(tagUserName)) {
				if (sbToken != null) {
					UserCache.getInstance().getCurrentUser().setUser(sbToken.toString());
				}
			} else if (name.equals(tagPassword)) {
				if (sbToken != null) {
					UserCache.getInstance().getCurrentUser().setPassword(sbToken.toString());
				}
			}
			// Cleared after every end tag, so text that follows goes into no value.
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
}
