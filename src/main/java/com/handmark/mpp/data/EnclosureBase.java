/*
 * Holds an enclosure's item id, type, URL and content, all defaulting to the empty string, plus a
 * free tag object. Type, URL and content are written and read in that order through both Parcel
 * and data streams; the item id is carried by neither.
 */
package com.handmark.mpp.data;

import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class EnclosureBase {
	private String ItemId = Constants.EMPTY;
	private String Type = Constants.EMPTY;
	private String Content = Constants.EMPTY;
	private String Url = Constants.EMPTY;
	protected Object mTag = null;
	
    public EnclosureBase()
    {
	}
    
    public EnclosureBase(String type, String url, String item_id) {
        if (item_id != null)
        	this.ItemId = item_id;
        // A thumb type is stored as thumb-direct and spaces in the URL become %20; null arguments
        // keep the empty defaults.
        if (type != null)
        	this.Type = (type.equals(Constants.TYPE_THUMB) ? Constants.TYPE_THUMB_DIRECT : type);
        if (url != null) {
        	this.Url = url.replaceAll(" ", "%20");
        }
        
    }
    
    /**
     * Reads fields in writeToParcel's order; no thumb or space rewriting happens here, and
     * readString returns null if null was written.
     */
    public EnclosureBase(Parcel in) {
    	super();
    	Type = in.readString();
    	Url = in.readString();
    	Content = in.readString();
    }
    
    /**
     * Counts characters of content and URL, not encoded bytes, and leaves out type and item id;
     * for example, a 20-character URL with empty content gives 20.
     */
    public int sizeof() {
    	int size_in_bytes = 0;
    	if (Content != null) {
    		size_in_bytes += Content.length();
    	}
    	if (Url != null) {
    		size_in_bytes += Url.length();
    	}
    	return size_in_bytes;
    }
    
    /**
     * A null type throws NullPointerException at equals.
     */
    public void setType(final String type) {
        Type = (type.equals(Constants.TYPE_THUMB) ? Constants.TYPE_THUMB_DIRECT : type);
    }
    
    public String getItemId() { return ItemId; }
    
    public void setItemId(final String id) { ItemId = id;  }
	
	public void setContent( String content ) { Content = content; }
	
    public String getContent() { return Content; }
	
	public void setUrl(String url) { 
		if (url != null) {
			this.Url = url.replaceAll(" ", "%20");
		} else {
			this.Url = url;
		}
	}
	
	public String getUrl() { return Url; }
	public String getType() { return Type; }
	
	public Object getTag() { return mTag; }
	public void setTag(Object tag) { mTag = tag; }

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(Type);
		dest.writeString(Url);
		dest.writeString(Content);
	}

	public void Deserialize(DataInputStream reader, int version) throws IOException {
		Type = reader.readUTF();
		Url = reader.readUTF();
		Content = reader.readUTF();
	}

	/**
	 * The order must match Deserialize; writeUTF throws if a string encodes to more than 65535
	 * bytes.
	 */
	public void Serialize(DataOutputStream writer) throws IOException {
		writer.writeUTF(Type);
		writer.writeUTF(Url);
		writer.writeUTF(Content);
	}
	
}
