/*
 * Decides when to show a server-delivered message dialog and when to fetch new events, keeping its
 * timing state in preferences. The constructor records the first-launch time. resume() first calls
 * showMessageIfAvailable() and then refreshOmsEvents(), which starts an OmsRequestTask whose start
 * and finish callbacks toggle the running flag held here. Showing a message stores the view time
 * and a per-event viewed flag.
 */
package com.cysario.oms;

import android.app.Activity;
import android.view.View;

public class OmsController implements OmsRequestTask.RequestTaskListener {

	/**
	 * Optional: button clicks are forwarded only when it is non-null, and web messages never reach
	 * it.
	 */
	private IOmsListener mListener = null;
	private Activity mActivity = null;

	/**
	 * Default delays compared by Utils.olderThan against stored timestamps.
	 * setEnableTestingTimes(false) restores these same values, and the setters below change them
	 * for this instance only, without persisting them.
	 */
	private long mRefreshMessagesDelay = 86280000L;
	private long mShowMessageDelay = 86280000L;
	private long mInitialLaunchDelay = 603960000L;
	/**
	 * Set and cleared only by the task's onRequestStarted/onRequestFinished callbacks, not by
	 * refreshOmsEvents() itself.
	 */
	private boolean mRequestTaskRunning = false;

	public OmsController(Activity activity) {
		mActivity = activity;
		// Runs on every construction but writes only when no timestamp is stored, so the
		// initial-launch delay counts from the first construction that found none.
		checkInitialLaunch();
	}

	public void setListener(IOmsListener listener) {
		mListener = listener;
	}

	public void start() {
		Analytics.onStart(mActivity);
	}

	public void stop() {
		Analytics.onStop(mActivity);
	}

	/**
	 * The message is chosen from events already stored before this call starts its refresh.
	 */
	public boolean resume() {
		// show a message if available
		boolean showedMessage = showMessageIfAvailable();

		// refresh the messages
		refreshOmsEvents();
		
		return showedMessage;
	}
	
	private void checkInitialLaunch() {
		// make sure initial launch time was set
		long initialLaunchTimestamp = Prefs.getPref(mActivity, "pref_oms_initial_launch", 0L);
		if (initialLaunchTimestamp == 0) {
			// set it to current time
			Prefs.setPref(mActivity, "pref_oms_initial_launch", System.currentTimeMillis());
		}
	}

	public boolean showMessageIfAvailable() {

		boolean showedMessage = false;
		// see if there is an event available
		OmsEvent event = OmsEvent.getNextActiveOmsEvent(mActivity);
		if (event != null) {
			// Override events skip both delay checks but still update the last-view timestamp
			// below, which then holds back the next non-override message.
			if (event.isMessageOverride()) {
				// show new event regardless of delay
				showedMessage = true;
			} else {
				long initialLaunchTimestamp = Prefs.getPref(mActivity, "pref_oms_initial_launch", 0L);

				// make sure enough time passed since the initial launch and since the last message view
				long lastMessageViewTimestamp = Prefs.getPref(mActivity, "pref_oms_last_view", 0L);

				// Both checks must pass, the initial-launch one against mInitialLaunchDelay and
				// the last-view one against mShowMessageDelay; either failing alone only logs.
				if (Utils.olderThan(initialLaunchTimestamp, mInitialLaunchDelay) && Utils.olderThan(lastMessageViewTimestamp, mShowMessageDelay)) {
					showedMessage = true;
				} else {
					Utils.writeLog("Not showing OMS message, not enough time passed");
				}
			}

			if (showedMessage) {
				showOmsMessage(event);
				// store last view timestamp and event viewed
				Prefs.setPref(mActivity, "pref_oms_last_view", System.currentTimeMillis());
				// Keyed by event id, e.g. id 42 writes pref_viewed_42.
				Prefs.setPref(mActivity, "pref_viewed_" + event.getId(), true);
			}
		}

		return showedMessage;
	}

	private void refreshOmsEvents() {
		// get last refresh timestamp
		long lastRefreshTimestamp = Prefs.getPref(mActivity, "pref_oms_update_last_check", 0L);

		// check against the minimum interval
		if (Utils.olderThan(lastRefreshTimestamp, mRefreshMessagesDelay)) {
			// only start it if it is not already running
			if (!mRequestTaskRunning) {
				Utils.writeLog("Starting OMS request task to retrieve new events");
				// A new task for each refresh; registering this controller before execute() is
				// what keeps mRequestTaskRunning updated.
				OmsRequestTask requestTask = new OmsRequestTask(mActivity);
				requestTask.setRequestTaskListener(this);
				requestTask.execute();
			} else {
				Utils.writeLog("Not starting OMS request task to retrieve new events, task currently running");
			}
		} else {
			Utils.writeLog("Not starting OMS request task to retrieve new events, not enough time passed");
		}
	}

	private void showOmsMessage(OmsEvent event) {
		Analytics.logEvent(mActivity, "MessageDisplayed", event.getId(), event.getMessageId());

		// Types are matched exactly and case-sensitively. An unknown or null type still logs the
		// analytics event above and counts as shown in showMessageIfAvailable(), but no dialog
		// appears.
		if ("blutrumpet".equals(event.getMessageType())) {
			Utils.writeLog("Showing OMS blu trumpet type message, id: " + event.getId());
			showBluTrumpetMessage(event);
			
		} else if ("gopro".equals(event.getMessageType())) {
			Utils.writeLog("Showing OMS go pro type message, id: " + event.getId());
			showGoProMessage(event);
			
		} else if ("web".equals(event.getMessageType())) {
			Utils.writeLog("Showing OMS web type message, id: " + event.getId());
			showWebMessage(event);
		}
	}

	private void showBluTrumpetMessage(OmsEvent event) {
		final OmsMessageDialog dialog = new OmsMessageDialog(mActivity, event.getMessageUrl());
		// Shown before its button text and listener are set; a click dismisses it first, then
		// notifies mListener if one is attached.
		dialog.show();
		dialog.setActionButtonText(event.getMessageText());
		dialog.setActionButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mListener != null) {
					mListener.onBluTrumpetClicked();
				}
			}
		});
	}

	private void showGoProMessage(OmsEvent event) {
		final OmsMessageDialog dialog = new OmsMessageDialog(mActivity, event.getMessageUrl());
		dialog.show();
		dialog.setActionButtonText(event.getMessageText());
		dialog.setActionButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mListener != null) {
					mListener.onGoProClicked();
				}
			}
		});
	}

	private void showWebMessage(OmsEvent event) {
		final OmsMessageDialog dialog = new OmsMessageDialog(mActivity, event.getMessageUrl());
		dialog.show();
	}

	public boolean isPro() {
		return Prefs.getPref(mActivity, "pref_oms_is_pro", true);
	}

	public void setPro(boolean isPro) {
		Prefs.setPref(mActivity, "pref_oms_is_pro", isPro);
	}

	public int getDistribution() {
		return Prefs.getPref(mActivity, "pref_oms_distribution", 0);
	}

	public void setDistribution(int distribution) {
		// Each overload removes the other key so only one form is stored; once the String form is
		// set, getDistribution() returns its default 0.
		Prefs.removePref(mActivity, "pref_oms_distribution_string");
		Prefs.setPref(mActivity, "pref_oms_distribution", distribution);
	}

	public void setDistribution(String distribution) {
		Prefs.removePref(mActivity, "pref_oms_distribution");
		Prefs.setPref(mActivity, "pref_oms_distribution_string", distribution);
	}

	public int getServerEnvironment() {
		return Prefs.getPref(mActivity, "pref_oms_server_environment", 2);
	}

	public void setServerEnvironment(int serverEnvironment) {
		Prefs.setPref(mActivity, "pref_oms_server_environment", serverEnvironment);
	}

	public String getAppName() {
		return Prefs.getPref(mActivity, "pref_oms_app_name", "");
	}

	public void setAppName(String appName) {
		Prefs.setPref(mActivity, "pref_oms_app_name", appName);
	}

	public void setEnableLogging(boolean enableLogging) {
		Utils.enableLogging = enableLogging;
	}

	public String getFlurryKey() {
		return Prefs.getPref(mActivity, "pref_flurry_key", null);
	}

	public void setFlurryKey(String flurryKey) {
		Prefs.setPref(mActivity, "pref_flurry_key", flurryKey);
	}

	/**
	 * Overwrites all three delays and discards values from the individual setters, so call those
	 * afterwards if both are used.
	 */
	public void setEnableTestingTimes(boolean enableTestingTimes) {
		if (enableTestingTimes) {
			mRefreshMessagesDelay = 120000L;
			mShowMessageDelay = 120000L;
			mInitialLaunchDelay = 180000L;
		} else {
			mRefreshMessagesDelay = 86280000L;
			mShowMessageDelay = 86280000L;
			mInitialLaunchDelay = 603960000L;
		}
	}

	public void setShowMessageDelay(long delay) {
		mShowMessageDelay = delay;
	}

	public void setRefreshMessagesDelay(long delay) {
		mRefreshMessagesDelay = delay;
	}

	public void setInitialLaunchDelay(long delay) {
		mInitialLaunchDelay = delay;
	}

	@Override
	public void onRequestStarted() {
		mRequestTaskRunning = true;
	}

	@Override
	public void onRequestFinished() {
		mRequestTaskRunning = false;
	}
}
