/*
 * Runs one background fetch of OMS events. It builds the request URL from stored preferences,
 * downloads the XML and checks that it parses. It then stores the XML where OmsEvent reads it and
 * stamps the check time. The listener hears of the start and of the end on the UI thread, whether
 * or not the fetch worked.
 */
package com.cysario.oms;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.handmark.mpp.server.HttpRequest;

/**
 * Fetches the OMS events for this app (name, pro flag, distribution) from the OMS server of the
 * chosen environment (1 test, 2 production), keeps them on the device and stamps the check.
 */
public class OmsRequestTask extends AsyncTask<Void, Void, Boolean> {
	static final String TEST_SERVER = "https://oms-test.example/oms/events";
	static final String PRODUCTION_SERVER = "https://oms.example/oms/events";

	public interface RequestTaskListener {
		void onRequestStarted();

		void onRequestFinished();
	}

	private final Context mContext;
	private RequestTaskListener mListener;

	public OmsRequestTask(Activity activity) {
		// Keeps the application context, so the task does not hold on to the activity while it
		// runs.
		mContext = activity.getApplicationContext();
	}

	public void setRequestTaskListener(RequestTaskListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null)
			mListener.onRequestStarted();
	}

	String requestUrl() {
		// Only environment 1 picks the test server; the default 2, or any other value, picks
		// production.
		String server = Prefs.getPref(mContext, "pref_oms_server_environment", 2) == 1 ? TEST_SERVER : PRODUCTION_SERVER;
		String distribution = Prefs.getPref(mContext, "pref_oms_distribution_string", null);
		// A stored distribution string wins; otherwise the numeric distribution, default 0, is
		// sent as text. For example, app "news" with pro and the string both unset gives
		// ?app=news&pro=1&dist=0.
		if (distribution == null)
			distribution = String.valueOf(Prefs.getPref(mContext, "pref_oms_distribution", 0));
		return Uri.parse(server).buildUpon()
				.appendQueryParameter("app", Prefs.getPref(mContext, "pref_oms_app_name", ""))
				.appendQueryParameter("pro", Prefs.getPref(mContext, "pref_oms_is_pro", true) ? "1" : "0")
				.appendQueryParameter("dist", distribution)
				.build().toString();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HttpRequest request = new HttpRequest();
			request.disableGzipEncoding();
			// A non-positive result counts as failure and leaves the stored events as they were.
			if (request.doRequest(requestUrl(), false, null) <= 0)
				return false;
			String xml = new String(request.data, "UTF-8");
			// This parse only validates: XML that fails to parse throws before anything is stored,
			// so the earlier events are kept.
			OmsEvent.parse(xml);
			Prefs.setPref(mContext, OmsEvent.PREF_EVENTS, xml);
			// The check time is stamped only after a successful fetch.
			Prefs.setPref(mContext, "pref_oms_update_last_check", System.currentTimeMillis());
			return true;
		} catch (Exception e) {
			Utils.writeLog("OMS request failed: " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Utils.writeLog("OMS request finished, success: " + result);
		if (mListener != null)
			mListener.onRequestFinished();
	}
}
