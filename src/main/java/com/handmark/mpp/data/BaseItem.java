/*
 * Holds a story item as a map of string properties plus a list of enclosures, filled from XML
 * attributes, from a parcel, or through setProperty and addEnclosure. Property getters never
 * return null for a missing key; they return "". The enclosure queries scan the list in order and
 * return the first match, and most of them hold the csData lock while scanning. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them. Id, ChannelId and the
 * timestamp are not part of that parcel layout.
 */
package com.handmark.mpp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * @brief Root class for story items.  
 */
public class BaseItem implements Parcelable {

	/**
	 * Used only as a lock object, so that enclosure reads and writes in the synchronized methods
	 * do not interleave.
	 */
	protected Object csData = new Object();
	/**
	 * Stays null until the first addEnclosure, and every reader treats null as an empty list.
	 */
	protected ArrayList<Enclosure> enclosures = null;
	/**
	 * Stays null until setProperty is first called, or until a parcel holds a property count above
	 * zero.
	 */
	protected HashMap<String, String> properties = null;
	private String	Id;
	private String	ChannelId;
	/**
	 * -1 means no timestamp has been set.
	 */
	private long 	dtTS = -1;

	public BaseItem() {}

	/**
	 * @brief Creating from a parcel
	 * @param in
	 */
	public BaseItem(Parcel in) {
	    // Reads the layout writeToParcel writes: a property count and key/value pairs, then an
	    // enclosure count and each enclosure. Id, ChannelId and the timestamp are not in the parcel,
	    // so they come back null and -1. Any exception is swallowed, leaving the item partly
	    // filled.
	    try {
	        int size = in.readInt();
	        // A count of 0 leaves properties null and skips the loop, which matches what
	        // writeToParcel writes for a null map.
	        if (size > 0)
	            properties = new HashMap<String, String>();
	        for (int i = 0; i < size; i++) {
	            String key = in.readString();
	            String value = in.readString();
	            properties.put(key, value);
	        }
	        size = in.readInt();
	        for (int i = 0; i < size; i++) {
	            // Enclosure(in) consumes its own fields from the same parcel, so each enclosure
	            // must be read in turn right after the count. Duplicate URLs are dropped by
	            // addEnclosure.
	            addEnclosure(new Enclosure(in));
	        }
	    } catch (Exception ex) {}
	}

	/**
	 * @brief Constructor to create a BaseItem from XML tag.
	 * @param atts
	 */
	public BaseItem(Attributes atts) {
		if (atts!=null) {
			// The "id" attribute is also copied into properties by the loop below, so getId can
			// fall back to it later.
			Id = atts.getValue("id");
			int len = atts.getLength();
			for (int i=0; i<len; i++) {
				String v = atts.getValue(i);
				// Null or empty attribute values are skipped. getProperty returns "" for them
				// anyway.
				if ((v != null) && (v.length() > 0))
					setProperty(atts.getLocalName(i), atts.getValue(i));
			}
		}
	}

	public String getId() {
	    // The fallback stores its result in Id. With no "id" property, Id becomes "" and is looked
	    // up again on the next call.
	    if ((Id == null) || (Id.length() == 0))
	        Id = getProperty("id");
		return Id;
	}

	public String getChannelId() {
		return ChannelId; 
	}

	public String getItemLink() {
		return getProperty("link");
	}

	/**
	 * A null field prints as "null", for example "null 42" when no channel is set.
	 */
	public String toString() { return ChannelId+" "+Id; }

	public void setItemId(String id) { Id = id; }
	
	public void setChannelId(String cid) { ChannelId = cid; }
	public String getTitle() {
		return getProperty("title");
	}
	public String getAuthor() {
	    // Strips a leading "by:" or "by" in any case. "by:" is tested first so that its colon goes
	    // too. For example "By: Staff" becomes " Staff"; the leading space is kept.
	    String b = getProperty("author");
	    if (b.toLowerCase().startsWith("by:"))
	        b = b.substring(3);
	    else if (b.toLowerCase().startsWith("by"))
	        b = b.substring(2);
		return b;
	}
	public String getStoryText() {
		// The base item has no story text; it always returns "".
		return "";
	}
	public void setTimestamp(long ts) {
		dtTS = ts;
	}
	public long getTimestampLong() {
		return dtTS;
	}
	public boolean isVideo() {
		return false;
	}
	public boolean isGalleryItem() {
		return false;
	}
	public boolean isContainedItem() {
		return false;
	}
	public boolean hasImages() {
		synchronized(csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isImage())
						return true;
				}
			}
		}
		return false;
	}
	/**
	 * Returns null, not an empty array, when there are no image enclosures. Each URL has "&token="
	 * rewritten to "&amp;token=".
	 */
	public String[] getImageUrlArray() {
		if (enclosures != null) {
			ArrayList<String> ids = new ArrayList<String>();
			for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
			    Enclosure item = itr.next();
				if (item.isImage())
					ids.add(item.getUrl().replace("&token=", "&amp;token="));
			}
			if (ids.size() > 0) {
				String[] array = new String[ids.size()];
				int i = 0;
				for (Iterator<String> iditr = ids.iterator(); iditr.hasNext();) {
					array[i++] = iditr.next();
				}
				return array;
			}
		}
		return null;
	}
	/**
	 * Collects the content of the image enclosures in list order, which matches getImageUrlArray
	 * entry for entry. Returns null when there are no images.
	 */
	public String[] getImageCaptionArray() {
		if (enclosures != null) {
			ArrayList<String> captions = new ArrayList<String>();
			for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
			    Enclosure item = itr.next();
				if (item.isImage())
					captions.add(item.getContent());
			}
			if (captions.size() > 0) {
				String[] array = new String[captions.size()];
				int i = 0;
				for (Iterator<String> iditr = captions.iterator(); iditr.hasNext();) {
					array[i++] = iditr.next();
				}
				return array;
			}
		}
		return null;
	}	
	
	public int getImagePositionFromId(String id) {
		// The base class ignores the id and always returns 0.
		return 0;
	}
	
	public String getImageUrl() {
		synchronized(csData) {
			if (enclosures != null) {
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
				    Enclosure item = itr.next();
					if (item.isImage())
						return item.getUrl().replace("&token=", "&amp;token=");
				}
			}
		}
		// Returns "" with no image, whereas getVideoUrl returns null with no video.
		return "";
	}

	public int getImageCount() {
		int count = 0;
		synchronized(csData) {
			if (enclosures != null) {
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
					if (itr.next().isImage()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	public int getEnclosureCount() {
		synchronized(csData) {
			return (enclosures == null) ? 0 : enclosures.size();
		}
	}
	public Enclosure getEnclosureAt(int idx) {
		synchronized(csData) {
			if (enclosures != null && idx >= 0 && idx < enclosures.size())
				return enclosures.get(idx);
			return null;
		}
	}
	public Enclosure getEnclosureWithType(String type) {
		synchronized(csData) {
			if (enclosures != null) {
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
				    Enclosure item = itr.next();
					if (item.getType().equals(type))
						return item;
				}
			}
		}
		return null;
	}
	public Enclosure getEnclosureWithUrl(String url) {
		synchronized(csData) {
			if (enclosures != null) {
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
					Enclosure item = itr.next();
					if (item.getUrl().equals(url))
						return item;
				}
			}
		}
		return null;
	}
	
	public int getImageEnclosurePosition(Enclosure encl) {
		// Returns -1 when encl is not in the list. Otherwise it counts the image enclosures that
		// come before the first image with the same URL. For [image A, video V, image B] and B,
		// the result is 1. If encl is not an image, the loop never breaks and the result is the
		// total image count.
		int ix = -1;
		synchronized(csData) {
			if (enclosures != null) {
				int iz = enclosures.indexOf(encl);
				if (iz != -1) {
					ix = 0;
					for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
					    Enclosure tenc = itr.next();
						if (tenc.isImage()) {
							if (tenc.getUrl().equals(encl.getUrl()))
								break;
							ix++;
						}
					}
				}
			}
		}
		return ix;
	}
	

	public Enclosure getFSEnclosure() {
		synchronized(csData) {
			if (enclosures != null) {
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
				    Enclosure item = itr.next();
					if (item.isFullstory())
						return item;
				}
			}
		}
		return null;
	}

	public String getVideoUrl() {
		synchronized(csData) {
			if (enclosures != null) {
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
				    Enclosure item = itr.next();
					if (item.isVideo())
						return item.getUrl();
				}
			}
		}
		return null;
	}
	
	public ArrayList<Enclosure> getImages() {
		synchronized(csData) {
			ArrayList<Enclosure> ids = new ArrayList<Enclosure>();
			if (enclosures != null)
			{
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
					Enclosure item = itr.next();
					if (item.isImage()) {
						// Each returned image is stamped with the raw Id field, not getId(). The
						// list is new, but it holds the same Enclosure objects.
						item.setItemId(Id);
						ids.add(item);
					}
				}
			}
			return ids;
		}
	}

	public void removeAllImages() {
		synchronized(csData) {
			if (enclosures != null) {
			    // Matches are collected first and removed afterwards. Removing while the iterator
			    // is running would throw ConcurrentModificationException. Images, thumbs and tiny
			    // images are all removed.
			    ArrayList<Enclosure> al = new ArrayList<Enclosure>();
	            for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
	                Enclosure item = itr.next();
	                if (item.isImage()) 
	                    al.add(item);
	                else if (item.isThumb()) 
	                    al.add(item);
	                else if (item.isTinyImage()) 
	                    al.add(item);
	            }
	            if (al.size() > 0) {
	                for (Iterator<Enclosure> itr2 = al.iterator(); itr2.hasNext();)
	                    enclosures.remove(itr2.next());
	            }
			}
		}
	}

	public void addEnclosure(Enclosure encl) {
		synchronized(csData) {
			if (encl != null) {
				if (enclosures == null)
					enclosures = new ArrayList<Enclosure>();
				// Enclosures are unique by URL: a later one with an existing URL is ignored, so
				// the first one wins. A null enclosure is ignored.
				boolean bFound = false;
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
				    Enclosure item = itr.next();
					if (item.getUrl().equals(encl.getUrl())) {
						bFound = true;
						break;
					}
				}
				if (bFound == false)
					enclosures.add(encl);
			}
		}
	}
	
	public Enclosure getArticleImage() {
		synchronized(csData) {
			if (enclosures != null) {
				for (Iterator<Enclosure> itr = enclosures.iterator(); itr.hasNext();) {
				    Enclosure item = itr.next();
					if (item.isImage())
						return item;
				}
			}
		}
		return null;
	}
	
	public int getPropertyInt(String name) {
		return Utils.ParseInteger(getProperty(name));
	}

	public String getProperty(String name) {
		// A missing key, or a null map, gives "", so callers can use string methods without a null
		// check.
		return ((properties != null) && properties.containsKey(name)) ? properties.get(name) : "";
	}

	public void setProperty(String name, String value) {
		// A null name or value is ignored. An existing key is overwritten.
		if ((name != null) && (value != null)) {
            if (properties ==null)
                properties = new HashMap<String, String>();
			properties.put(name, value);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The layout is the property count followed by each key and value, then the enclosure
        // count followed by each enclosure. The Parcel constructor depends on this exact order.
        // HashMap key order does not matter, because pairs are read back as pairs.
        if (properties != null) {
            Set<String> set = properties.keySet();
            Iterator<String> itr = set.iterator();
            dest.writeInt(set.size());
            while (itr.hasNext()) {
                String key = itr.next();
                dest.writeString(key);
                dest.writeString(properties.get(key));
            }
        } else {
            dest.writeInt(0);
        }
        if (enclosures != null) {
            int count = enclosures.size();
            dest.writeInt(count);
            for (int i=0; i<count; i++) {
                enclosures.get(i).writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
	}
}
