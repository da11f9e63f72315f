/*
 * A server request that reports an install referrer through a fixed HTTPS URL carrying the package
 * name, the device's Android ID and the referrer string, each URL-encoded.
 */
package com.handmark.mpp.server;

import android.content.Context;
import android.provider.Settings;

import com.handmark.mpp.GatewayApp;

import java.net.URLEncoder;

public class InstallReferrerAppia extends MppServerBase
{
	private static final String TAG = "InstallReferrerAppia";
	private String referrer = null;

	public InstallReferrerAppia(String referrer)
	{
		this.referrer = referrer;
		// Clears the base class's gzip flag for this request.
		this.mGzipEncoded = false;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	protected String ConstructURL()
	{
		Context context = GatewayApp.getAppContext();
		String android_id = null; 
		// The Android ID is read from secure settings each time the URL is built.
		android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		return "https://ads.appia.com/installAd.jsp?packageName="+URLEncoder.encode(context.getPackageName())+"&androidId="+URLEncoder.encode(android_id)+"&referrer="+URLEncoder.encode(referrer);
	}

}
