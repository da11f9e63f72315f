/*
 * A base for RSS requests. It targets the rss servlet, disallows zero-byte responses and sets the
 * retry count to 3. To the base POST it adds the auth token when present, the link flag, a hash of
 * the password and the timezone offset.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.util.Utils;

abstract public class MppRSSBase extends MppServerBase
{
	public MppRSSBase(ISupportProgress iProgress) {
		super(iProgress);
		SERVLET = "rss?";
		mZeroBytesAllowed = false;
		mRetryCount = 3;
	}

	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		String auth_t = AppSettings.getInstance().getAuthToken();
		if(auth_t.length()>0){		
			addParam(strBuilder, AUTH_T, auth_t);
		}		
		addParam(strBuilder, LINK, 1);
		addParam(strBuilder, EPW, Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		// The tz value comes from Utils.getTimezoneOffset each time the POST is built.
		addParam(strBuilder, "tz", Utils.getTimezoneOffset());
		return strBuilder.toString();
	}

}
