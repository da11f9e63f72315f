/*
 * Adds fetch and decode state to EnclosureBase. An HTTP status recorded with setLastError can hide
 * the URL, and getBitmap turns cached image bytes into a Bitmap while counting failed decodes.
 * getBitmap builds its cache key through getUrl, so a 404, 406 or 410 changes the key it looks up.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

public class Enclosure extends EnclosureBase {

	private static final String TAG = "Enclosure";

	private String mImageTitle = null;
	/**
	 * Counts consecutive failed decodes of cached bytes; any successful decode resets it to zero.
	 */
	private int mDecodeAttempts = 0;

	/**
	 * Last HTTP status, where 0 means none or success, since setLastError stores 200 as 0.
	 */
	private int mLastError = 0;


    public Enclosure()
    {
    	super();
	}
    
    public Enclosure(String type, String url, String item_id) {
    	super(type, url, item_id);
    }
    
    public Enclosure(Parcel in) {
    	super(in);
    }
    
    
    public String getUrl() {

    	String url = null;

    	// No URL is returned after these HTTP errors

    	if (mLastError == 404 || mLastError == 406 || mLastError == 410) {
    		url = null;
    	} else {
    		if (mLastError != 0) {
    			Diagnostics.e(TAG, "getUrl() mLastError=" + mLastError);
    		}
        	url = super.getUrl();
    	}

    	return url;
    }



    public void setLastError(final int errorcode) {
    	mLastError = (errorcode == 200) ? 0 : errorcode;
    }





    public int getImageDecodeAttempts() {
    	return mDecodeAttempts;
    }

    public void setImageTitle(final String title) {
    	mImageTitle = title;
    }
    
    public String getImageTitle() {
    	return mImageTitle;
    }
    
	public boolean isHTML() { return getType().equals(Constants.TYPE_HTML); }
	public boolean isFullstory() { return getType().equals(Constants.TYPE_FS); }
	/**
	 * Both thumb spellings are accepted because the constructors and setType rewrite thumb to
	 * thumb-direct, but values read from a Parcel or a stream are stored as given.
	 */
	public boolean isThumb() { return getType().equals(Constants.TYPE_THUMB) || getType().equals(Constants.TYPE_THUMB_DIRECT); }
	public boolean isTinyImage() { return getType().equals(Constants.TYPE_IMAGE_TINY); }
	/**
	 * image/png matches by prefix and image-direct matches exactly; image-tiny matches neither, so
	 * it counts as a tiny image but not as an image.
	 */
	public boolean isImage() { return getType().startsWith(Constants.TYPE_IMAGE) || getType().equals(Constants.TYPE_IMAGE_DIRECT); }
	public boolean isVideo() { return getType().startsWith(Constants.TYPE_VIDEO); }
	public boolean isApplication() { return getType().startsWith(Constants.TYPE_APPLICATION); }
	public boolean isAudio() { return getType().startsWith(Constants.TYPE_AUDIO); }

	@SuppressWarnings("null")
	public Bitmap getBitmap(Rect rcDest) 
	{
		Bitmap bitmap = null;
		try {
        	// cache key: url, plus target size when given
        	StringBuilder sb = new StringBuilder();
        	// When getUrl returns null, StringBuilder appends the text null, giving a key such as
        	// null_100_80 for a 100x80 target; any failure in the try leaves the result null.
        	sb.append(getUrl());
			if (rcDest != null) {
            	sb.append(Constants.UNDERSCORE);
            	sb.append(rcDest.width());
            	sb.append(Constants.UNDERSCORE);
            	sb.append(rcDest.height());
			}
			final byte[] bytes = EnclosureImageCache.getInstance().getImage(sb.toString());
			if (bytes != null) {
				bitmap = Utils.decodePurgeableByteArray(bytes);
				if (bitmap != null) {
					mDecodeAttempts = 0;
				} else {
					mDecodeAttempts ++;
				}
			}
		} catch (OutOfMemoryError e) {
			Diagnostics.w(TAG, e);
			Utils.tryMemoryRecovery();
		} catch (ArrayIndexOutOfBoundsException e) {
			Diagnostics.w(TAG, e);
		} catch (Exception e) {
			Diagnostics.w(TAG, e);
		}
		
		return bitmap;
	}
	
}
