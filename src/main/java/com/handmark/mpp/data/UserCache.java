/*
 * Keeps one process-wide copy of the current user's name and password, stored as Base64-wrapped
 * XML under the cache name "uc". save writes one user element and hands the encoded bytes to the
 * inherited save. On load, onParseLoadedBytes undoes the Base64 and passes the XML to xmlHandler,
 * which replaces currentUser. reset drops the instance so the next getInstance reloads.
 */
package com.handmark.mpp.data;

import android.util.Xml;

import com.handmark.mpp.common.Base64;
import com.handmark.mpp.debug.Diagnostics;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class UserCache extends DataCache {

    private static UserCache _SingleInstance = null;
    
    /**
     * Loads before checking currentUser; when nothing was parsed, a new user is created and saved
     * at once.
     */
    public static UserCache getInstance() {
	if (_SingleInstance == null) {
	    _SingleInstance = new UserCache();
	    _SingleInstance.LoadFromCache();
	    if (_SingleInstance.currentUser == null) {
		_SingleInstance.currentUser = new MppCurrentUser();
		_SingleInstance.save();
		_SingleInstance.currentUser.removeOldPrefs();
	    }
	}
	return _SingleInstance;
    }
    
    public static void reset() {
	_SingleInstance = null;
    }
    
    private MppCurrentUser currentUser;
    public MppCurrentUser getCurrentUser() {
	return currentUser;
    }
    
    private UserCache() {
	
    }
    
    @Override
    protected String TAG() {
	return "UserCache";
    }

    @Override
    protected String getFilename() {
	return "uc";
    }

    @Override
    public DefaultHandler getParser() {
	return new xmlHandler();
    }

    @Override
    public void onContentParsed(Object content) {
	
    }

    class xmlHandler extends DefaultHandler {
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
	    // Each user element builds a new currentUser from its name and pw attributes, so with
	    // several elements the last wins.
	    if (name.equals("user")) {
		currentUser = new MppCurrentUser(atts.getValue("name"),atts.getValue("pw"));
	    }
	}
    }

    /**
     * Does nothing while currentUser is null; serializer or save failures are logged, not thrown.
     */
    public void save() {
	if (currentUser != null) {
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
		serializer.setOutput(writer);
		
		serializer.startDocument("UTF-8", true);
	
		serializer.startTag("", "user");
		serializer.attribute(null, "name", currentUser.getUser());
		serializer.attribute(null, "pw", currentUser.getPassword());
		
		serializer.endTag("", "user");
		serializer.endDocument();
		
		String encoded = Base64.encode(writer.toString().getBytes());
		save(encoded.getBytes());
	    } catch (Exception e) {
		Diagnostics.e(TAG(), e);
	    }
	}
    }

    @Override
    protected void onParseLoadedBytes(byte[] bytes) throws ParserConfigurationException, SAXException, IOException {
	// Decode or parse errors are logged and swallowed, leaving currentUser as it was.
	try {
	    byte[] decodedBytes = Base64.decode(bytes);
	    String decoded = new String(decodedBytes);
	    this.parseXmlBytes(decoded.getBytes());
	} catch (Exception e) {
	    Diagnostics.e(TAG(), e);
	}
    }
}
