/*
 * Shows a web page inside the activity, with back, forward, refresh, stop, share and an optional
 * reading-mode toggle. Intent extras and saved state supply the URL and flags to onCreateBefore,
 * which builds the toolbar in layoutScreen and then calls setUrl. setUrl configures and loads the
 * main WebView after a short delay. MyWebViewClient then keeps mUrl, the title and the nav buttons
 * in step with each page load. Two WebViews share one screen, and showWebView, showReadabilityView
 * and hideWebview switch between them by checking which is visible. The reading view's address is
 * built from mUrl.
 */
package com.handmark.gateway;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.handmark.mmlib.R;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.utils.Preferences;
import com.handmark.view.animation.AnimationUtils;
import com.handmark.view.animation.SimpleAnimationListener;

import java.lang.reflect.InvocationTargetException;

/**
 * Both WebViews are found in the layout set in the constructor, so nothing here runs until the
 * base class inflates it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {

	/**
	 * Set from the "default-readability" extra; when true the reading view opens even if the
	 * stored preference is off.
	 */
	protected boolean mDefaultReadability = false;
	/**
	 * Set from the "no-readability" extra; when true the reading toggle is hidden and the reading
	 * view is never opened by setUrl.
	 */
	protected boolean mNoReadability ;
	/**
	 * mOriginalUrl keeps the first URL given to setUrl, while mUrl tracks the page now shown and
	 * is replaced by each finished load.
	 */
	protected String mOriginalUrl , 
		mUrl , 
		mTitle ;

	/**
	 * webinstance shows the page itself; webreadability shows the same address through the reading
	 * service loaded in showReadabilityView.
	 */
	protected WebView webinstance , 
		webreadability ; 
	/**
	 * Only made visible by hideWebview, and only when it is non-null.
	 */
	protected FrameLayout itemsContainer ;

	public WebViewActivity() {
		super();
		// The layout must be chosen before onCreateBefore runs, because layoutScreen looks up
		// views by id in it.
		setActivityLayoutId(R.layout.webview_activity);
	}

	@Override
	protected String TAG() {
		// Label passed to every Diagnostics call in this class and its inner clients.
		return "WebViewActivity";
	}

	@Override
	public void onCreateBefore(Bundle savedInstanceState) {
		super.onCreateBefore(savedInstanceState);
		// Both flags are read before layoutScreen, which uses them to decide whether and how to
		// show the reading toggle.
		mNoReadability = getIntent().getBooleanExtra("no-readability", false);
		mDefaultReadability = getIntent().getBooleanExtra("default-readability", false);
		// The views must be looked up before setUrl, which touches the stop button and both
		// WebViews.
		layoutScreen();
		setViewBackground(findViewById(R.id.root_view));

		// On restore the title is not read back, so mTitle stays null and the title bar falls back
		// to the loading text and URL-based titles.
		if (savedInstanceState != null) {
			mOriginalUrl = savedInstanceState.getString("orig-url");
			mUrl = savedInstanceState.getString("url");
		} else {
			mUrl = getIntent().getStringExtra("url");
			mTitle = getIntent().getStringExtra("title");
			if (mTitle != null) {
				setTitlebarText(mTitle);
			}
		}
		if (mUrl != null) {
			// With no URL from either source the WebViews stay as laid out and nothing is loaded.
			setUrl(mUrl);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Diagnostics.v(TAG(), "onSaveInstanceState");
		// The original URL is saved too, so a later setUrl after restore does not overwrite it.
		outState.putString("orig-url", mOriginalUrl);
		outState.putString("url", mUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both views are paused, including the one that is hidden.
		onPauseWebview(webinstance);
		onPauseWebview(webreadability);
	}

	/**
	 * Pauses and stops both views and removes their clients, so no later page callback updates
	 * this activity's views, before the base class handles the key.
	 */
	@Override
	protected boolean onBackKeyPressed() {
		onPauseWebview(webinstance);
		webinstance.stopLoading();
		webinstance.getSettings().setSupportZoom(false);
		webinstance.setWebViewClient(null);
		webinstance.setWebChromeClient(null);

		onPauseWebview(webreadability);
		webreadability.stopLoading();
		webreadability.getSettings().setSupportZoom(false);
		webreadability.setWebViewClient(null);
		webreadability.setWebChromeClient(null);

		return super.onBackKeyPressed();
	}

	@Override
	public void setTitlebarText(String text) {
		// Only tablets show a title; on other devices every call is ignored, including the loading
		// placeholders.
		if (mIsTabletDevice)
			super.setTitlebarText(text);
	}

	/**
	 * Calls WebView.onPause through reflection; any reflection failure is printed and the view is
	 * left running.
	 */
	public static void onPauseWebview(WebView webinstance) {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webinstance, (Object[]) null);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toolbar buttons; back and forward start disabled and are updated by
	 * MyWebViewClient.onPageFinished.
	 */
	private ImageView navaction_forward , 
	navaction_back , 
	navaction_refresh ,
	navaction_stop ; 

	protected void layoutScreen() {
		webinstance = (WebView) findViewById(R.id.webview_instance);
		webreadability = (WebView) findViewById(R.id.webview_readability);

		navaction_back = (ImageView) findViewById(R.id.ab_back);
		navaction_forward = (ImageView) findViewById(R.id.ab_forward);
		navaction_refresh = (ImageView) findViewById(R.id.ab_refresh);
		navaction_stop = (ImageView) findViewById(R.id.ab_stop);

		// No history exists yet, so back and forward start greyed out and disabled.
		navaction_forward.setImageResource(R.drawable.ic_ab_forward_disabled);
		navaction_forward.setEnabled(false);

		navaction_back.setImageResource(R.drawable.ic_ab_backward_disabled);
		navaction_back.setEnabled(false);

		final ImageView readability = (ImageView) findViewById(R.id.ab_readability);
		if (mNoReadability) {
			readability.setVisibility(View.GONE);
		} else {
			// The icon shows "on" if either the stored preference or the extra asks for reading
			// mode.
			if (!Preferences.getReadabilityDefault(this) && !mDefaultReadability) {
				readability.setImageResource(R.drawable.ic_ab_read_off);
			} else {
				readability.setImageResource(R.drawable.ic_ab_read_on);
			}
			readability.setVisibility(View.VISIBLE);

			// Each tap flips the stored preference, then shows the matching view, so the choice
			// carries over to later pages.
			readability.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean readabilityDefault = Preferences.getReadabilityDefault(WebViewActivity.this);
					readabilityDefault = !readabilityDefault;
					Preferences.setReadabilityDefault(WebViewActivity.this, readabilityDefault);
					if (readabilityDefault) {
						readability.setImageResource(R.drawable.ic_ab_read_on);
						showReadabilityView();
					} else {
						readability.setImageResource(R.drawable.ic_ab_read_off);
						showWebView();
					}
				}
			});
		}

		// These buttons act on the main view only, even while the reading view is shown.
		navaction_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webinstance != null) {
					webinstance.goBack();
				}
			}
		});

		navaction_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webinstance != null) {
					webinstance.goForward();
				}
			}
		});

		navaction_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webinstance != null) {
					webinstance.reload();
				}

			}
		});

		navaction_stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webinstance != null) {
					webinstance.stopLoading();
				}
			}
		});


		final View navaction_share = findViewById(R.id.ab_share);
		navaction_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = mUrl;

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTitlebarText());
					// The shared text is the current mUrl followed by a second attribution line.
					shareIntent.putExtra(Intent.EXTRA_TEXT, url + "\nvia Express News");

					// The chooser opens only if some app can take a plain-text send; any exception
					// is printed.
					if (shareIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(Intent.createChooser(shareIntent, "Share"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each call shows the stop button, hides both views and schedules a fresh load after a delay.
	 */
	public void setUrl(String url) {
		// Only the first call records the original URL.
		if (mOriginalUrl == null) {
			mOriginalUrl = url;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			mUrl = "http://" + url;
		} else {
			mUrl = url;
		}

		navaction_stop.setVisibility(View.VISIBLE);
		if (mTitle == null) {
			setTitlebarText("Initializing...");
		}  
		webreadability.setVisibility(View.GONE);
		webinstance.setVisibility(View.GONE);

		// The load waits 300 ms on Jelly Bean and later, 700 ms on older versions.
		int initDelay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 300 : 700;

		// Settings and clients are applied inside the delayed task, so the page callbacks below
		// only start after this delay.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				webinstance.getSettings().setSupportZoom(true);
				webinstance.getSettings().setBuiltInZoomControls(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					webinstance.getSettings().setDisplayZoomControls(false);
				}
				webinstance.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				webinstance.getSettings().setJavaScriptEnabled(true);
				webinstance.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
				webinstance.getSettings().setUseWideViewPort(true);
				webinstance.getSettings().setLoadWithOverviewMode(true);
				webinstance.getSettings().setGeolocationEnabled(true);
				webinstance.getSettings().setDomStorageEnabled(true);
				webinstance.getSettings().setAppCacheEnabled(true);
				webinstance.getSettings().setDatabaseEnabled(true);

				// From here on MyWebViewClient rewrites mUrl on each finished page.
				webinstance.setWebViewClient(new MyWebViewClient());
				webinstance.setWebChromeClient(new MyWebChromeClient());

				// Web SQL data is kept in the app's private "database" directory.
				String databasePath = webinstance.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
				webinstance.getSettings().setDatabasePath(databasePath);

				webinstance.loadUrl(mUrl);
				// The reading view is chosen by the same test that sets the toggle icon in
				// layoutScreen, unless no-readability was passed.
				if (!mNoReadability && (mDefaultReadability || Preferences.getReadabilityDefault(WebViewActivity.this))) {
					showReadabilityView();
				} else {
					// normal webview
					showWebView();
				}
			}
		}, initDelay);

	}

	/**
	 * Keeps page loads inside the view and reflects each load in the toolbar and title.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (Diagnostics.getInstance().isEnabled(Log.INFO))
					Diagnostics.d(TAG(), "shouldOverrideUrlLoading, url=" + url);
				// Other schemes, such as "mailto:" or "tel:", are handed to an app that can view
				// them when one exists; returning true stops the WebView loading them either way.
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					Intent openurl = new Intent(Intent.ACTION_VIEW);
					openurl.setData(Uri.parse(url));
					if (openurl.resolveActivity(view.getContext().getPackageManager()) != null) {
						startActivity(openurl);
					}
					return true;
				}
			} catch (Exception exception) {
				Diagnostics.e(TAG(), exception);
			}
			// http and https links, and any link whose handling threw, load inside the WebView.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "onPageStarted, url=" + url);
			// Progress and the stop button stay shown until onPageFinished hides them.
			showUpdateProgress(true);
			navaction_stop.setVisibility(View.VISIBLE);
			if (mTitle == null) {
				setTitlebarText("Loading...");
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "onPageFinished, url=" + url);
			// Callbacks that arrive while the activity is closing change nothing.
			if (isFinishing()) {
				return;
			}
			super.onPageFinished(view, url);
			// After redirects this is the final address, which share and the reading view then
			// use.
			mUrl = url;

			// Back and forward follow the WebView's own history after every load.
			if (view.canGoBack()) {
				navaction_back.setImageResource(R.drawable.ic_ab_backward);
				navaction_back.setEnabled(true) ;
			} else {
				navaction_back.setImageResource(R.drawable.ic_ab_backward_disabled);
				navaction_back.setEnabled(false) ;
			}

			if (view.canGoForward()) {
				navaction_forward.setImageResource(R.drawable.ic_ab_forward);
				navaction_forward.setEnabled(true) ;
			} else {
				navaction_forward.setImageResource(R.drawable.ic_ab_forward_disabled);
				navaction_forward.setEnabled(false) ;
			}

			hideUpdateProgress();
			navaction_stop.setVisibility(View.GONE);

			try {
				if (mTitle == null) {
					String title = url.replace("https://", "").replace("http://", "").replace("www.", "");
					if (title.length() > 20) {
						title = title.substring(0, title.indexOf('/'));
					}
					setTitlebarText(title);
				}
			} catch (Exception ex) {
				Diagnostics.w(TAG(), ex);
			}
		}

	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// A closing activity cannot show a dialog, so the request is denied at once.
			if (isFinishing()) {
				callback.invoke(origin, false, false);
				return;
			}
			new AlertDialog.Builder(WebViewActivity.this)
					.setTitle("Location")
					.setMessage(origin + " would like to use your location.")
					.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}

		// Script dialogs are not shown; each is answered at once so the page's script goes on.
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// Cancelling makes the page's confirm() return false.
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Cancelling makes the page's prompt() return null.
			result.cancel();
			return true;
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
				Diagnostics.d(TAG(), "onExceededDatabaseQuota");
			}
			// The quota is raised to the estimate only when it is below 10 * 1024 * 1024 =
			// 10,485,760 bytes. Otherwise a warning is logged and the quota is answered as is.
			if (estimatedSize < 10 * 1024 * 1024) {
				if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
					Diagnostics.d(TAG(), "MyWebChromeClient - update quota to estimatedSize=" + estimatedSize);
				}
				quotaUpdater.updateQuota(estimatedSize);
			} else {
				Diagnostics.w(TAG(), "MyWebChromeClient - quota exceeded");
				quotaUpdater.updateQuota(currentQuota);
			}
		}
	}

	protected void showWebView() {
		// Coming back from the reading view animates between the two views; otherwise a hidden
		// main view is simply shown.
		if (webreadability.getVisibility() == View.VISIBLE) {
			AnimationUtils.showBackwardAnimation(webinstance, webreadability);
		} else if (webinstance.getVisibility() != View.VISIBLE) {
			webinstance.setVisibility(View.VISIBLE);
			webinstance.requestFocus(View.FOCUS_DOWN);
		}
		// The event is logged on every call, even when the main view was already visible.
		EventLog.trackEvent("open_link");
	}

	protected void showReadabilityView() {
		// Does nothing if the reading view is already shown, so repeated calls neither reload nor
		// log again.
		if (webreadability.getVisibility() != View.VISIBLE) {
			webreadability.getSettings().setSupportZoom(true);
			webreadability.getSettings().setBuiltInZoomControls(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webreadability.getSettings().setDisplayZoomControls(false);
			}
			webreadability.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);

			String url = "http://www.readability.com/m?url=" + Uri.encode(getUrl());
			webreadability.loadUrl(url);
			AnimationUtils.showForwardAnimation(webreadability, webinstance);
			webreadability.requestFocus(View.FOCUS_DOWN);
			EventLog.trackEvent("open_link_readability");
		}
	}

	/**
	 * Slides out whichever view is showing and leaves both hidden when the animation ends.
	 */
	protected void hideWebview() {
		View web = webinstance;
		// The reading view is stopped and cleared first, so its page is gone before it is hidden.
		webreadability.stopLoading();
		webreadability.clearView();
		if (itemsContainer != null) {
			itemsContainer.setVisibility(View.VISIBLE);
		}
		// When the reading view is showing it is the one slid out; otherwise the main view is.
		if (webreadability.getVisibility() == View.VISIBLE) {
			web = webreadability;
		}
		AnimationUtils.slideOutDown(web, new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The main view ends INVISIBLE and the reading view GONE, so showWebView finds
				// both not visible and shows the main view directly.
				webinstance.setVisibility(View.INVISIBLE);
				webreadability.setVisibility(View.GONE);
			}

		}, 0L);
	}

	protected String getUrl() {
		// The current address, updated by setUrl and by each finished page.
		return mUrl;
	}
}
