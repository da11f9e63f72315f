/*
 * Drives the startup screen. onCreate starts a worker thread, and the worker may clear caches and
 * reset the user on an upgrade. It then creates a user when none exists and loads the favourites,
 * retrying while the network is up. On success, onStartupDone runs on the UI thread: it records
 * the version and clears the first-launch flag. It then runs the upgrade check and optional
 * prompt, and leave either opens the main screen or returns RESULT_OK. A static flag tells other
 * code whether a Start screen is alive.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UpgradeManager;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.util.Utils;
import com.handmark.utils.Preferences;

/**
 * The startup screen: on a first launch or an upgrade it creates the user on the server and loads
 * the favourites, records the version, runs the upgrade check, then hands on to the main screen
 * (first launch) or returns to the screen that started it.
 */
public class Start extends Activity {
	private static final String TAG = "Start";
	/**
	 * True from onCreate until onDestroy of a Start screen; it is static so other code can ask
	 * through startupInProcess.
	 */
	private static boolean sStartupInProcess = false;

	private boolean mInitialLaunch;

	public static boolean startupInProcess() {
		return sStartupInProcess;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sStartupInProcess = true;
		setContentView(R.layout.start);
		// Read before startup finishes, because onStartupDone clears the preference; leave later
		// uses this value to choose where to go.
		mInitialLaunch = Preferences.getSimplePref("initial-launch", true);
		// With no network, no thread starts and the screen only shows the message.
		if (!Utils.isNetworkConnected()) {
			showNetworkUnavailable();
			return;
		}
		// Three retries, so there are up to four attempts in all.
		new Thread(new StartupRunnable(3)).start();
	}

	@Override
	protected void onDestroy() {
		sStartupInProcess = false;
		super.onDestroy();
	}

	private void showNetworkUnavailable() {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.progressbar).setVisibility(View.GONE);
				((TextView) findViewById(R.id.message)).setText(R.string.networkunavailable);
				Utils.getNetworkUnavailableToast(Start.this).run();
			}
		});
	}

	/**
	 * Creates the user when there is none, then loads the favourites; each step is tried again,
	 * up to the given count, while the network is up.
	 */
	class StartupRunnable implements Runnable {
		int mRetriesRemaining;

		StartupRunnable(int retries) {
			mRetriesRemaining = retries;
		}

		@Override
		public void run() {
			AppSettings settings = AppSettings.getInstance();
			// The upgrade steps run again in every attempt, so a retry can clear the caches or
			// reset the user once more.
			if (settings.isUpgrade()) {
				if (Configuration.upgrade_clear_cache()) {
					CacheFileTool.clearSDcard();
					GroupDataCache.destroyCaches();
				}
				if (Configuration.upgrade_reset_user()) {
					deleteFile("uc");
					UserCache.reset();
				}
			}
			boolean ok = true;
			// A user is created only when the cache holds none. Success needs no response error
			// and a non-empty user afterwards.
			if (UserCache.getInstance().getCurrentUser().getUser().length() == 0) {
				MppNewUser newUser = new MppNewUser(null, false, false);
				newUser.run();
				ok = !newUser.isResponeError() && UserCache.getInstance().getCurrentUser().getUser().length() > 0;
			}
			// Favourites load only once a user exists.
			if (ok) {
				FavoritesRequest favorites = new FavoritesRequest(null);
				favorites.run();
				ok = !favorites.isResponeError();
			}
			if (ok) {
				runOnUiThread(new Runnable() {
					public void run() {
						onStartupDone();
					}
				});
			} else if (mRetriesRemaining > 0 && Utils.isNetworkConnected()) {
				Diagnostics.e(TAG, "startup request failed, retrying");
				// Each retry runs at once on the same worker thread, one call deeper. Starting
				// from 3, failures go on to 2, then 1, then 0, and a failure at 0 shows the
				// network message.
				new StartupRunnable(mRetriesRemaining - 1).run();
			} else {
				// This goes through runOnUiThread, so it is fine to call from the worker.
				showNetworkUnavailable();
			}
		}
	}

	private void onStartupDone() {
		// Runs on the UI thread. The version and the cleared initial-launch flag are saved before
		// any prompt, so a later launch returns a result instead of opening the main screen.
		AppSettings.getInstance().updateSavedVersionCode();
		Preferences.setSimplePref("initial-launch", false);
		Preferences.setSimplePref("open-navpane", true);

		final UpgradeManager upgrades = UpgradeManager.getInstance();
		if (upgrades.isUpgradeCheckTime())
			upgrades.checkForUpgrades();
		// The prompt cannot be cancelled, so leave always runs from one of its two buttons.
		if (upgrades.isUpgradeNagTime()) {
			new AlertDialog.Builder(this)
				.setMessage(upgrades.getUpgradeItem().getUpgradeMessage())
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						upgrades.performUpgrade(Start.this);
						leave();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						leave();
					}
				})
				.setCancelable(false)
				.show();
		} else {
			leave();
		}
	}

	private void leave() {
		// A first launch opens the main screen; otherwise the caller gets RESULT_OK. In both cases
		// this screen finishes.
		if (mInitialLaunch) {
			startActivity(new Intent(this, GatewayApp.getMainClass()));
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}
}
