/*
 * Sends a user-account request to the "setUser?" servlet over a secure connection and applies the
 * XML reply to the cached current user. Before the request runs, callers choose a mode.
 * setLoginMode selects login, setPasswordReminder selects a reminder, and otherwise the request is
 * an account update built from the username, password and email setters. Login mode takes
 * precedence over the reminder in ConstructPOST, and only login mode changes ConstructURL.
 * ProcessResponse parses the reply, which may be gzipped, with a SAX handler. The handler writes
 * user and password text into UserCache and passes error text to setErrorResponse, and the cache
 * is then saved.
 */
package com.handmark.mpp.server;

import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppSetUser extends MppServerBase
{
	private final static String	TAG		= "MppSetUser";

	private static final String EMAIL = "email";

	private static final String NEWUSER = "newuser";
	private static final String NEWPW = "newpw";
	private static final String SEND = "send";

	/**
	 * These start empty so that the length() > 0 checks in ConstructPOST skip a field that was
	 * never set; the setters must not be given null, since those checks call length() on the
	 * stored value.
	 */
	private String mEmail = "";
	private String mNewUser = "";
	private String mNewPw = "";
	private boolean mSendPassword = false;
	/**
	 * No method clears this flag once it is set. It switches both the URL and the POST body, and
	 * it wins over mSendPassword.
	 */
	private boolean mLoginMode = false;
		
	public MppSetUser(ISupportProgress iSupportProgress)
	{
		super(iSupportProgress);

		SERVLET = "setUser?";
		mUseSecureConnection = true;
	}

	public boolean isLoginMode()
	{
		return mLoginMode;
	}
	
	public void setLoginMode()
	{
		mLoginMode = true;
	}
	
	public void setPasswordReminder()
	{
		mSendPassword = true;
	}
	
	public void setUsername(String value)
	{
		mNewUser = value;
	}

	public void setPassword(String value)
	{
		mNewPw = value;
	}

	public void setEmailaddress(String value)
	{
		mEmail = value;
	}
	
	@Override
	protected String TAG()
	{
		return TAG;
	}

	
	/**
	 * Outside login mode the base class builds the URL. In login mode the URL is built here from
	 * the secure endpoint, an optional client path segment, the servlet and the query parameters,
	 * so the username travels in the query while the hashed password goes in the POST body.
	 */
	@Override
	protected String ConstructURL()
	{
		
		String ret = "";
		if (!mLoginMode)
		{
			return super.ConstructURL();
		}
		else
		{
			StringBuilder strBuilder = new StringBuilder();
	
			strBuilder.append(getSecureServerEndpoint());
	
			if (mAppendClient) 
			{
				if (!strBuilder.toString().endsWith(SLASH)){
					strBuilder.append(SLASH);
				}
				strBuilder.append(Configuration.getProperty(CLIENT));
			}		
	
			if (!strBuilder.toString().endsWith(SLASH))
				strBuilder.append(SLASH);
			strBuilder.append(SERVLET);
	
			addParam(strBuilder, DEVICE, Build.MODEL);
			addParam(strBuilder, VER, Configuration.getMppVersion());
			String br = Configuration.getProperty(BRANDING);
			// The branding parameter is added only when the configured value is non-empty;
			// getProperty is expected to return a non-null string here.
			if (br.length() > 0)
				addParam(strBuilder, BR, br);
	        addParam(strBuilder, GW, 1);
	        addParam(strBuilder, PL, ANDROID);	        
			addParam(strBuilder, USER, mNewUser);
			ret = strBuilder.toString();
		}
		return ret;
	}

	/**
	 * The body always begins with pv. Login mode then sends only the password hash. The reminder
	 * sends newuser and email when they are set, plus send=1. The update sends the new user and
	 * password when they are set, email even when empty, and empty bio and icon.
	 */
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		addParam(strBuilder, PV, Configuration.getPlatformVersion());
		if (mLoginMode)
		{
			// In login mode EPW hashes mNewPw, the value given to setPassword. In the other two
			// modes it hashes the password already cached for the current user.
			addParam(strBuilder, EPW, Utils.hashUnique(mNewPw));
		}
		else if (mSendPassword)
		{
			if (mNewUser.length() > 0)
				addParam(strBuilder,NEWUSER, mNewUser);						
			if (mEmail.length() > 0)
				addParam(strBuilder,EMAIL, mEmail);				
			addParam(strBuilder,SEND, 1);
			addParam(strBuilder,EPW,Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));			
		}
		else
		{
			if (mNewUser.length() > 0)
				addParam(strBuilder,NEWUSER, mNewUser);			
			if (mNewPw.length() > 0)
				addParam(strBuilder,NEWPW, mNewPw);			
			addParam(strBuilder,EMAIL, mEmail);			
			addParam(strBuilder,"bio", "");
			addParam(strBuilder,"icon", "");
			addParam(strBuilder,EPW,Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));			
		}
		return strBuilder.toString();
	}

	/**
	 * Decompression and parse failures are only logged, and the method returns true either way.
	 * Error elements in the reply are reported through setErrorResponse instead.
	 */
	@Override
	public boolean ProcessResponse() throws EOFException
	{
		try
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			InputStream is = stm;
			if (mResponseGzipped)
			{
				is = new GZIPInputStream(stm);
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			// The handler also serves as entity resolver, so any external entity reference
			// resolves to empty input.
			xr.setEntityResolver(handler);
			xr.parse(new InputSource(is));
			// The cache is saved only when the parse completes without throwing. Values set on the
			// current user before a mid-document failure stay in memory unsaved.
			UserCache.getInstance().save();
		}
		catch (IOException e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (SAXException e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (ParserConfigurationException e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}

		return true;
	}

	/**
	 * Collects text only between the start and end of user, password and error elements; elsewhere
	 * sbToken is null and characters are dropped. For example, <r><user>bob</user></r> calls
	 * setUser("bob").
	 */
	private class myXmlHandler extends DefaultHandler
	{

		private static final String tagUserName = "user";
		private static final String tagPassword = "password";
		private static final String tagError = "error";

		StringBuilder sbToken = null;

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			// external entities are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if (name.equals(tagUserName))
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagPassword))
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagError))
			{
				sbToken = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException
		{
			if (name.equals(tagUserName))
			{
				if (sbToken != null)
				{
					UserCache.getInstance().getCurrentUser().setUser(sbToken.toString());
				}
			}
			else if (name.equals(tagPassword))
			{
				if (sbToken != null)
				{
					UserCache.getInstance().getCurrentUser().setPassword(sbToken.toString());
				}
			}			
			else if (name.equals(tagError))
			{
				if (sbToken != null)
				{
					Diagnostics.e(TAG, sbToken.toString());
					setErrorResponse(sbToken);
				}
			}
			// Reset after every end tag. If a child element closes inside <user>, the outer close
			// finds null and sets nothing.
			sbToken = null;
		}

		@Override
		public void characters(char ch[], int start, int length)
		{
			if (sbToken != null)
			{
				// A parser may deliver one element's text in several chunks, so each chunk is
				// appended rather than replacing the buffer.
				sbToken.append(ch, start, length);
			}
		}
	}
}
