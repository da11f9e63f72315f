/*
 * Holds per-widget settings keyed by widget id in insertion order, and persists the whole map to
 * one file through CacheFileTool, which is handed this object for Serialize and Deserialize.
 * Setters go through getOrCreate, so setting any field on an unknown id creates an entry, while
 * getters use a plain lookup and return a default without creating one. setCategoryId,
 * setConfigured, enableNotifications, setIsPlayMode and setWidgetData save the whole map at once.
 * setPosition, setCount, setStartingItemId and setServerUpdating change memory only, until some
 * other save runs.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class WidgetDataCache implements ISerializable {

    private static final String TAG = "WidgetDataCache";

    private LinkedHashMap<Integer, WidgetData> items;
    protected static WidgetDataCache _SingleInstance = null;

    static private final String FILENAME = "widgetdatacache.dat";

    public static WidgetDataCache getInstance() {
	if (_SingleInstance == null) {
	    // make sure a Context is set first!
	    _SingleInstance = new WidgetDataCache();
	    // The boolean result of the load is ignored, so a failed load simply leaves the map empty.
	    _SingleInstance.loadFromCache();
	}
	return _SingleInstance;
    }

    private WidgetDataCache() {
	items = new LinkedHashMap<Integer, WidgetDataCache.WidgetData>();
    }

    /**
     * Plain mutable record; count and serverUpdating are not written by Serialize, so they come
     * back as 0 and false after a reload.
     */
    public class WidgetData {
	public int position;
	public boolean isConfigured;
	public String channelId;
	public String className;
	public boolean notifications = false;
	public boolean isPlayMode = true;
	public int count;
	public String startitemid = "";
	public boolean serverUpdating;
    }

    public void removeConfig(int widgetId) {
	synchronized (items) {
	    // Saves only when the id was present, so removing an unknown id writes nothing.
	    if (items.containsKey(widgetId)) {
		items.remove(widgetId);
		saveToCache();
	    }
	}
    }

    public void setCategoryId(int widgetId, String catID) {
	WidgetData wd = getOrCreate(widgetId);
	wd.channelId = catID;
	saveToCache();
    }

    public String getChannelId(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.channelId;
	}
	return null;
    }

    public void setConfigured(int widgetId) {
	getOrCreate(widgetId).isConfigured = true;
	saveToCache();
    }

    public boolean isConfigured(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.isConfigured;
	}
	return false;
    }

    public void enableNotifications(int widgetId, boolean enable) {
	WidgetData wd = getOrCreate(widgetId);
	wd.notifications = enable;
	saveToCache();
    }

    public boolean notificationsEnabled(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.notifications;
	}
	return false;
    }

    public void setPosition(int widgetId, int position) {
	WidgetData wd = getOrCreate(widgetId);
	wd.position = position;
    }

    public int getPosition(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.position;
	}
	return 0;
    }

    public void setCount(int widgetId, int count) {
	WidgetData wd = getOrCreate(widgetId);
	wd.count = count;
    }

    public void setStartingItemId(int widgetId, String itemid) {
	WidgetData wd = getOrCreate(widgetId);
	wd.startitemid = itemid;
    }

    public String getStartingItemId(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.startitemid;
	}
	return null;
    }

    public int getCount(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.count;
	}
	return 0;
    }

    public void setIsPlayMode(int widgetId, boolean isPlayMode) {
	WidgetData wd = getOrCreate(widgetId);
	wd.isPlayMode = isPlayMode;
	saveToCache();
    }

    public boolean isPlayMode(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.isPlayMode;
	}
	return false;
    }

    public String getClassName(int widgetId) {
	WidgetData wd = items.get(widgetId);
	if (wd != null) {
	    return wd.className;
	}
	return null;
    }
    
    public void setServerUpdating(int widgetId, boolean serverUpdating) {
        WidgetData wd = getOrCreate(widgetId);
        wd.serverUpdating = serverUpdating;
    }
    
    public boolean getServerUpdating(int widgetId) {
        WidgetData wd = items.get(widgetId);
        if (wd != null) {
            return wd.serverUpdating;
        } else {
            return false;
        }
    }

    public WidgetData getWidgetData(int widgetId) {
	// Unlike getOrCreate, a missing id yields a detached default object that is not put into the
	// map; it only persists if passed back through setWidgetData.
	WidgetData wd = items.get(widgetId);
	if (wd == null) {
	    wd = new WidgetData();
	}
	return wd;
    }

    public void setWidgetData(int widgetId, WidgetData data) {
	synchronized (items) {
	    items.put(widgetId, data);
	}
	saveToCache();
    }

    public void removeAllWidgets(String className) {
	if (className != null) {
	    synchronized (items) {
		// Removal goes through the iterator so the map is not changed underneath it; entries whose
		// className is null never match. The save below runs even when nothing was removed.
		Set<Integer> keys = items.keySet();
		Iterator<Integer> it = keys.iterator();
		while (it.hasNext()) {
		    Integer key = it.next();
		    WidgetData wd = items.get(key);
		    if (className.equals(wd.className)) {
			Diagnostics.w(TAG, "Removing widget: " + key);
			it.remove();
		    }
		}
	    }
	    saveToCache();
	}
    }

    private WidgetData getOrCreate(int widgetId) {
	// The lock makes a check-then-put atomic, so two threads asking for the same new id get the
	// same object.
	synchronized (items) {
	    WidgetData wd = items.get(widgetId);
	    if (wd == null) {
		wd = new WidgetData();
		Diagnostics.w(TAG, "Created new WidgetData object");
		items.put(widgetId, wd);
	    }
	    return wd;
	}
    }

    protected boolean loadFromCache() {
	CacheFileTool cft = new CacheFileTool(FILENAME, GatewayApp.getAppContext(), false);
	return cft.Load(this);
    }

    /**
     * Returns false without writing when getInstance has not yet created the instance.
     */
    public static boolean saveToCache() {
	if (_SingleInstance != null) {
	    return _SingleInstance.internalSaveToCache();
	}
	return false;
    }

    protected boolean internalSaveToCache() {
	CacheFileTool cft = new CacheFileTool(FILENAME, GatewayApp.getAppContext(), false);
	return cft.Save(this);
    }

    /**
     * Deserialize reads startitemid only from version 2 and notifications only from 3, so older
     * files load with those fields at their defaults "" and false.
     */
    private static final int CACHE_VERSION = 3;

    @Override
    public boolean Deserialize(DataInputStream reader, int version) throws IOException {
	// The version parameter is ignored; the int stored in the stream picks the layout. For a
	// version-1 file holding two widgets, the reader takes the version, the count 2, then for each
	// widget its id, position, isConfigured, channelId, className and isPlayMode, and nothing
	// more. The map is cleared first, so an exception part-way leaves only the entries already
	// read.
	int cache_version = reader.readInt();
	int listSize = reader.readInt();
	synchronized (items) {
	    items.clear();
	    for (int x = 0; x < listSize; x++) {
		int widgetId = reader.readInt();
		Diagnostics.i(TAG, "Reading widgetId: " + widgetId + " - " + (x+1) + " of " + listSize);
		WidgetData wd = new WidgetData();
		wd.position = reader.readInt();
		wd.isConfigured = reader.readBoolean();
		wd.channelId = reader.readUTF();
		wd.className = reader.readUTF();
		wd.isPlayMode = reader.readBoolean();

		if (cache_version >= 2) {
		    wd.startitemid = reader.readUTF();
		}

		if (cache_version >= 3) {
		    wd.notifications = reader.readBoolean();
		}

		items.put(widgetId, wd);
	    }
	}
	return true;
    }

    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException {
	// Field order here must match Deserialize exactly, including the version int first and the
	// count second. A channel id or class name not set yet is written as "".
	writer.writeInt(CACHE_VERSION);
	synchronized (items) {
	    int listSize = items.size();
	    writer.writeInt(listSize);
	    int index = 1;
	    Set<Integer> keys = items.keySet();
	    for (Integer key : keys) {
		writer.writeInt(key);
		Diagnostics.i(TAG, "Writing widgetId: " + key + " - " + index++ + " of " + listSize);
		WidgetData wd = items.get(key);
		writer.writeInt(wd.position);
		writer.writeBoolean(wd.isConfigured);
		// Because of this, a reload turns a null channel id or class name into "", and
		// getChannelId and getClassName then return "" rather than null.
		writer.writeUTF(wd.channelId != null ? wd.channelId : "");
		writer.writeUTF(wd.className != null ? wd.className : "");
		writer.writeBoolean(wd.isPlayMode);
		writer.writeUTF(wd.startitemid);
		writer.writeBoolean(wd.notifications);
	    }
	    return true;
	}
    }

}
