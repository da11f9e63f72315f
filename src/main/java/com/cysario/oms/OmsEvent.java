package com.cysario.oms;

import android.content.Context;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * An in-app message the OMS server sent. Events are kept on the device as the XML the server
 * sent (pref "pref_oms_events"):
 * {@code <events><event id message_id type url text override start end/></events>}, with start and
 * end in epoch seconds (0 = open).
 */
public class OmsEvent {
	static final String PREF_EVENTS = "pref_oms_events";

	private String mId;
	private String mMessageId;
	private String mType;
	private String mUrl;
	private String mText;
	private boolean mOverride;
	private long mStart;
	private long mEnd;

	public String getId() { return mId; }
	public String getMessageId() { return mMessageId; }
	public String getMessageType() { return mType; }
	public String getMessageUrl() { return mUrl; }
	public String getMessageText() { return mText; }
	public boolean isMessageOverride() { return mOverride; }

	boolean isActive(long nowSeconds) {
		return (mStart == 0 || mStart <= nowSeconds) && (mEnd == 0 || nowSeconds <= mEnd);
	}

	/**
	 * Reads the events in the server's XML; throws when it is not such XML.
	 */
	static List<OmsEvent> parse(String xml) throws Exception {
		List<OmsEvent> events = new ArrayList<OmsEvent>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new java.io.StringReader(xml));
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG && parser.getName().equals("event")) {
				OmsEvent event = new OmsEvent();
				event.mId = parser.getAttributeValue(null, "id");
				event.mMessageId = parser.getAttributeValue(null, "message_id");
				event.mType = parser.getAttributeValue(null, "type");
				event.mUrl = parser.getAttributeValue(null, "url");
				event.mText = parser.getAttributeValue(null, "text");
				event.mOverride = "1".equals(parser.getAttributeValue(null, "override"));
				event.mStart = parseLong(parser.getAttributeValue(null, "start"));
				event.mEnd = parseLong(parser.getAttributeValue(null, "end"));
				if (event.mId != null)
					events.add(event);
			}
		}
		return events;
	}

	private static long parseLong(String value) {
		return value == null || value.length() == 0 ? 0 : Long.parseLong(value);
	}

	/**
	 * The first stored event whose time window holds now and that was not viewed yet, or null.
	 */
	public static OmsEvent getNextActiveOmsEvent(Context context) {
		String xml = Prefs.getPref(context, PREF_EVENTS, "");
		if (xml.length() == 0)
			return null;
		try {
			long now = System.currentTimeMillis() / 1000;
			for (OmsEvent event : parse(xml)) {
				if (event.isActive(now) && !Prefs.getPref(context, "pref_viewed_" + event.getId(), false))
					return event;
			}
		} catch (Exception e) {
			Utils.writeLog("Stored OMS events unreadable: " + e);
		}
		return null;
	}
}
