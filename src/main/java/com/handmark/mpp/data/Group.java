/*
 * Models a group node built from XML attributes or from a binary stream. It holds an id, an
 * optional path and title, a comma-separated element list kept in step with an `ArrayList`, a
 * bracketed attribute string decoded into `Attributes` flags, a string property map and a list of
 * enclosures. XML input flows in through the constructor, which copies non-empty attributes into
 * properties. `handleBehaviorAttributes` does the same and also gathers every attribute valued "1"
 * into a bracket string for `setAttributes`. `setAttributes` maps each entry through
 * `attributeFromKey` and sends entries prefixed "clr" to `parseColor`. `Serialize` writes id,
 * path, title, content, attribute string, enclosures and properties in a fixed order that
 * `Deserialize` reads back, reading the path only when version is 240 or more.
 */
package com.handmark.mpp.data;

import android.graphics.Color;

import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Group {

	private static final String TAG = "Group";

	public static final String events_top = "events_top";
	public static final String twitter = "twitter";
	public static final String facebook = "facebook";

	/**
	 * `getPath` compares against this id so the root group alone may have no path without a
	 * warning.
	 */
	public static final String rootGroupID = "G000";
	public static final String savedChannelId = "FSAVED";
	public static final String savedBookmarkId = "GSAVED";
	public static final String searchBookmarkId = "GSEARCH";
	public static final String searchChannelId = "100";

	public static final String profile = "profile";
	public static final String custom = "custom";
	public static final String youtube = "youtube";
	public static final String search = "search";
	public static final String required = "required";
	public static final String optional = "optional";
	public static final String fs_direct = "fs_direct";

	public static final String mylineup = "mylineup";
	public static final String mycreations = "mycreations";
	public static final String mystuff = "mystuff";
	public static final String services = "services";

	public static final String sports = "sports";
	public static final String life = "life";
	public static final String humor = "humor";
	public static final String oncampus = "oncampus";
	public static final String entertainment = "entertainment";
	public static final String news = "news";
	public static final String local = "local";
	public static final String misc = "misc";

	public static final String recent = "recent";
	public static final String flickr = "flickr";
	public static final String dflt = "default";

	public static final String open_externalbrowser = "open_externalbrowser";
	public static final String open_web = "open_web";
	
	public static final String video = "video";
	public static final String photo = "photo";
	public static final String saved = "saved";
	public static final String alert = "alert";
	public static final String upgrade = "upgrade";

	public static final String social = "social";
	public static final String social_fb = "social_fb";
	
	/**
	 * Prefix of a color entry in the attribute string; `setAttributes` strips exactly these three
	 * characters with `substring(3)` before calling `parseColor`.
	 */
	public static final String color = "clr";
	public static final String featured = "featured";
	
	public static final String billboard = "billboard";
	public static final String use_thumb = "usethumb";
	public static final String createChannelId = "CREATE";
	
	public static final String combined = "combined";
	
	public static final String tw_trends = "tw_trends";
	public static final String tw_woeid = "tw_woeid_";
	public static final String tw_cat_slug = "tw_cat_slug_";
	
	public static final String trending = "trending";

	/**
	 * Decoded flags for a group. `Color` is added only by `parseColor`, and `GoogleReadList`,
	 * `TrendWoeId` and `Color` have no key in `attrMap`, so `setAttributes` and `Deserialize`
	 * never add those two directly.
	 */
	public static enum Attributes {MyLineup,MyCreations,Local,OnCampus,Sports,News,Entertainment,Humor,Life,
		Misc,Recent,Social,SocialFacebook,EventsTop,Profile,Facebook,Twitter,Flickr,Services, Photo,Saved, Video,Alert,
		Color, YouTube,Search,FullStoryDirect,GoogleReadList,OpenWebView,OpenExternalBrowser,Default,Custom,
		Featured,Billboard, UseThumb, Combined, Trends, TrendWoeId,Trending,Hidden};

	/**
	 * Starts as "" rather than null; it becomes null only when the XML constructor finds no "id"
	 * attribute or `setId(null)` is called, which makes `getId` fall back to the "id" property.
	 */
	protected String mId = "";
	protected String mTitle = null;
	protected String mAttrs = null;
	protected String mPath = null;
	/**
	 * Mirrors `elements` as a comma-joined string; `Serialize` writes this string and
	 * `Deserialize` rebuilds the list from it through `setElements`.
	 */
	private String mContent = null;
	protected ArrayList<Attributes> attributes = null;
	protected ArrayList<String> elements = null;
	protected HashMap<String, String> properties = null;
	protected ArrayList<Enclosure> enclosures = null;

	public Group() {

	}

	/**
	 * Every attribute with a non-empty value is stored as a property under its local name,
	 * including "id" itself, so `getProperty("id")` matches `mId` when the attribute exists.
	 */
	public Group(org.xml.sax.Attributes atts) {

		if (atts != null) {

			mId = atts.getValue("id");
			int count = atts.getLength();
			String value;
			for (int i = 0; i < count; i++) {
				value = atts.getValue(i);
				if (value != null && value.length() > 0) {
					setProperty(atts.getLocalName(i), value);
				}
			}
		}
	}

	public String getId() {
		// Lazy fallback: `getProperty` returns "" for a missing key, so a group without an id
		// yields "" here.
		if (mId == null)
			mId = getProperty("id");
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getPath() {
		if (mPath != null) {
			return mPath;
		} else {
			if (!getId().equals(rootGroupID)) {
				Diagnostics.w(TAG, "empty path:" + getId());
			}
			return "";
		}
	}

	public void setPath(String path) {
		// Null or empty input is ignored, so once set the path cannot be cleared through this
		// setter; `Deserialize` relies on this to keep the path unset when an empty string was
		// written.
		if (path != null && path.length() > 0) {
			mPath = path;
		}
	}

	public String getTitle() {
		return mTitle != null ? mTitle : "";
	}

	public void setTitle(String title) {
		if (title != null && title.length() > 0) {
			mTitle = title;
		}
	}

	public String getContent() {
		return mContent != null ? mContent : "";
	}

	public void setContent(String content) {
		if (content != null && content.length() > 0) {
			mContent = content;
		}
	}

	/**
	 * Replaces the list rather than appending. Empty pieces are dropped from the list but kept in
	 * `mContent`, so "a,,b" gives elements [a, b] while `mContent` stays "a,,b". Empty or null
	 * input nulls both fields.
	 */
	protected void setElements(String content) {
		if (content != null && content.length() > 0) {
			mContent = content;
			String[] ele;
			if (elements != null) {
				elements.clear();
			} else {
				elements = new ArrayList<String>();
			}

			ele = content.split(",");
			for (String element : ele) {
				if (element.length() > 0)
					elements.add(element);
			}
		} else {
			mContent = null;
			elements = null;
		}
	}

	public void clearElements() {

		// Passing "" takes the else branch of `setElements`, leaving `elements` and `mContent`
		// both null.
		setElements("");
	}

	public void addElement(String elementId) {

		if (elements == null) {
			elements = new ArrayList<String>();
		}
		// Duplicates are ignored, so the list and the comma string never gain the same id twice
		// through this method.
		if (!elements.contains(elementId)) {
			elements.add(elementId);
			if (mContent != null && mContent.length() > 0) {
				mContent += ",";
				mContent += elementId;
			} else {
				mContent = elementId;
			}
		}
	}

	/**
	 * Rebuilds `mContent` from the remaining list instead of editing the string; removing "b" from
	 * [a, b, c] gives "a,c".
	 */
	public void removeElement(String elementId) {
		if (elements != null && elements.contains(elementId)) {
			elements.remove(elementId);
			mContent = "";
			String element;
			int count = elements.size();
			for (int i = 0; i < count; i++) {
				element = elements.get(i);
				if (mContent.length() > 0)
					mContent += ",";
				mContent += element;
			}
		}
	}

	public String getFirstElement() {

		return elements != null && elements.size() > 0 ? elements.get(0) : "";
	}

	/**
	 * The enclosure takes this group's current `mId` as its item id and the MIME prefix "image/";
	 * returns false and adds nothing for a null or empty url.
	 */
	public boolean addImageEnclosure(String url) {

		boolean added = false;

		if (url != null && url.length() > 0) {

			Diagnostics.d(TAG, "addImageEnclosure id=" + mId + "  url=" + url);
			addEnclosure(new Enclosure("image/", url, mId));
			added = true;
		}

		return added;
	}

	public void addEnclosure(Enclosure enclosure) {
		if (enclosure != null) {

			if (enclosures == null)
				enclosures = new ArrayList<Enclosure>();

			enclosures.add(enclosure);
		}
	}

	/**
	 * Returns the first enclosure whose `isImage()` is true, or null when there is no list or no
	 * match.
	 */
	public Enclosure getImageEnclosure() {

		if (enclosures != null) {
			Enclosure enclosure;
			for (int i = 0; i < enclosures.size(); i++) {
				enclosure = enclosures.get(i);
				if (enclosure.isImage()) {
					return enclosure;
				}
			}
		}

		return null;
	}

	/**
	 * Any index outside the list, or a missing list, gives null instead of throwing.
	 */
	public Enclosure getEnclouserAt(int idx) {
		return enclosures != null && idx >= 0 && idx < enclosures.size() ? enclosures.get(idx) : null;
	}

	public String getAttributes() {
		return mAttrs != null ? mAttrs : "";
	}

	/**
	 * Drops the first and last characters of `mAttrs` as brackets and matches whole entries, so
	 * "[photo,video]" contains "video" but not "vid". Spaces were already removed by
	 * `setAttributes`.
	 */
	public boolean containsAttribute(String attr) {

		if (mAttrs != null && mAttrs.length() > 0) {

			ArrayList<String> attrs = new ArrayList<String>();

			String[] arr = mAttrs.substring(1, mAttrs.length() - 1).split(",");

			for (String att : arr)
				attrs.add(att);

			return attrs.contains(attr);
		}

		return false;
	}

	/**
	 * Built once on the first `attributeFromKey` call and reused for every later lookup.
	 */
	private static HashMap<String, Attributes> attrMap = null;

	public static Attributes attributeFromKey(String key) {

		if (attrMap == null) {

			attrMap = new HashMap<String, Attributes>();

			attrMap.put("hidden", Attributes.Hidden);
			attrMap.put("open_web", Attributes.OpenWebView);
			attrMap.put("open_externalbrowser", Attributes.OpenExternalBrowser);
			attrMap.put("social", Attributes.Social);
			attrMap.put("social_fb", Attributes.SocialFacebook);
			attrMap.put("alert", Attributes.Alert);
			attrMap.put("billboard", Attributes.Billboard);
			attrMap.put("photo", Attributes.Photo);
			attrMap.put("saved", Attributes.Saved);
			attrMap.put("video", Attributes.Video);
			attrMap.put("twitter", Attributes.Twitter);
			attrMap.put("facebook", Attributes.Facebook);
			attrMap.put("flickr", Attributes.Flickr);
			attrMap.put("profile", Attributes.Profile);
			attrMap.put("default", Attributes.Default);
			attrMap.put("custom", Attributes.Custom);
			attrMap.put("youtube", Attributes.YouTube);
			attrMap.put("featured", Attributes.Featured);
			attrMap.put("search", Attributes.Search);
			attrMap.put("fs_direct", Attributes.FullStoryDirect);
			attrMap.put("mylineup", Attributes.MyLineup);
			attrMap.put("mycreations", Attributes.MyCreations);
			attrMap.put("services", Attributes.Services);
			attrMap.put("sports", Attributes.Sports);
			attrMap.put("life", Attributes.Life);
			attrMap.put("humor", Attributes.Humor);
			attrMap.put("oncampus", Attributes.OnCampus);
			attrMap.put("entertainment", Attributes.Entertainment);
			attrMap.put("news", Attributes.News);
			attrMap.put("local", Attributes.Local);
			attrMap.put("misc", Attributes.Misc);
			attrMap.put("recent", Attributes.Recent);
			attrMap.put("usethumb", Attributes.UseThumb);
			attrMap.put("combined", Attributes.Combined);
			attrMap.put("tw_trends", Attributes.Trends);
			attrMap.put("trending", Attributes.Trending);
			attrMap.put("events_top", Attributes.EventsTop);
		}

		// Unknown keys, including "clr…" color entries, give null, which `setAttributes` uses to
		// try the color branch.
		return attrMap.containsKey(key) ? attrMap.get(key) : null;
	}

	public void setAttributes(String attr) {

		String ele;
		Attributes a;

		if (attr != null && attr.length() > 0) {

			// Spaces are removed before splitting, so "[ photo , video ]" is stored and parsed as
			// "[photo,video]".
			mAttrs = attr.replace(" ", "");

			// Assumes the string is wrapped in one delimiter at each end, as
			// `handleBehaviorAttributes` and `Serialize` produce.
			String[] arr = mAttrs.substring(1, mAttrs.length() - 1).split(",");
			for (String e : arr) {

				ele = e;
				a = attributeFromKey(ele);
				if (a != null) {
					if (attributes == null) {
						attributes = new ArrayList<Attributes>();
					}
					// Flags are appended to any existing list rather than replacing it, so
					// repeated calls accumulate entries; the `contains` checks are unaffected by
					// repeats.
					attributes.add(a);

				} else if (ele.startsWith(color)) {

					// "clrF08" passes "F08" to `parseColor`; entries that are neither known keys
					// nor color entries are skipped.
					parseColor(ele.substring(3));
				}
			}
		} else {
			// An empty or null string clears both the raw string and the decoded flags.
			mAttrs = null;
			attributes = null;
		}

	}

	/**
	 * For `photo="1" video="0"`, both pairs become properties, but only "photo" enters the bracket
	 * string, giving "[photo]".
	 */
	public void handleBehaviorAttributes(org.xml.sax.Attributes atts) {

		if (atts != null) {
			StringBuilder localAttributes = new StringBuilder();

			int count = atts.getLength();
			String value;
			for (int i = 0; i < count; i++) {
				value = atts.getValue(i);
				if (value != null && value.length() > 0) {
					String key = atts.getLocalName(i);
					if (value.equals("1")) {
						if (localAttributes.length() == 0) {
							localAttributes.append("[");
						} else {
							localAttributes.append(",");
						}
						localAttributes.append(key);
					}
					setProperty(key, value);
				}
			}

			// `setAttributes` runs only if some value was "1", so with no such value the previous
			// attribute string and flags stay as they were.
			if (localAttributes.length() > 0) {
				localAttributes.append("]");
				setAttributes(localAttributes.toString());
			}
		}
	}

	/**
	 * Missing keys give "" rather than null.
	 */
	public String getProperty(String key) {
		return properties != null && properties.containsKey(key) ? properties.get(key)
				: "";
	}

	/**
	 * A null value deletes the key, so the map never stores null values; `Serialize` depends on
	 * that when it writes each value.
	 */
	public void setProperty(String key, String value) {
		if (value != null) {
			if (properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.put(key, value);
		} else if (properties != null) {
			properties.remove(key);
		}
	}

	public void parseColor(String rgb) {

		int r = 0, g = 0, b = 0;

		// The short form doubles each digit. "F08" gives r=0xFF=255, g=0x00=0 and b=0x88=136. Both
		// forms add Attributes.Color, so hasColor() is true for three- and six-digit colors. A
		// non-hex character throws NumberFormatException.
		if (rgb.length() == 3) // "CCC"
		{
			if (attributes == null)
				attributes = new ArrayList<Attributes>();

			attributes.add(Attributes.Color);

			r = Integer.parseInt("" + rgb.charAt(0) + rgb.charAt(0), 16);
			g = Integer.parseInt("" + rgb.charAt(1) + rgb.charAt(1), 16);
			b = Integer.parseInt("" + rgb.charAt(2) + rgb.charAt(2), 16);

		} else if (rgb.length() == 6) // "CCCCCC"
		{
			if (attributes == null)
				attributes = new ArrayList<Attributes>();

			attributes.add(Attributes.Color);

			r = Integer.parseInt(rgb.substring(0, 2), 16);
			g = Integer.parseInt(rgb.substring(2, 4), 16);
			b = Integer.parseInt(rgb.substring(4, 6), 16);
		}

		// Lengths other than three or six leave r, g and b at 0, so black is passed without adding
		// the `Color` flag.
		setColor(Color.rgb(r, g, b));
	}

	public void setColor(int color) {
	}

	public boolean hasColor() {
		return attributes == null ? false : attributes.contains(Attributes.Color);
	}

	/**
	 * Reads the raw property map and is true only for the exact value "1", unlike the overload
	 * below, which checks decoded flags.
	 */
	public boolean hasAttribute(String attr) {
		
		return properties != null && properties.containsKey(attr) ? (properties.get(attr).equals("1") ? true : false) : false;
	}
	
	public boolean hasAttribute(Attributes attr) {
		
		return attributes == null ? false : attributes.contains(attr);
	}

	/**
	 * Each of these predicates reports whether the flag was decoded into `attributes` and is false
	 * while the list is null.
	 */
	public boolean isFullStoryDirect() {
		return attributes == null ? false : attributes.contains(Attributes.FullStoryDirect);
	}

	public boolean isFeatured() {
		return attributes == null ? false : attributes.contains(Attributes.Featured);
	}

	public boolean isHidden() {
		return attributes == null ? false : attributes.contains(Attributes.Hidden);
	}

	public boolean isRecent() {
		return attributes == null ? false : attributes.contains(Attributes.Recent);
	}

	public boolean isYouTube() {
		return attributes == null ? false : attributes.contains(Attributes.YouTube);
	}

	public boolean isAlert() {
		return attributes == null ? false : attributes.contains(Attributes.Alert);
	}

	public boolean isCustom() {
		return attributes == null ? false : attributes.contains(Attributes.Custom);
	}

	public boolean isDefault() {
		return attributes == null ? false : attributes.contains(Attributes.Default);
	}

	public boolean isTwitter() {
		return attributes == null ? false : attributes.contains(Attributes.Twitter);
	}

	public boolean isFacebook() {
		return attributes == null ? false : attributes.contains(Attributes.Facebook);
	}

	public boolean isSaved() {
		return attributes == null ? false : attributes.contains(Attributes.Saved);
	}

	public boolean isSearch() {
		return attributes == null ? false : attributes.contains(Attributes.Search);
	}

	public boolean isVideo() {
		return attributes == null ? false : attributes.contains(Attributes.Video);
	}

	public boolean isPhoto() {
		return attributes == null ? false : attributes.contains(Attributes.Photo);
	}

	/**
	 * Reads fields in the order `Serialize` writes them. Streams with version below 240 carry no
	 * path string, so the path read is skipped for them.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {

		mId = reader.readUTF();

		if (version >= 240) {

			setPath(reader.readUTF());
		}

		setTitle(reader.readUTF());

		// Rebuilds `elements` from the stored comma string; an empty string leaves both the list
		// and `mContent` null.
		setElements(reader.readUTF());

		// Re-decodes flags and color from the saved bracket string, appending to whatever
		// `attributes` already holds.
		setAttributes(reader.readUTF());

		int count = reader.readInt();
		// The list is replaced only when the count is positive; a zero count keeps any enclosures
		// already present.
		if (count > 0) {

			enclosures = new ArrayList<Enclosure>();

			Enclosure item;

			for (int i = 0; i < count; i++) {

				item = new Enclosure();
				// The item id is assigned before reading so each enclosure belongs to this group's
				// id.
				item.setItemId(mId);

				item.Deserialize(reader, version);

				if (item != null) {
					enclosures.add(item);
				}
			}
		}

		count = reader.readInt();
		if (count > 0) {
			String key, value;
			Attributes a;
			for (int i = 0; i < count; i++) {

				key = reader.readUTF();
				value = reader.readUTF();

				a = attributeFromKey(key);
				// A known key whose value is "1" adds its flag here too, so a flag present in both
				// the attribute string and the properties is listed twice.
				if (a != null && value.equals("1")) {
					if (attributes == null) {
						attributes = new ArrayList<Attributes>();
					}
					attributes.add(a);

				}
				setProperty(key, value);
			}
		}

		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException {

		// Uses `getId()` so an id held only in properties is still written; the other null fields
		// are written as "", which the `Deserialize` setters treat as unset.
		writer.writeUTF(getId());

		// The path is written unconditionally, so readers of this output must pass a version of at
		// least 240 to stay aligned.
		if (mPath != null) {
			writer.writeUTF(mPath);
		} else {
			writer.writeUTF("");
		}

		if (mTitle != null) {
			writer.writeUTF(mTitle);
		} else {
			writer.writeUTF("");
		}

		if (mContent != null) {
			writer.writeUTF(mContent);
		} else {
			writer.writeUTF("");
		}

		if (mAttrs != null) {
			writer.writeUTF(mAttrs);
		} else {
			writer.writeUTF("");
		}

		if (enclosures != null) {

			int count = enclosures.size();
			writer.writeInt(count);
			for (int i = 0; i < count; i++) {
				enclosures.get(i).Serialize(writer);
			}

		} else {
			// Writes a zero count so the reader's enclosure section stays aligned even when there
			// are none.
			writer.writeInt(0);
		}

		if (properties != null) {

			// `HashMap` key order is unspecified, so pair order in the stream may vary;
			// `Deserialize` puts each pair into a map, so the order does not matter.
			Set<String> set = properties.keySet();
			Iterator<String> itr = set.iterator();
			String key;

			writer.writeInt(set.size());

			while (itr.hasNext()) {
				key = itr.next();
				writer.writeUTF(key);
				writer.writeUTF(properties.get(key));
			}
		} else {
			writer.writeInt(0);
		}

		return true;
	}
}
