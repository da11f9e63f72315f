/*
 * Builds image download requests, either for the image URL as given or routed through a resize
 * service with width, height and an ssp token. getSSP keeps the token and its fetch time in
 * AppSettings and reuses it for 48 hours. When the token is missing or stale, it fetches a new one
 * with the nested HttpRequest. Both constructors clear mDo_post.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.debug.Diagnostics;

public class ResizeImage extends MppServerBase 
{
	private static final String TAG = "ImageResize";
	/**
	 * Static, so token refreshes are serialized across all instances.
	 */
	private static final Object csLock = new Object();

	public ResizeImage(String imageurl)
	{		
		super(imageurl, null);
		mDo_post = false;
	}
	
	/**
	 * Builds the resize-service URL: the encoded w, h and ssp parameters, then the encoded image
	 * URL last.
	 */
	public ResizeImage(String imageurl, int width, int height)
	{		
		super(null, null); 
		StringBuilder sb = new StringBuilder("http://imgres.resize-service.example/web-utilities/image/resize?");

		addParam(sb, "w", width);
		addParam(sb, "h", height);
		addParam(sb, "ssp", getSSP());

		addParam(sb, "url", imageurl);
		mUrl = sb.toString();
		mDo_post = false;
	}
	
	@Override
	protected String TAG()
	{
		return TAG;
	}		
	
	private String getSSP() 
	{
		String ssp = AppSettings.getSimplePref("img-ssp", null);
		long lastupdated = AppSettings.getSimplePref("lastupdated-img-ssp", 0L);
		long expiration = 24 * 60 * 60 * 1000 * 2; // 48 hours
		long now = System.currentTimeMillis();
		// Worked example: with no stored time, lastupdated is 0, so remaining is 172800000 minus
		// the full current time. That is negative, is forced to 0, and triggers a refresh.
		long remaining = (expiration - (now - lastupdated));
		if (remaining < 1000) remaining = 0;
		
		if (ssp == null || remaining == 0) 
		{
			// Only the fetch-and-store is serialized. The expiry check is not repeated inside the
			// lock, so each thread that passed it still fetches once it enters.
			synchronized (csLock)
			{
				try 
				{
					HttpRequest hashReq = new HttpRequest();
					hashReq.doRequest(null, false, null);
					// When the fetch throws or returns no data, ssp keeps the stored value,
					// possibly null, and that value is what goes into the ssp parameter.
					if (hashReq.data != null)
					{
						ssp = new String(hashReq.data);
						AppSettings.setSimplePref("lastupdated-img-ssp", now);
						AppSettings.setSimplePref("img-ssp", ssp);
					}
				}
				catch (Exception e)
				{
					Diagnostics.e(TAG, e);
				}
			}
		}
		
		return ssp;
	}
	/**
	 * A GET request for the token file at a fixed URL. Its raw response bytes become the ssp
	 * string.
	 */
	class HttpRequest extends MppServerBase
	{
		public HttpRequest() {
			super("http://s3-us-west-1.amazonaws.com/utility-files/resize_hash.txt", null);;
			mDo_post = false;
		}

		@Override
		protected String TAG()
		{
			return "resize_hash";
		}

	}
}
