/*
 * Keeps downloaded image bytes in memory under a key derived from each image URL, with a byte
 * budget that evicts the least recently accessed entries first. addImage and getImage share one
 * map and one list under a lock on the map, and every insert with bytes updates the running total
 * and may start checkCacheSize. getBitmap decodes cached bytes if present and otherwise reads an
 * SD card file named by the same key, decoding it and putting the bytes back into the cache when
 * decoding succeeds.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EnclosureImageCache {
	private static final String TAG = "EnclosureImageCache";
	
	private static EnclosureImageCache _SingleInstance = null;
	/**
	 * 4 MB by default, lowered to 1 MB on constrained devices when getInstance first creates the
	 * instance.
	 */
	private static long MAX_CACHE_SIZE = 1024L * 1024L * 4L;
	
	/**
	 * imageMap and imageArray hold the same ImageItem objects; the map finds them by key and the
	 * list is re-sorted by access time for eviction.
	 */
	private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();
	private ArrayList<ImageItem> imageArray = new ArrayList<ImageItem>();
	/**
	 * Sum of the lengths of all non-null ImageBytes currently held.
	 */
	private long mTotalBytesInCache = 0;
	
	public static EnclosureImageCache getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new EnclosureImageCache();
			if (Configuration.isConstrainedDevice()) {
				MAX_CACHE_SIZE = 1024L * 1024L * 1L;
			}
		}
		
		return _SingleInstance;
	}
	
	public void addImage(String url, byte[] bytes) {
		addImage(url, bytes, false);
	}

	/**
	 * With overwrite false, an existing entry that still has bytes wins and the call does nothing;
	 * an entry whose bytes were evicted (null) is always replaced. Replacing removes the old item
	 * from both collections and subtracts its length so the total stays accurate.
	 */
	public void addImage(String url, byte[] bytes, boolean overwrite) {
		synchronized (imageMap) {
			String key = getKey(url);
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				if ((item.ImageBytes != null) && (!overwrite)) {
					return;
				}
				imageMap.remove(key);
				imageArray.remove(item);
				if (item.ImageBytes != null) {
					mTotalBytesInCache -= item.ImageBytes.length;
				}
			}
			ImageItem item = new ImageItem(bytes);
			imageMap.put(key, item);
			imageArray.add(item);
			item.key = key;
			item.accessed = System.currentTimeMillis();
			// A null array is stored as a placeholder entry that neither adds to the total nor
			// triggers eviction.
			if (bytes != null) {
				mTotalBytesInCache += bytes.length;
				checkCacheSize(1);
			}
		}
	}

	public byte[] getImage(String url) {
		if ((url == null) || (url.length() <= 0)) {
			return null;
		}
		synchronized (imageMap) {
			String key = getKey(url);
			// A hit refreshes accessed, moving the entry later in eviction order; a hit on an
			// evicted entry returns null.
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				item.accessed = System.currentTimeMillis();
				return item.ImageBytes;
			}
		}
		return null;
	}
	
	public Bitmap getBitmap(String url) {
		if ((url == null) || (url.length() <= 0)) {
			return null;
		}

		Bitmap bitmap = null;
		// Try from cache first
		byte[] data = getImage(url);
		if ( data != null ) {
			bitmap = Utils.decodePurgeableByteArray(data);
		} else {
			// Try from SD card next
			if(Configuration.getSDCardStatus()){
				// The file name is the cache key itself, so it must match what getKey produces.
				String imagefile = Configuration.getSDCardRoot() + Configuration.sdlocation() + getKey(url);
				File file = new File(imagefile);
				if(file.exists()){
					data = new byte[(int) file.length()];
					try {
						DataInputStream inputStream = 
							new DataInputStream(new FileInputStream(file));
						if(inputStream != null){
							try {
								inputStream.read(data);
							} finally {
								inputStream.close();
							}
							inputStream = null;
						}
					}catch (Throwable e) {
						Diagnostics.w(TAG, e);
					}
					bitmap = Utils.decodePurgeableByteArray(data);
					// put it back in the cache
					if (bitmap != null) {
						// overwrite is true so a placeholder or evicted entry for this key is
						// replaced by the bytes just read.
						addImage(url, data, true);
					}
				}

			}

		}
		return bitmap;
	}
	
	/**
	 * Same lookup as getBitmap(url) except the SD card file sits in a subdirectory named by
	 * channel.
	 */
	public Bitmap getBitmap(String url, String channel) {
		Bitmap bitmap = null;
		// Try from cache first
		byte[] data = getImage(url);
		if ( data != null ) {
			bitmap = Utils.decodePurgeableByteArray(data);
		} else {
			// Try to load it from sdcard
			if(Configuration.getSDCardStatus()){
				String imagefile = Configuration.getSDCardRoot() 
						+ Configuration.sdlocation() + channel + "/"
						+ getKey(url);
				File file = new File(imagefile);
				if(file.exists()){
					data = new byte[(int) file.length()];
					try {
					DataInputStream inputStream = 
						new DataInputStream(new FileInputStream(file));
					if(inputStream != null){
						try {
							inputStream.read(data);
						} finally {
							inputStream.close();
						}
						inputStream = null;
						}
					}catch (Throwable e){
						Diagnostics.w(TAG, e);
					}
					bitmap = Utils.decodePurgeableByteArray(data);
					// put it back in the cache
					if (bitmap != null) {
						addImage(url, data, true);
					}
				}
			}
			
		}
		return bitmap;
	}

	private String getKey(String url) {
		int len = url.length();
		int nchars = 16;
		if ( nchars > len ) {
			nchars = len;
		}
		int step = len - nchars;
		int pos = url.lastIndexOf("/") + 1;
		if ( pos < step ) {
			pos = step;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(url.hashCode()).append("_");
		sb.append(len).append("_");
		sb.append(url.substring(pos).replace("?", "Q"));
		String key = sb.toString().replace(".png", "");
		key = key.replace(".jpg", "");
		key = key.replace(".jpeg", "");
		return key;
	}
	
	/**
	 * Runs when the total exceeds the maximum, or on any forced retry pass. Sorts oldest access
	 * first and nulls bytes until the total is at most half the maximum (2 MB for a 4 MB limit).
	 * Entries stay in the map and list with null bytes. It retries up to pass 4, then logs an
	 * error, and returns true whenever it ran.
	 */
	private boolean checkCacheSize(int nPass) {
		if ((mTotalBytesInCache > MAX_CACHE_SIZE) || (nPass > 1)) {
			Collections.sort(imageArray, new SortChron());
			int index = 0;
			
			int reduceto = (int) (MAX_CACHE_SIZE / 2);
			// Reduce number of loaded items to half the max
			while (mTotalBytesInCache > reduceto && index < imageArray.size()) {
				ImageItem item = imageArray.get(index);
				if (item.ImageBytes != null) {
					mTotalBytesInCache -= item.ImageBytes.length;
					item.ImageBytes = null;
				}
				++index;
			}
			if ( mTotalBytesInCache >reduceto) {
				if ( nPass < 4 ) {
					Diagnostics.w(TAG, "reduction insufficient, pass=" + nPass);
					checkCacheSize(nPass+1);
				} else {
					Diagnostics.e(TAG, "checkCacheSize failed to reduce cache");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Orders by ascending accessed time, so the least recently used item comes first.
	 */
	class SortChron implements Comparator<ImageItem>{
		public int compare(ImageItem b1, ImageItem b2){
			if(b1.accessed>b2.accessed)
				return 1;
			else if(b1.accessed<b2.accessed)
				return -1;
			else
				return 0;
		}
	}

	/**
	 * key and accessed are set by addImage after construction; toString shows the key and byte
	 * count, with 0 once evicted.
	 */
	class ImageItem {
		public byte[] ImageBytes = null;
		public ImageItem(byte[] ImageBytes) {
			this.ImageBytes = ImageBytes;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append(" ");
			if ( ImageBytes != null ) {
				sb.append(ImageBytes.length);
			} else {
				sb.append("0");
			}
			return sb.toString();
		}
		
		public String key = "";
		public long accessed = 0;
	}
	
	
}
