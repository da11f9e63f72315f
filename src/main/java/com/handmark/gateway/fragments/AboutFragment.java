/*
 * Builds an About screen that shows the version, distribution, device model and account name,
 * links out through WebViewActivity, and adds a feedback email button to the title bar. It also
 * hides a server-environment switch behind taps on the logo. Picking an environment starts a chain
 * of background jobs: a new-user request, then a favorites request, then a browser refresh. Each
 * job is queued on RunnableManager only after the previous one succeeds. A failing job re-queues
 * itself with one fewer retry while the network is connected, so a job created with 3 retries runs
 * at most four times.
 */
package com.handmark.gateway.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.WebViewActivity;
import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.util.Utils;

public class AboutFragment extends BaseFragment {

	private static final String TAG = "AboutFragment";
	/**
	 * Holds the feedback label once it has been added to the title bar, so repeated layout passes
	 * on this instance do not add a second button.
	 */
	private TextView btnFeedback;
	/**
	 * Counts taps on the logo and is never reset, so once it passes two, every later long press
	 * opens the environment dialog.
	 */
	private int clickCount = 0;

	@Override
	public String getFragmentName() {
		return TAG;
	}
	@Override
	public String TAG() {
		return TAG;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Diagnostics.v(TAG, "onCreateView");
		
		theView = inflater.inflate(R.layout.about_fragment, container, false);

		layoutFragment(theView);

		return theView;
	}

	@Override
	protected void onClickBack(View v) {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes margins on the existing view through the same onSetMargins call that
		// layoutFragment makes.
		super.onConfigurationChanged(newConfig);
		onSetMargins(getView());

	}


	@Override
	protected void layoutFragment(View screen) {

		super.layoutFragment(screen);

		// Screens whose smallest width is under 600dp are locked to portrait; wider screens keep
		// their current orientation.
		if(com.handmark.mpp.data.Configuration.getSwDp() < 600) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setTitlebarText("About");

		// Dark theme pairs a near-black background with near-white text, and light theme pairs
		// white with mid-grey; the chosen color is applied to every info line below.
		int textColor;
		if (mDarkTheme) {
			screen.setBackgroundColor(Color.rgb(24, 24, 24));
			textColor = Color.rgb(242, 242, 242);
		} else {
			screen.setBackgroundColor(Color.rgb(255, 255, 255));

		  textColor = Color.rgb(128, 128, 128);
		}

		screen.findViewById(R.id.onelouderlogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),WebViewActivity.class);
				i.putExtra("url", "http://company.example");
				startActivity(i);
			}
		});

		TextView version = (TextView) screen.findViewById(R.id.version);
		version.setTextColor(textColor);
		TextView disclaimer = (TextView) screen.findViewById(R.id.disclaimer);
		disclaimer.setTextColor(textColor);

		onSetMargins(screen);

		screen.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),WebViewActivity.class);
				i.putExtra("url", "http://company.example/apps/express-news/terms");
				startActivity(i);
			}
		});

		// The label starts as "v" plus the version name, and the revision is appended in
		// parentheses only when build_revision differs from the literal token it is compared with.
		// For example, version 2.1 with revision 480 gives "v2.1 (480)".
		StringBuilder sbVer = new StringBuilder("v" + com.handmark.mpp.data.Configuration.getVersionName());
		String rev = getString(R.string.build_revision);
		if (!rev.equals("$svn_rev$")) {
			sbVer.append(" (");
			sbVer.append(rev);
			sbVer.append(")");
		}
		((TextView) screen.findViewById(R.id.version)).setText(sbVer);
		((TextView) screen.findViewById(R.id.version)).setTextColor(textColor);
		((TextView) screen.findViewById(R.id.distribution)).setText(getString(R.string.distribution));
		((TextView) screen.findViewById(R.id.distribution)).setTextColor(textColor);
		((TextView) screen.findViewById(R.id.device)).setText(android.os.Build.MODEL);
		((TextView) screen.findViewById(R.id.device)).setTextColor(textColor);
		((TextView) screen.findViewById(R.id.account)).setText(UserCache.getInstance().getCurrentUser().getUser());
		((TextView) screen.findViewById(R.id.account)).setTextColor(textColor);

		screen.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCount++;
			}
		});

		// a long press after more than two clicks opens the environment chooser
		screen.findViewById(R.id.logo).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consumes the long press only when the dialog opens. For example, three taps make
				// clickCount 3, which is greater than 2; after fewer taps it returns false and the
				// event passes on.
				boolean result = false;
				if(clickCount > 2) {
					showEnvDialog();
					return true;
				}
				return result;
			}
		});

		// Add 'feedback' button to the titlebar's custom icons container
		if (btnFeedback==null) {
			// The container belongs to the activity's title bar, not the fragment view. If it is
			// absent, the method returns here, which skips only the feedback button because
			// everything above is already set up.
			LinearLayout custom_icons_container = (LinearLayout) getActivity().findViewById(R.id.ab_custom_icons_container);

			if (custom_icons_container==null) { return; }

			int padding = Utils.getDIP(8);   //padding - In pixels.  8dp --> X pixels depending on device

			FrameLayout button = new FrameLayout(getActivity());
			button.setPadding(padding,padding,padding,padding);
			button.setBackgroundResource(R.drawable.borderless_button_bg);

			btnFeedback = new TextView(getActivity());
			btnFeedback.setText("SEND FEEDBACK");
			btnFeedback.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			btnFeedback.setTextColor(Color.WHITE);
			btnFeedback.setPadding(padding, padding, padding, padding);
			button.addView(btnFeedback);

			// The button is 48dp tall and as wide as its text.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,Utils.getDIP(48));

			custom_icons_container.addView(button,params);

			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
					// send email intent
					Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					String[] to = {"feedback@company.example"};
					StringBuilder sbVer = new StringBuilder("v" + com.handmark.mpp.data.Configuration.getVersionName());
					String rev = getString(R.string.build_revision);
					if (!rev.equals("$svn_rev$")) {
						sbVer.append(" (");
						sbVer.append(rev);
						sbVer.append(")");
					}
					// The body pre-fills the version (built the same way as the on-screen label),
					// the platform, the Build.DEVICE name and the SDK level, for example "OS:
					// v23". It then leaves room for comments.
					StringBuilder sbText = new StringBuilder();
					sbText.append("We thank you for your feedback, please share your comments below.\n\n");
					sbText.append("Version: ");
					sbText.append(sbVer);
					sbText.append("\n");
					sbText.append("Platform: Android");
					sbText.append("\n");
					sbText.append("Device: ");
					sbText.append(android.os.Build.DEVICE);
					sbText.append("\n");
					sbText.append("OS: v");
					sbText.append(android.os.Build.VERSION.SDK_INT);
					sbText.append("\n");
					sbText.append("Comments\n");


					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Express News Feedback");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
					sendIntent.putExtra(Intent.EXTRA_TEXT, sbText.toString());
					// The message/rfc822 type steers the chooser toward email apps; any exception
					// while building or starting the intent is logged instead of propagating.
					sendIntent.setType("message/rfc822");
					startActivity(Intent.createChooser(sendIntent, "Send Feedback"));
				} catch ( Exception ex) {
					Diagnostics.e(TAG, "Unable to send report: "+ex.getMessage());
				}
				}
			});

		}


	}

		/**
		 * Each of the four buttons enables diagnostics, stores its environment preference through
		 * AppSettings, starts a CreateNewUserRunnable with 3 retries, and dismisses the dialog.
		 */
		private void showEnvDialog() {
			View dlg = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_env, null);
			final Dialog winDialog = new Dialog(getActivity(), R.style.MyDialogTheme);

			TextView title = (TextView) dlg.findViewById(R.id.title);

			TextView prod = (TextView) dlg.findViewById(R.id.prod_btn);
			prod.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Diagnostics.getInstance().setEnabled(true);
					AppSettings.setEnvPrefProd();
					// The first attempt runs on its own new thread; retries and follow-up jobs are
					// handed to RunnableManager instead.
					new Thread(new CreateNewUserRunnable(3)).start();
					winDialog.dismiss();
				}
			});

			TextView qa = (TextView) dlg.findViewById(R.id.qa_btn);
			qa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Diagnostics.getInstance().setEnabled(true);
					AppSettings.setEnvPrefQa();
					new Thread(new CreateNewUserRunnable(3)).start();
					winDialog.dismiss();
				}
			});

			TextView dev = (TextView) dlg.findViewById(R.id.dev_btn);
			dev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Diagnostics.getInstance().setEnabled(true);
					AppSettings.setEnvPrefDev();
					new Thread(new CreateNewUserRunnable(3)).start();
					winDialog.dismiss();
				}
			});

			TextView stage = (TextView) dlg.findViewById(R.id.stage_btn);
			stage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Diagnostics.getInstance().setEnabled(true);
					AppSettings.setEnvPrefStage();
					new Thread(new CreateNewUserRunnable(3)).start();
					winDialog.dismiss();
				}
			});


			winDialog.setContentView(dlg);
			winDialog.show();


		}

	/**
	 * Last link of the chain: it reloads browser data with a fresh MppBrowser request, and
	 * mCacheType is used only to tag the retry log.
	 */
	class UpdateBrowserRunnable implements Runnable {

		MppBrowser browser;
		int mRetriesRemaining;
		int mCacheType;

		public UpdateBrowserRunnable(int cacheType, int retriesRemaining) {
			this.mRetriesRemaining = retriesRemaining;
			this.mCacheType = cacheType;
		}

		@Override
		public void run() {
			// get browser of new tree
			browser = new MppBrowser(null);
			browser.run();

			// Once the hosting activity is gone or finishing, no retry is queued, which ends the
			// chain.
			if (getActivity() != null && !getActivity().isFinishing()) {
				if (browser.isResponeError()) {
					if (mRetriesRemaining > 0 && Utils.isNetworkConnected()) {
						Diagnostics.e("UpdateBrowserRunnable", "request failed, retrying " + GroupDataCache.getTag(mCacheType));
						RunnableManager.getInstance().pushRequest(new UpdateBrowserRunnable(mCacheType, mRetriesRemaining - 1));
					}
				}
			}

		}
	}

	/**
	 * Second link of the chain: it fetches favorites for the newly created user and, on success,
	 * queues a browser refresh with cache type 2 and 3 retries. Unlike the other two jobs, it does
	 * not check the activity before retrying or continuing.
	 */
	class UpdateFavoritesRunnable implements Runnable {

		FavoritesRequest favoritesRequest;
		int mRetriesRemaining;

		public UpdateFavoritesRunnable(int retry) {
			mRetriesRemaining = retry;
		}

		@Override
		public void run() {

			// check favorites for new default user.
			favoritesRequest = new FavoritesRequest(null);
			favoritesRequest.run();
			// Starting from 3, an error queues a copy with 2, then 1, then 0, and the copy at 0
			// does not retry again.
			if(favoritesRequest.isResponeError()) {
				if(mRetriesRemaining > 0 && Utils.isNetworkConnected()) {
					Diagnostics.e("UpdateFavoritesRunnable", "request failed, retrying");
					RunnableManager.getInstance().pushRequest(new UpdateFavoritesRunnable(mRetriesRemaining -1));
				}
			} else {
				// if successful reload the browser
				RunnableManager.getInstance().pushRequest(new UpdateBrowserRunnable(2, 3));
			}
		}
	}

	/*
	 * New User Request Runnable
	 */
	class CreateNewUserRunnable implements Runnable {

		MppNewUser newUserRequest;
		int mRetriesRemaining;

		public CreateNewUserRunnable(int nRetries) {
			this.mRetriesRemaining = nRetries;
		}

		@Override
		public void run() {
			// Writes through the error logger but only when info-level logging is enabled.
			if(Diagnostics.getInstance().isEnabled(Log.INFO)) {
				Diagnostics.e(TAG(), "CreateNewUserRunnable.run");
			}

			// Bookmarks are cleared and the user cache is reset before the request, so nothing
			// from the previous user carries over to the new one.
			GroupDataCache.getInstance().clearBookmarks();

			// reset current user to nobody
			UserCache.reset();

			// create new user
			newUserRequest = new MppNewUser(null, false, true);
			newUserRequest.run();

			if (getActivity() != null && !getActivity().isFinishing()) {
				if (newUserRequest.isResponeError()) {
					if (mRetriesRemaining > 0 && Utils.isNetworkConnected()) {
						Diagnostics.e("CreateNewUserRunnable", "request failed, retrying");
						RunnableManager.getInstance().pushRequest(new CreateNewUserRunnable(mRetriesRemaining -1));
					}
				} else {
					// if user is valid update favorites
					if (UserCache.getInstance().getCurrentUser().getUser().length() > 0) {
						RunnableManager.getInstance().pushRequest(new UpdateFavoritesRunnable(3));
					} else {
						Diagnostics.e(TAG(), "No user defined");
					}
				}
			}
		}
	}
}
