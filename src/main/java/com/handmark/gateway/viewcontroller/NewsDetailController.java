/*
 * Shows one news item at a time from the shared channel item cache and lets the user pull down or
 * up to move to the previous or next item. onCreateBefore builds the list of browsable items,
 * picks the starting item from saved state or the intent, and renders it through createDetailView
 * (inflate and wire) followed by loadDetailView (fill with data). Article text is wrapped in an
 * HTML template coloured for the current theme and shown in a WebView. Gallery items page through
 * their own items with ItemsPagerAdapter, whose pages are built by the same two methods. The pull
 * listener, the image and web callbacks and the adapter all share mItems, mCurIndex, mCurView,
 * mNewsItem, mGalleryAdapter, mMargin and mTextSize.
 */
package com.handmark.gateway.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.TvViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.BaseActivity;
import com.handmark.gateway.ChannelCaster;
import com.handmark.gateway.PhotoDetails;
import com.handmark.gateway.WebViewActivity;
import com.handmark.gateway.data.Article;
import com.handmark.gateway.data.ChannelExtrasCache;
import com.handmark.gateway.data.ChannelItemsCache;
import com.handmark.gateway.fragments.BaseFragment;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.utils.Preferences;
import com.handmark.utils.VideoHelper;
import com.handmark.view.animation.AnimationUtils;
import com.handmark.view.animation.SimpleAnimationListener;
import com.handmark.widget.OLWebView;
import com.handmark.widget.OnScrollChangedListener;
import com.handmark.widget.TvScrollView;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Controller for the article detail screen; its fields are the shared state that the pull
 * listener, callbacks and pager adapter read and update.
 */
public class NewsDetailController extends BaseController {
	private static final String TAG = "NewsDetailController";
	
	private static final String HTMLBegin = "<?xml version='1.0' encoding='UTF-8' ?><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' /><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>body { color:#@TEXT_COLOR@; line-height:150% } img { max-width:@MAXWIDTH@px; height:auto; } a:link { color:#@LINK_COLOR@; font-weight:bold } </style><script language='JavaScript' type='text/javascript' src='http://admin.brightcove.com/js/BrightcoveExperiences.js'></script></head><body style='margin:0;padding:0;'>";
    private static final String HTMLEnd = "</body></html>";
	/**
	 * Cache items whose "contained" property is not "1", in cache order; mCurIndex and the pull
	 * handlers index into this list.
	 */
	private ArrayList<BaseItem> mItems = new ArrayList<BaseItem>();
	/**
	 * Position of mNewsItem in mItems; -1 when the item was not found, in which case both pull
	 * directions only end the refresh.
	 */
	private int mCurIndex = -1;
	private View mCurView;
	private BaseItem mNewsItem;
	private ChannelItemsCache mCache;
	private String mChannelId;
	/**
	 * Horizontal padding set by onSetMargins; also used to size image containers and to inset the
	 * pull header and footer on tablets.
	 */
	private int mMargin = 0;
	/**
	 * Set when a gallery item is loaded and cleared when a non-contained article loads; the font,
	 * height and position updates only act on the pager while it is non-null.
	 */
	private ItemsPagerAdapter mGalleryAdapter;
	private int mSwDp = Configuration.getSwDp();
	/**
	 * Font sizes cycled by the font-size button; mFontSizeIndex points into this array and
	 * mTextSize holds the chosen value, stored under "default-font-size".
	 */
	private int[] mFontSizes = new int[] {16,18,20,22,24};
	private int mFontSizeIndex = 0;
	private int mTextSize = 16;
	/**
	 * Scroll direction of the last move: 1 down, -1 up, 0 after a page change. mCurScrollPos is
	 * the y where the current direction began.
	 */
	private int mScrollDir = 0;
	private int mCurScrollPos = 0;
	/**
	 * Distance in pixels (8dp) a scroll must travel in one direction before the title bar is
	 * hidden or shown.
	 */
	private int mScrollingThreshold = Utils.getDIP(8);
	
	public NewsDetailController(BaseActivity activity) {
		super(activity);
	}
	
	public NewsDetailController(BaseFragment fragment) {
		super(fragment);
	}
	
	@Override
	public void onCreateBefore(Bundle savedInstanceState) {
		try {
			if (getIntent() != null) {
				// The channel id drives the logo, the title bar colour and analytics; it may be
				// null when the intent lacks it.
				mChannelId = getIntent().getStringExtra("channelid");
				Channel c = GroupDataCache.resolveChannel(mChannelId);
				if (c != null) {
					ImageView iv = (ImageView) getTitlebarHeader().findViewById(R.id.title_logo);
					if (iv != null) {
						// The logo URL is picked by screen density; the bitmap is shown only if
						// the image cache already holds it, nothing is fetched here.
						String url = "http://images.example/logos/DENSITY/CHANNELID.png".replace("CHANNELID", mChannelId);
						if (Configuration.isXHighDensity()) {
							// xhdpi						
							url = url.replace("DENSITY", "320X80");
						} else if (Configuration.isXXHighDensity()) {
							// xxhdpi						
							url = url.replace("DENSITY", "480X120");
						} else {
							// default to hdpi						
							url = url.replace("DENSITY", "240X60");							
						}
						Bitmap b = EnclosureImageCache.getInstance().getBitmap(url);
						if (b != null) {
							iv.setImageBitmap(b);
							iv.setVisibility(View.VISIBLE);
						}						
					}
				}
			}
			// An opaque white channel colour is swapped for dark gray (0x1a1a1a) before it is
			// applied to the title bar; onBroadcastReceived applies the same rule.
			int col = ChannelExtrasCache.getInstance().getChannelColor(mChannelId, 0xFF);
			if (col == 0xFFFFFFFF) {
				col = Color.rgb(0x1a, 0x1a, 0x1a);
			}
			// Channel "100" gets an 80dp back area, every other channel 16dp.
			if (mChannelId != null && mChannelId.equals("100")) {
				getTitlebarHeader().findViewById(R.id.back).getLayoutParams().width = Utils.getDIP(80);
			} else {
				getTitlebarHeader().findViewById(R.id.back).getLayoutParams().width = Utils.getDIP(16);				
			}
			getTitlebarHeader().setBackgroundColor(col);
			getTitlebarHeader().findViewById(R.id.title_icon).setVisibility(View.GONE);
			getTitlebarHeader().findViewById(R.id.title).setVisibility(View.GONE);
			// Tapping anywhere in the title layout closes the activity.
			getTitlebarHeader().findViewById(R.id.title_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().finish();
				}
			});
			// Restores the saved font size and finds its slot; a stored value not in mFontSizes
			// leaves the index at 0. Example: stored 20 gives index 2, so the next tap goes to 22.
			mTextSize = Preferences.getSimplePref("default-font-size", 16);
			for (int ii=0; ii<mFontSizes.length; ii++) {
				if (mFontSizes[ii] == mTextSize) {
					mFontSizeIndex = ii;
					break;
				}
			}
			setViewBackground(mRootView);
			mCache = ChannelItemsCache.getInstance();
			if (mCache != null) {
				int count = mCache.size();
				for (int ii=0; ii<count; ii++) {
					BaseItem item = mCache.getItem(ii);
					// Items marked contained are left out of the browsable list; gallery pages
					// reach them through ItemsPagerAdapter, which looks them up in the cache by
					// id.
					if (!item.getProperty("contained").equals("1")) {
						mItems.add(item);
					}
				}
			}
			// A saved index wins over the intent item, but only when it still fits the rebuilt
			// list; otherwise mNewsItem stays null and the intent is tried.
			if (savedInstanceState != null) {
				mCurIndex = savedInstanceState.getInt("mCurIndex");
				if (mCurIndex >= 0 && mCurIndex < mItems.size()) {
					mNewsItem = mItems.get(mCurIndex);
				}			
			}
			// The parcelled item is replaced by the cache instance with the same id, so that
			// mItems.indexOf in loadDetailView finds it and mCurIndex is set; if none matches, the
			// parcelled copy is shown and mCurIndex keeps its earlier value.
			if (mNewsItem == null && getIntent() != null) {
				Bundle b = getIntent().getBundleExtra("newsitem");
				if (b != null) {
					mNewsItem = b.getParcelable("newsitem");
					if (mNewsItem != null) {
						int count = mItems.size();
						for (int ii=0; ii<count; ii++) {
							BaseItem item = mItems.get(ii);
							if (mNewsItem.getId().equals(item.getId())) {
								mNewsItem = item;
								mCurIndex = ii;
								break;
							}
						}
					}
				}
			}
			if (mNewsItem != null) {
				// Gallery items use the gallery layout, everything else the article layout.
				int layout_id = R.layout.news_article_include;
				if (mNewsItem.isGalleryItem()) {
					layout_id = R.layout.news_gallery_include;
				}
				mCurView = createDetailView(layout_id);
				if (mCurView != null) {
					// The root is treated as a FrameLayout and emptied first so only one detail
					// view is present.
					FrameLayout container = (FrameLayout) mRootView;
					if (container != null) {
						container.removeAllViews();
						container.addView(mCurView);
					}
				}
				if (mCurView != null) {
					loadDetailView(mCurView, mNewsItem);
				}				
			}
		} catch (Throwable e) {
			Diagnostics.e(TAG, e);
		}
		
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Only the index is saved; on restore it is resolved against the list rebuilt from the
		// cache.
		outState.putInt("mCurIndex", mCurIndex);
    }
	
	@Override
	public void setReceiverFilters(IntentFilter filter) {
		// Listens for channel extras updates so the title bar colour can follow a changed channel
		// colour.
		filter.addAction(ChannelExtrasCache.ACTION_CHANNEL_EXTRAS_UPDATED);
	}
	
	@Override
	public void onBroadcastReceived(Context context, Intent intent) {
		try {
			if (intent.getAction().equals(ChannelExtrasCache.ACTION_CHANNEL_EXTRAS_UPDATED)) {
				int col = ChannelExtrasCache.getInstance().getChannelColor(mChannelId, 0xFF);
				if (col == 0xFFFFFFFF) {
					col = Color.rgb(0x1a, 0x1a, 0x1a);
				}
				getTitlebarHeader().setBackgroundColor(col);
			}
		} catch (Throwable e) {
			
			Diagnostics.e(TAG, e);
		}

	}
	
	@Override
	public void onStop() {
		try {
			if (mCurView != null) {
				// Pauses the visible article's WebView when the screen stops.
				WebView wv = (WebView) mCurView.findViewById(R.id.webview_instance);
				if (wv != null) {	
					WebViewActivity.onPauseWebview(wv);
				}
			}
		} catch (Throwable e) {
			Diagnostics.e(TAG, e);							
		}		
		super.onStop();

	}

	@Override
	public void onDestroy() {
		try {
			if (mCurView != null) {
				// Detaches the gallery adapter so the pager drops its pages before the controller
				// goes away.
				TvViewPager pager = (TvViewPager) mCurView.findViewById(R.id.view_pager);
				if (pager != null) {
					pager.setAdapter(null);
				}							
			}
		} catch (Throwable e) {
			Diagnostics.e(TAG, e);							
		}		
		super.onDestroy();

	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		try {
			if (mNewsItem != null && mCurView != null) {		
				// Re-pads the scroll view for the new screen size and reloads the preview image so
				// ImageCallback can resize its container.
				PullToRefreshScrollView scrollview = (PullToRefreshScrollView) mCurView;
				onSetMargins(scrollview.getRefreshableView());
				if (mNewsItem.getImageUrl().length() > 0) {
					ImageView imageView = (ImageView) mCurView.findViewById(R.id.preview_image);
					if (imageView != null) {
						ImageLoader.displayImage(new ImageCallback(mNewsItem.getImageUrl(), imageView), imageView);
					}
				}
			}
		} catch (Throwable e) {
			Diagnostics.e(TAG, e);				
		}		
	}

	@Override
	public void onThemeChanged() {
		try {
			if (mCurView != null) {	
				// Theme value 1 means dark. The text colours are reapplied here, and
				// loadDetailView then rebuilds the HTML with the matching template colours.
				mDarkTheme = Preferences.getApplicationTheme(mCurView.getContext()) == 1; 
				setViewBackground(mRootView);
				TextView tv_title = (TextView) mCurView.findViewById(R.id.preview_title);
				TextView tv_byline = (TextView) mCurView.findViewById(R.id.preview_byline);
				TextView tv_timestamp = (TextView) mCurView.findViewById(R.id.preview_timestamp);
				TextView tv_copyright = (TextView) mCurView.findViewById(R.id.copyright);
				WebView wv = (WebView) mCurView.findViewById(R.id.webview_instance);
				if (mDarkTheme) {
					if (wv != null) {
						wv.setBackgroundColor(Color.rgb(24, 24, 24));
					}
					tv_title.setTextColor(Color.rgb(242, 242, 242));
					tv_byline.setTextColor(Color.rgb(63, 112, 160));
					tv_timestamp.setTextColor(Color.rgb(130, 131, 132));
					tv_copyright.setTextColor(Color.rgb(130, 131, 132));
				} else {
					if (wv != null) {
						wv.setBackgroundColor(Color.rgb(255, 255, 255));
					}
					tv_title.setTextColor(Color.rgb(26, 26, 26));
					tv_byline.setTextColor(Color.rgb(26, 26, 26));
					tv_timestamp.setTextColor(Color.rgb(128, 128, 128));
					tv_copyright.setTextColor(Color.rgb(128, 128, 128));
				}						
				loadDetailView(mCurView, mNewsItem);
			}
		} catch (Throwable e) {
			Diagnostics.e(TAG, e);
		}		
	}

	/**
	 * Inflates a detail layout and wires it: pull listener, margins and title-bar hiding for
	 * scroll views, theme text colours, and WebView settings. Returns the view even if a later
	 * step throws, or null if inflation failed.
	 */
	@SuppressLint("SetJavaScriptEnabled") private View createDetailView(int layout_id) {
		View view = null;
		
		try {
			view = LayoutInflater.from(getContext()).inflate(layout_id, null);
			if (view instanceof PullToRefreshScrollView) {
				final PullToRefreshScrollView scrollview = (PullToRefreshScrollView) view;
				scrollview.setOnRefreshListener(scrolllistener);
				onSetMargins(scrollview.getRefreshableView());
				// Hides the title bar after 8dp of downward scrolling and shows it after 8dp
				// upward. Example: moving from 100 to 103 starts a down run at 100; the next move
				// to 110 travels 10 > 8 and slides the bar out. Reversing direction restarts the
				// count from the old position.
				scrollview.getRefreshableView().setOnScrollChangedListener(new OnScrollChangedListener() {
					@Override
					public void onScrollChanged(View v, int x, int y, int oldX, int oldY) {
						if (y > oldY) { // down
							if (mScrollDir <= 0) {
								mCurScrollPos = oldY;
							}
							if (mScrollDir == 1 && Math.abs(mCurScrollPos - y) > mScrollingThreshold) {
								if (getTitlebarHeader() != null && getTitlebarHeader().getVisibility() == View.VISIBLE) {
									AnimationUtils.slideOutUp(getTitlebarHeader(), null, 0);
								}								
							}
							mScrollDir = 1;	
						} else if (y < oldY) { // up 
							if (mScrollDir >= 0) {
								mCurScrollPos = oldY;
							}
							if (mScrollDir == -1 && Math.abs(mCurScrollPos - y) > mScrollingThreshold) {
								if (getTitlebarHeader() != null && getTitlebarHeader().getVisibility() == View.GONE) {
									AnimationUtils.slideInDown(getTitlebarHeader(), null, 0);
								}								
							}
							mScrollDir = -1;	
						}
					}		
				});
			}
			TextView tv_title = (TextView) view.findViewById(R.id.preview_title);
			if (tv_title != null) {
				// On tablets the title is 32dp, or 28dp for large layouts, and 24dp for gallery
				// layouts; phones keep the layout's size.
				if (Configuration.isTabletLayout()) {
					int textsize = 32;						
					if (Configuration.isLargeLayout()) {
						textsize = 28;
					}
					if (layout_id == R.layout.news_gallery_include) {
						textsize = 24;
					}
					tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize);
				}
				if (mDarkTheme) {
					tv_title.setTextColor(Color.rgb(242, 242, 242));
				} else {
					tv_title.setTextColor(Color.rgb(26, 26, 26));
				}
			}
			TextView tv_byline = (TextView) view.findViewById(R.id.preview_byline);
			if (tv_byline != null) {
				if (mDarkTheme) {
					tv_byline.setTextColor(Color.rgb(63, 112, 160));
				} else {
					tv_byline.setTextColor(Color.rgb(26, 26, 26));
				}
			}
			TextView tv_timestamp = (TextView) view.findViewById(R.id.preview_timestamp);
			if (tv_timestamp != null) {
				if (mDarkTheme) {
					tv_timestamp.setTextColor(Color.rgb(130, 131, 132));
				} else {
					tv_timestamp.setTextColor(Color.rgb(128, 128, 128));
				}
			}
			WebView wv = (WebView) view.findViewById(R.id.webview_instance);
			if (wv != null) {
				// The article page may run script, plugins on demand, DOM storage, app cache and
				// web databases; the database files go in the app's private "database" directory.
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		
				wv.getSettings().setDomStorageEnabled(true);
				wv.getSettings().setAppCacheEnabled(true);
				
				wv.getSettings().setDatabaseEnabled(true);
				
				wv.setWebViewClient(new MyWebViewClient());
				wv.setWebChromeClient(new MyWebChromeClient());
			
				String databasePath = wv.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
				wv.getSettings().setDatabasePath(databasePath);
				if (mDarkTheme) {
					wv.setBackgroundColor(Color.rgb(24, 24, 24));
				} else {
					wv.setBackgroundColor(Color.rgb(255, 255, 255));
				}
				// setAllowUniversalAccessFromFileURLs exists from Jelly Bean on and is called
				// through reflection; getMethod throws rather than returning null when absent, and
				// the catch below then logs it while the view is still returned.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					Class<?> clazz = wv.getSettings().getClass();
					Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
					if (method != null) {
						method.invoke(wv.getSettings(), false);
					}	
				}
			}			
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		return view;
	}
	
	/**
	 * Only replaces the field; nothing is reloaded.
	 */
	public void setNewsItem(BaseItem newsitem) {
		mNewsItem = newsitem;
	}
	
	/**
	 * Rescales embedded media of the given pixel size to fit the content column. It acts only
	 * when, after the first iframe, the text contains the plain width/height attribute pair, the
	 * URL-encoded pair, or the encoded 640x360 default.
	 */
	private String fixupIFrame(String aText, int width, int height) {
		int iframe_start = aText.indexOf("<iframe");
		if (iframe_start != -1) {
			StringBuilder encodedSize = new StringBuilder();
			encodedSize.append("%26width%3D");
			encodedSize.append(width);
			encodedSize.append("%26height%3D");
			encodedSize.append(height);
			String encodedDefaultSize = "%26width%3D640%26height%3D360";
			if (aText.indexOf("width=\"" + width + "\" height=\"" + height + "\"", iframe_start) != -1 ||
					(aText.indexOf(encodedSize.toString(), iframe_start) != -1) || 
					(aText.indexOf(encodedDefaultSize, iframe_start) != -1)) {
				PullToRefreshScrollView scrollview = (PullToRefreshScrollView) mCurView;
				DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
				// Column width in dp: screen width minus twice the left padding minus 32dp,
				// divided by density; height keeps the aspect ratio. Example: 720px screen,
				// density 2, no padding gives 656px = 328dp, so 640x360 becomes 328x184.
				int viewwidth = Configuration.getScreenWidth() - scrollview.getRefreshableView().getPaddingLeft() * 2 - Utils.getDIP(16) * 2;
				viewwidth = (int) (viewwidth / dm.density);
				int viewheight = ((viewwidth * height) / width);														
				StringBuilder old = new StringBuilder();
				old.append("&width=");
				old.append(width);
				old.append("&height=");
				old.append(height);
				StringBuilder replacewith = new StringBuilder();
				replacewith.append("&width=");
				replacewith.append(viewwidth);
				replacewith.append("&height=");
				replacewith.append(viewheight);
				// String.replace rewrites every occurrence in the whole text, so all matching
				// query pairs, encoded pairs and width/height attributes are changed, not only
				// those inside the iframe.
				aText = aText.replace(old, replacewith);
				old = new StringBuilder();
				old.append("%26width%3D");
				old.append(width);
				old.append("%26height%3D");
				old.append(height);
				replacewith = new StringBuilder();
				replacewith.append("%26width%3D");
				replacewith.append(viewwidth);
				replacewith.append("%26height%3D");
				replacewith.append(viewheight);
				aText = aText.replace(old, replacewith);
				// The encoded 640x360 default is also rewritten to the new encoded size, even when
				// the given size differs.
				aText = aText.replace("%26width%3D640%26height%3D360", replacewith);
				old = new StringBuilder();
				old.append(" width=\"");
				old.append(width);
				old.append("\"");
				replacewith = new StringBuilder();
				replacewith.append(" width=\"");
				replacewith.append(viewwidth);
				replacewith.append("\"");
				aText = aText.replace(old, replacewith);
				old = new StringBuilder();
				old.append(" height=\"");
				old.append(height);
				old.append("\"");
				replacewith = new StringBuilder();
				replacewith.append(" height=\"");
				replacewith.append(viewheight);
				replacewith.append("\"");
				aText = aText.replace(old, replacewith);
			}				
		}
		return aText;
	}
	
	@SuppressLint("SetJavaScriptEnabled") private void loadDetailView(View view, final BaseItem newsItem) {
		
		if (newsItem == null) {
			Diagnostics.e(TAG, "loadDetailView, newsItem==null");
			return;
		}
		
		// Logs a "story" event on each call, including gallery pages and theme reloads.
		EventLog.trackEvent("story", mChannelId, null);
		if (view instanceof PullToRefreshScrollView) {
			PullToRefreshScrollView scrollview = (PullToRefreshScrollView) view;
			// The header shows the previous item's title and the footer the next one's; at an end
			// the unused side is hidden. Example with three items: index 0 hides the header and
			// labels the footer with item 1; index 2 hides the footer and labels the header with
			// item 1; a single item hides both.
			int index = mItems.indexOf(newsItem);
			if (index != -1) {
				BaseItem prevItem = null;
				BaseItem nextItem = null;
				if (index == 0) {
					scrollview.getHeaderLayout().setAllViewsGone();
					if (index + 1 < mItems.size()) {
						nextItem = mItems.get(index + 1);
					} else {
						scrollview.getFooterLayout().setAllViewsGone();
					}
				} else if (index == mItems.size() - 1) {
					scrollview.getFooterLayout().setAllViewsGone();
					prevItem = mItems.get(index - 1);
				} else {
					if (index + 1 < mItems.size()) {
						nextItem = mItems.get(index + 1);
					} else {
						scrollview.getFooterLayout().setAllViewsGone();
					}
					prevItem = mItems.get(index - 1);
				}
				if (mIsTabletDevice) {
					scrollview.getHeaderLayout().setMargins(mMargin, mMargin);
					scrollview.getFooterLayout().setMargins(mMargin, mMargin);
				}
				if (prevItem != null) {
					String title = (Html.fromHtml(prevItem.getTitle())).toString();				
					scrollview.getHeaderLayout().setRefreshingLabel(title);
					scrollview.getHeaderLayout().setReleaseLabel(title);
					scrollview.getHeaderLayout().setPullLabel(title);									
				}
				if (nextItem != null) {
					String title = (Html.fromHtml(nextItem.getTitle())).toString();				
					scrollview.getFooterLayout().setRefreshingLabel(title);
					scrollview.getFooterLayout().setReleaseLabel(title);
					scrollview.getFooterLayout().setPullLabel(title);					
				}
			} else {
				scrollview.getHeaderLayout().setAllViewsGone();
				scrollview.getFooterLayout().setAllViewsGone();				
			}
		}
		// Only non-contained items wire the action bar, so loading gallery pages does not replace
		// the outer item's buttons.
		if (!newsItem.isContainedItem()) {
			View v;
			// Sharing is enabled only when the item has a link; the resolveActivity check skips
			// the chooser when no app can take plain text.
			if (newsItem.getItemLink().length() > 0) {
				v = enableIcon(R.id.ab_share, true);
			} else {
				v = enableIcon(R.id.ab_share, false);				
			}
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						final String itemLink = newsItem.getItemLink();
						final String itemText = itemLink + "\nvia Express News";
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, newsItem.getTitle());
						i.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
						if (i.resolveActivity(getContext().getPackageManager()) != null) {
							// open application picker dialog
							NewsDetailController.this.startActivity(Intent.createChooser(i, "Share"));				
						}
					}
				});
			}
			// Each tap moves one step through mFontSizes and wraps from 24 back to 16. The size is
			// saved, then applied to the pager pages or to the article WebView, which is
			// invalidated at once and again 100ms later.
			v = enableIcon(R.id.ab_fontsize, true);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (mCurView != null) {
							mFontSizeIndex++;
							if (mFontSizeIndex >= mFontSizes.length) {
								mFontSizeIndex = 0;
							}
							mTextSize = mFontSizes[mFontSizeIndex];
							Preferences.setSimplePref("default-font-size", mTextSize);
							TvViewPager pager = (TvViewPager) mCurView.findViewById(R.id.view_pager);
							if (pager != null && mGalleryAdapter != null) {
								mGalleryAdapter.updateFontSize(pager);
							} else {
								final WebView wv = (WebView) mCurView.findViewById(R.id.webview_instance);
								if (wv != null) {
									wv.getSettings().setDefaultFontSize(mTextSize);
									wv.invalidate();
									ChannelCaster.postRunnable(new Runnable() {
										public void run() {
											wv.invalidate();
										}
									}, 100);
								}
							}				
						}
					}
				});
			}	
		}
		TextView tv = (TextView) view.findViewById(R.id.preview_title);
		if (tv != null) {
			String title = newsItem.getTitle();
			if (title.length() > 0) {
				tv.setText(Html.fromHtml(title));
				tv.setVisibility(View.VISIBLE);
				// Contained items get a fixed gray title instead of the theme colour.
				if (newsItem.isContainedItem()) {
					tv.setTextColor(Color.rgb(51, 51, 51));
				}
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		if (newsItem.isVideo()) {
			View video_ind = view.findViewById(R.id.image_video_ind);
			if (video_ind != null) {
				video_ind.setVisibility(View.VISIBLE);
			}			
		}
		tv = (TextView) view.findViewById(R.id.preview_byline);
		if (tv != null) {
			String author = newsItem.getAuthor();
			String source;
			// Builds "By <author>" with the author in bold, then the source on its own line; the
			// view is hidden when both are empty.
			SpannableStringBuilder sb = new SpannableStringBuilder(); 
			if (author.length() > 0) {
				sb.append("By ");
				int start = sb.length();
				sb.append(author);                 
			    sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, sb.length(), 0);
			}
			source = newsItem.getProperty("source");
			if (source.length() > 0) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(source);
			}
			if (sb.length() > 0) { 
				tv.setText(sb);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		tv = (TextView) view.findViewById(R.id.preview_timestamp);
		if (tv != null) {
			// A zero timestamp hides the field. The "daily" style shows weekday, month, day and
			// year formatted in UTC; other items use the app's local date and time helpers. Both
			// are upper-cased.
			if (newsItem.getTimestampLong() != 0) {
				if (newsItem.getProperty("t-style").equals("daily")) {
					Date date = new Date(newsItem.getTimestampLong());
					DateFormat sdf = new SimpleDateFormat("EEE LLL d, yyyy");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					tv.setText(sdf.format(date).toUpperCase());
				} else {
					Date dt = new Date(newsItem.getTimestampLong());	        
					tv.setText((Utils.formatDateLong(getContext(), dt, true) + " " + Utils.formatTime(getContext(), dt)).toUpperCase());				
				}
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		tv = (TextView) view.findViewById(R.id.copyright);
		if (tv != null) {
			String copyright = newsItem.getProperty("copyright");
			if (copyright.length() > 0) {
				tv.setText(copyright);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		ImageView icon = (ImageView) view.findViewById(R.id.channel_icon);
		String channelId = newsItem.getProperty("channel");
		if (icon != null && channelId.length() > 0) {
			// Channel icon URL by density as for the logo; a cached bitmap is shown directly,
			// otherwise ImageLoader fetches it into the view.
			String url = ("http://images.example/icons/DENSITY/CHANNELID.png").replace("CHANNELID", channelId);
			if (Configuration.isXHighDensity()) {
				// xhdpi						
				url = url.replace("DENSITY", "96X96");
			} else if (Configuration.isXXHighDensity()) {
				// xxhdpi						
				url = url.replace("DENSITY", "144X144");
			} else {
				// default to hdpi						
				url = url.replace("DENSITY", "72X72");							
			}
			Bitmap b = EnclosureImageCache.getInstance().getBitmap(url);
			if (b != null) {
				icon.setImageBitmap(b);				
				icon.setVisibility(View.VISIBLE);
			} else {
				ImageLoader.displayImage(url, getActivity(), icon);				
			}
		}
		if (newsItem.isGalleryItem()) {
			LinearLayout position_container = (LinearLayout) view.findViewById(R.id.position_container);
			// A new position label is added to the container; updatePosition writes "n of m" into
			// the container's first child.
			tv = new TextView(getContext());
			if (mDarkTheme) {
				tv.setTextColor(Color.rgb(193, 193, 193));				
			} else {
				tv.setTextColor(Color.rgb(128, 128, 128));				
			}
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			position_container.addView(tv);
			// The pager's pages come from the item's comma-separated "contents" ids.
			mGalleryAdapter = new ItemsPagerAdapter(newsItem.getProperty("contents"));
			TvViewPager pager = (TvViewPager) view.findViewById(R.id.view_pager); 
			pager.setAdapter(mGalleryAdapter);
			pager.setCurrentItem(0);
		} else {
			// Contained items are gallery pages themselves, so they keep the adapter that the
			// outer gallery item set.
			if (!newsItem.isContainedItem()) {
				mGalleryAdapter = null;	
			}
			String aText = newsItem.getStoryText();
			if (aText != null && aText.length() > 0) {
		    	// Undoes escaped ampersands and turns protocol-relative image sources into http so
		    	// they load with a null base URL.
		    	aText = aText.replace("&amp;", "&").replace("src=\"//", "src=\"http://");
		    								
		    	StringBuilder sbContent = new StringBuilder();
		    	String htmlBegin = HTMLBegin;
		    	int color;
		    	if (mDarkTheme) {
		    		color = Color.rgb(193, 193, 193);		    		
		    	} else {
		    		color = Color.rgb(51, 51, 51);		    		
		    	}
				// toHexString of an opaque colour gives eight digits with "ff" alpha first;
				// substring(2) keeps the RGB part. Example: rgb(51,51,51) gives "ff333333", which
				// becomes "333333".
				String hColor = Integer.toHexString(color).substring(2);
				htmlBegin = htmlBegin.replace("@TEXT_COLOR@", hColor);
		    	if (mDarkTheme) {
		    		color = Color.rgb(255, 255, 255);		    		
		    	} else {
		    		color = Color.rgb(51, 51, 51);		    		
		    	}
				hColor = Integer.toHexString(color).substring(2);
				htmlBegin = htmlBegin.replace("@LINK_COLOR@",hColor);
				// Example: a smallest width of 360dp gives images a 328px maximum width in page
				// units.
				htmlBegin = htmlBegin.replace("@MAXWIDTH@",Integer.toString(mSwDp - 32));
				sbContent.append(htmlBegin);  
				// On screens under 640dp, every iframe with a nonzero width and height is shrunk
				// to the column. The first ` width="` and ` height="` after each iframe start are
				// read (offsets 8 and 9 are those prefixes' lengths), and each size found is then
				// passed to the rescaling helper.
				if (mSwDp < 640) {
					int iframe_start = aText.indexOf("<iframe");
					if (iframe_start != -1) {
						
						ArrayList<Rect> sizes = new ArrayList<Rect>();
						while (iframe_start != -1) {
   		 				
							int istart,iend;						
							int width = 0;
							int height = 0;
							istart = aText.indexOf(" width=\"", iframe_start);
							if (istart != -1) {
								iend = aText.indexOf("\"", istart + 8);
								width = Utils.ParseInteger(aText.substring(istart + 8,iend));
							}
							istart = aText.indexOf(" height=\"", iframe_start);
							if (istart != -1) {
								iend = aText.indexOf("\"", istart + 9);
								height = Utils.ParseInteger(aText.substring(istart + 9,iend));
							}
							if (width != 0 && height != 0) {
								sizes.add(new Rect(0,0,width,height));
							}
							iframe_start = aText.indexOf("<iframe ", iframe_start + 8);
						}
						for (Rect r : sizes) {
							aText = fixupIFrame(aText, r.width(), r.height());				
						}
					}
				}
		    	// Every "ext_ref" substring becomes "a", so those tags render as ordinary links.
		    	aText = aText.replace("ext_ref", "a");
				sbContent.append(aText);
				sbContent.append(HTMLEnd); 
				String domain = null;
				WebView wv = (WebView) view.findViewById(R.id.webview_instance);
				if (wv != null) {
					// The WebView takes no focus and draws no scrollbar; font family and size come
					// from settings, with mTextSize as the default size.
					wv.setFocusable(false);
					wv.setFocusableInTouchMode(false);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setStandardFontFamily("sans");
					wv.getSettings().setDefaultFontSize(mTextSize);
					wv.setVerticalScrollBarEnabled(false);
					wv.loadDataWithBaseURL(domain, sbContent.toString(),  "text/html", "UTF-8", null);							
				}
			}
		}
		final View image_container = view.findViewById(R.id.image_container);
		if (image_container != null) {
			if (!newsItem.isGalleryItem() && newsItem.getImageUrl().length() > 0) {
				final ImageView imageView = (ImageView) view.findViewById(R.id.preview_image);
				if (imageView != null) {	
					// try to load from enclosure cache to save a loading layout change...
					StringBuilder urlKey = new StringBuilder(newsItem.getImageUrl());
					// Cache key is the image URL plus the decode size twice; the size is 350dp
					// capped at 720px. Example: density 2 gives 700, density 3 gives 1050, capped
					// to 720.
					int size = Math.min(Utils.getDIP(350), 720);					
					urlKey.append("_");
					urlKey.append(size);
					urlKey.append("_");
					urlKey.append(size);
					final Bitmap bitmap = EnclosureImageCache.getInstance().getBitmap(urlKey.toString());
					if (bitmap != null) {
						// A cached bitmap skips the loader. After 100ms it is set with centre crop
						// for landscape or square images and matrix for portrait, and the
						// container is made 3/4 of the column width (9/16 for galleries). Example:
						// 720px screen, no margin, gives 540px.
						ImageLoader.removeView(imageView);
						ChannelCaster.postRunnable(new Runnable() {
							public void run() {
								int w = bitmap.getWidth();
								int h = bitmap.getHeight();
								imageView.setImageBitmap(bitmap);
	
								if (w >= h) {
									imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								} else {
									imageView.setScaleType(ImageView.ScaleType.MATRIX);
								}
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image_container.getLayoutParams();
								if (mNewsItem.isGalleryItem()) {
									params.height = ((Configuration.getScreenWidth() - mMargin*2) * 9) / 16;									
								} else {
									params.height = ((Configuration.getScreenWidth() - mMargin*2) * 3) / 4;
								}
								image_container.setVisibility(View.VISIBLE);								
							}
						}, 100);
					} else if (Utils.isNetworkConnected()) {
						// The tag links the image to its container so ImageCallback.onReady can
						// size and show it; until then the container is a 48dp invisible
						// placeholder. Offline with no cached copy, the container keeps its layout
						// size.
						imageView.setTag(image_container);
						ImageLoader.displayImage(new ImageCallback(newsItem.getImageUrl(), imageView), imageView);
						image_container.getLayoutParams().height = Utils.getDIP(48);
						image_container.setVisibility(View.INVISIBLE);
					}
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Video items start playback; others open the photo viewer with the
							// current item's image arrays, starting at this item's position.
							if (newsItem.isVideo()) {
								VideoHelper.startVideo(v.getContext(),newsItem.getVideoUrl(),null);
								EventLog.trackEvent("playvideo", mChannelId, null);
							} else {
								if (mNewsItem != null) {
									Intent photoDetails = new Intent(v.getContext(), PhotoDetails.class);
									photoDetails.putExtra("image-url-array", mNewsItem.getImageUrlArray());
									photoDetails.putExtra("image-caption-array", mNewsItem.getImageCaptionArray());
									photoDetails.putExtra("image-position", mNewsItem.getImagePositionFromId(newsItem.getId()));
									photoDetails.putExtra("channelid", mChannelId);
									v.getContext().startActivity(photoDetails);
								}
							}
						}
					});
				}
			} else {
				// Galleries and items without an image keep only a 48dp invisible spacer.
				image_container.getLayoutParams().height = Utils.getDIP(48);  
				image_container.setVisibility(View.INVISIBLE);
			}
		}		
		final String link = newsItem.getProperty("link");
		Button readMore = (Button) view.findViewById(R.id.read_more);
		// Read more appears only for partial Articles that have a "link"; it opens the link in the
		// app's WebViewActivity.
		if (newsItem instanceof Article) {
			if (((Article)newsItem).isFullStory()) {
				readMore.setVisibility(View.GONE);
			} else {
				if (link != null && link.length() > 0) {
					readMore.setVisibility(View.VISIBLE);
					readMore.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// open internal webview activity
							Intent intent = new Intent(getContext(), WebViewActivity.class);	
							intent.putExtra("url", link);
							intent.putExtra("channelid", mChannelId);
							NewsDetailController.this.startActivity(intent);																				
						}
					});
				} else {
					readMore.setVisibility(View.GONE);
				}
			}
		} else {
			readMore.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Pull down shows the previous item and pull up the next. At the list ends or with mCurIndex
	 * -1 the refresh just completes. Otherwise the neighbour view is built, added to the
	 * container, and slid in while the current one slides out. mCurIndex, mCurView and mNewsItem
	 * change only when the slide-in animation ends, after the old view's pager adapter is detached
	 * and the old view is removed.
	 */
	PullToRefreshBase.OnRefreshListener2<TvScrollView> scrolllistener = new PullToRefreshBase.OnRefreshListener2<TvScrollView>() {

		public void onPullDownToRefresh(PullToRefreshBase<TvScrollView> refreshView) {
			
	    	try {
				if (mCurIndex == -1 || mCurIndex == 0) {
					refreshView.onRefreshComplete();    			
				} else {
					if (mCurView != null) {
						WebView wv = (WebView) mCurView.findViewById(R.id.webview_instance);
						if (wv != null) {
							// The leaving article's WebView is paused before the swap.
							WebViewActivity.onPauseWebview(wv);
						}						
					}
					final FrameLayout container = (FrameLayout) findViewById(R.id.detail_container);
					if (container != null && mCurIndex-1 >= 0 && mCurIndex-1 < mItems.size()) {
						final BaseItem nextItem = mItems.get(mCurIndex-1);
						int layout_id = R.layout.news_article_include;
						if (nextItem.isGalleryItem()) {
							layout_id = R.layout.news_gallery_include;
						}
						final View nextview = createDetailView(layout_id);
						loadDetailView(nextview, nextItem);
						container.addView(nextview);
						// The title bar is brought back and the scroll tracking reset so the new
						// item starts with the bar visible.
						if (getTitlebarHeader() != null && getTitlebarHeader().getVisibility() == View.GONE) {
							AnimationUtils.slideInDown(getTitlebarHeader(), null, 0);
						}
						mScrollDir = 0;	
						mCurScrollPos = 0;								
						AnimationUtils.slideOutDown(mCurView, null, 0);
						AnimationUtils.slideInDown(nextview, new SimpleAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								try {
									TvViewPager pager = (TvViewPager) mCurView.findViewById(R.id.view_pager);
									if (pager != null) {
										pager.setAdapter(null);
									}
									container.removeView(mCurView);
									mCurIndex--;
									mCurView = nextview;
									mNewsItem = nextItem;
									if (mGalleryAdapter != null) {
										// Refreshes the "n of m" label of the gallery adapter, if
										// one is set.
										mGalleryAdapter.updatePosition();
									}
								} catch (Exception e) {
									Diagnostics.e(TAG, e);
								}
							}
						}, 0);
					}				
				}
			} catch (Throwable e) {
				Diagnostics.e(TAG, e);
			}
		}

		public void onPullUpToRefresh(PullToRefreshBase<TvScrollView> refreshView) {
	    	try {
				if (mCurIndex == -1 || mCurIndex == mItems.size() - 1) {
					refreshView.onRefreshComplete();    				
				} else {					
					if (mCurView != null) {
						WebView wv = (WebView) mCurView.findViewById(R.id.webview_instance);
						if (wv != null) {
							WebViewActivity.onPauseWebview(wv);
						}						
					}
					final FrameLayout container = (FrameLayout) findViewById(R.id.detail_container);
					if (container != null && mCurIndex+1 >= 0 && mCurIndex+1 < mItems.size()) {
						final BaseItem nextItem = mItems.get(mCurIndex+1);
						int layout_id = R.layout.news_article_include;
						if (nextItem.isGalleryItem()) {
							layout_id = R.layout.news_gallery_include;
						}
						final View nextview = createDetailView(layout_id);
						loadDetailView(nextview, nextItem);
						container.addView(nextview);
						if (getTitlebarHeader() != null && getTitlebarHeader().getVisibility() == View.GONE) {
							AnimationUtils.slideInDown(getTitlebarHeader(), null, 0);
						}
						mScrollDir = 0;	
						mCurScrollPos = 0;								
						AnimationUtils.slideOutUp(mCurView, null, 0);
						AnimationUtils.slideInUp(nextview, new SimpleAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								try {
									TvViewPager pager = (TvViewPager) mCurView.findViewById(R.id.view_pager);
									if (pager != null) {
										pager.setAdapter(null);
									}
									container.removeView(mCurView);
									mCurIndex++;
									mCurView = nextview;
									mNewsItem = nextItem;
									if (mGalleryAdapter != null) {
										mGalleryAdapter.updatePosition();
									}
								} catch (Exception e) {
									Diagnostics.e(TAG, e);
								}
							}
						}, 0);
					}				
				}
 			} catch (Throwable e) {
 				Diagnostics.e(TAG, e);
 			}

		}
	};
	
    /**
     * Centres content on big screens. Xlarge layouts get (screen width - min(shorter side, 600dp))
     * / 2; large layouts the same but at least 36dp; others 0. Example at density 1: 1280x800
     * xlarge gives (1280-600)/2 = 340; 600x1024 large gives 0, raised to 36.
     */
    private void onSetMargins(View view) {
    	try {
    		if (view != null) {
    			mMargin = 0;
    			int dp600 = Utils.getDIP(600);
				int min = Math.min(Configuration.getScreenWidth(), Configuration.getScreenHeight());
				if (min > dp600) {
					min = dp600;
				}									
				if (Configuration.isXLargeLayout()) {
					mMargin = (Configuration.getScreenWidth() - min) / 2;
				} else if (Configuration.isLargeLayout()) {
					int margin = Utils.getDIP(36);
					mMargin = (Configuration.getScreenWidth() - min) / 2;
					if (mMargin < margin) {
						mMargin = margin;
					}
				}
	   			view.setPadding(mMargin, 0, mMargin, 0);			
    		}
		} catch (Throwable e) {
			Diagnostics.e(TAG, e);			
		}    	
    }	


	/**
	 * Loads a preview image at the same decode size as the cache key in loadDetailView and sizes
	 * its container when the bitmap arrives.
	 */
	class ImageCallback extends ImageLoader.AbsLoadImageCallback {

		String url;

		public ImageCallback(String url, View v) {
			// The view's context is cast to Activity, so the view must belong to an Activity.
			super(null, (Activity) v.getContext(), v);
			this.url = url;
		}

		@Override
		public String getUrl() {
			return this.url;
		}
		
		@Override
		public Rect getScaledRect() {
			int size = Math.min(Utils.getDIP(350), 720);					
			return new Rect(0,0,size,size);
		}

		@Override
		public void stub() {

		}

		@Override
		protected void onReady(Bitmap bitmap) {
			try {
				ImageView iv = (ImageView) view;
				// The container comes from the image's tag; if no tag is set, the bitmap is not
				// applied here.
				View parent = (View) iv.getTag();
				if (parent != null) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
					if (mNewsItem.isGalleryItem()) {
						params.height = ((Configuration.getScreenWidth() - mMargin*2) * 9) / 16;									
					} else {
						params.height = ((Configuration.getScreenWidth() - mMargin*2) * 3) / 4;
					}
					parent.setVisibility(View.VISIBLE);
					if (bitmap.getWidth() >= bitmap.getHeight()) {
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
						iv.setScaleType(ImageView.ScaleType.MATRIX);
					}
					iv.setImageBitmap(bitmap);
					// A taller image container changes the gallery page height, so the pager
					// height is recomputed.
					TvViewPager pager = (TvViewPager) mCurView.findViewById(R.id.view_pager);
					if (pager != null && mGalleryAdapter != null) {
						mGalleryAdapter.updateContainerHeight(pager);	
					}					
				}
			} catch (OutOfMemoryError e) {
				// On out-of-memory the loader's memory recovery is run instead of letting the
				// error escape.
				e.printStackTrace();
				Utils.tryMemoryRecovery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


    /**
     * Recomputes the gallery height when a page finishes loading and routes link taps out of the
     * article view.
     */
    class MyWebViewClient extends WebViewClient {
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// Page content height is known only after loading, so the pager height is recomputed
    		// here.
    		TvViewPager pager = (TvViewPager) mCurView.findViewById(R.id.view_pager);
    		if (pager != null && mGalleryAdapter != null) {
    			mGalleryAdapter.updateContainerHeight(pager);	
    		}    		
    	}

    	@Override     
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		try {
    			
    			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
    				Diagnostics.d(TAG, "shouldOverrideUrlLoading, url=" + url);	    		
    			}
    			// Web links are ignored unless the OLWebView saw a touch, which is then cleared;
    			// otherwise they open in WebViewActivity. Other schemes go to any app that can
    			// view them. Returning true keeps the article WebView on its page; false after an
    			// error lets it load the URL itself.
    			if (url.startsWith("http://") || url.startsWith("https://")) {
    				if (view instanceof OLWebView) {
    					if (!((OLWebView)view).isTouched()) {
    						return true;
    					} else {
    						((OLWebView)view).resetIsTouched();
    					}    					
    				}
    				// open internal webview activity
    				Intent intent = new Intent(getContext(), WebViewActivity.class);	
    				intent.putExtra("url", url);
    				intent.putExtra("channelid", mChannelId);
    				NewsDetailController.this.startActivity(intent);																				
    			} else {
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				intent.setData(Uri.parse(url));
    				if (intent.resolveActivity(getContext().getPackageManager()) != null) {
    					NewsDetailController.this.startActivity(intent);
    				}
    			}
    			return true;
    		} catch (Exception e) {
    			Diagnostics.e(TAG, e);			
    		}
    		return false;
    	}     
    }	

    class MyWebChromeClient extends WebChromeClient {
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		// The article view never shares the location.
    		callback.invoke(origin, false, false);
    	}
    	
    	// Script dialogs are not shown; each is answered at once so the page's script goes on.
    	@Override
    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    		Diagnostics.d(TAG, "onJsAlert(), message=" + message);
    		result.confirm();
    		return true;
    	}

    	@Override
    	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    		Diagnostics.d(TAG, "onJsConfirm(), message=" + message);
    		// Cancelling makes the page's confirm() return false.
    		result.cancel();
    		return true;
    	}

    	@Override
    	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
    		Diagnostics.d(TAG, "onJsPrompt(), message=" + message);
    		// Cancelling makes the page's prompt() return null.
    		result.cancel();
    		return true;
    	}
    	
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
    			Diagnostics.d(TAG, "onExceededDatabaseQuota");
    		}
    		// Requests under 10 MiB (10,485,760 bytes) are granted the estimated size; larger ones
    		// keep the current quota.
    		if (estimatedSize < 1024*1024*10) {
    			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
    				Diagnostics.d(TAG, "MyWebChromeClient - update quota to estimatedSize=" + estimatedSize);
    			}
    			quotaUpdater.updateQuota(estimatedSize);    			
    		} else {
    			Diagnostics.w(TAG, "MyWebChromeClient - quota exceeded");
    			quotaUpdater.updateQuota(currentQuota);
    		}
    	}
    } 

    /**
     * Pages of a gallery item. Each page object is an item id, each page view is tagged with that
     * id, and isViewFromObject matches the two. mCurPosition is the primary page, -1 until one is
     * set.
     */
    class ItemsPagerAdapter extends PagerAdapter {
    	final ArrayList<BaseItem> mItems = new ArrayList<BaseItem>();
    	int mCurPosition = -1;    	

    	public ItemsPagerAdapter(String contentids) {
    		// Ids missing from the cache are skipped, so the page count can be lower than the id
    		// count.
    		String[] ids = contentids.split(",");
    		for (String id : ids) {
    			BaseItem item = mCache.getItem(id);
    			if (item != null) {
    				mItems.add(item);
    			}
    		}
    	}
    	
    	/**
    	 * Updates the current page and its neighbours, which the pager may keep built; positions
    	 * out of range are skipped.
    	 */
    	public void updateFontSize(ViewGroup pager) {
    		updateFontSize(pager, mCurPosition);
    		updateFontSize(pager, mCurPosition-1);
    		updateFontSize(pager, mCurPosition+1);
    	}
    	
    	private void updateFontSize(ViewGroup pager, int position) {
    		if (position >= 0 && position < mItems.size()) {
    			final String name = mItems.get(position).getId();
    			View view = pager.findViewWithTag(name);
				final WebView wv = (WebView) view.findViewById(R.id.webview_instance);
				if (wv != null) {
					wv.getSettings().setDefaultFontSize(mTextSize);
					wv.invalidate();
					ChannelCaster.postRunnable(new Runnable() {
						public void run() {
							wv.invalidate();
						}
					}, 100);
				}
    		}    		
    	}    	
    	
    	public void updateContainerHeight(final ViewGroup pager) {
        	ChannelCaster.postRunnable(new Runnable() {
        		public void run() {
        			try {
						if (mCurPosition >= 0 && mCurPosition < mItems.size()) {
							BaseItem item = mItems.get(mCurPosition);
							View view = pager.findViewWithTag(item.getId());
							if (view != null) {
								WebView wv = (WebView) view.findViewById(R.id.webview_instance);
								LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) pager.getLayoutParams();
								LinearLayout.LayoutParams wv_params =  (LinearLayout.LayoutParams) wv.getLayoutParams();
								int height = (int) (wv.getContentHeight() * wv.getScale());
								height += wv_params.topMargin + wv_params.bottomMargin;
								View v = view.findViewById(R.id.image_container);
								int ich = v.getHeight();
								height += ich;
								ich = view.findViewById(R.id.preview_title).getHeight();
								height += ich;       							
								ich = view.findViewById(R.id.copyright).getHeight();
								height += ich; 
								int minHeight = mCurView.getHeight() - pager.getTop();
								if (height < minHeight) {
									height = minHeight;
								} else {
									height +=  Utils.getDIP(48);
								}
								params.height = height;
								pager.setLayoutParams(params);
							}
						}   				
					} catch (Throwable e) {
						Diagnostics.e(TAG, e);
					}        			
        		}
        	}, 100);			
    	}
    	
    	/**
    	 * One-based label. Example: position 0 of five pages shows "1 of 5"; before any primary
    	 * page it reads "0 of 5".
    	 */
    	public void updatePosition() {
			LinearLayout position_container = (LinearLayout) mCurView.findViewById(R.id.position_container);
			if (position_container != null) {
				TextView tv = (TextView) position_container.getChildAt(0);
				StringBuilder sb = new StringBuilder();
				sb.append(mCurPosition + 1);
				sb.append(" of ");
				sb.append(mItems.size());
				tv.setText(sb);
			}
    	}
    	
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object item) {
			Object o = view.getTag();
			if (o != null) {
				return o.equals(item);
			}
			return false;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Finds the page view through the id tag set in instantiateItem.
			String name = mItems.get(position).getId(); 			
			Diagnostics.w("ItemsPagerAdapter","destroyItem " + name);
			View view = container.findViewWithTag(name);						
			if (view != null) {									
				container.removeView(view);
			}			
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {			
			// Runs only when the primary page changes, then resizes the pager and updates the
			// label.
			if (mCurPosition != position) {
				mCurPosition = position;				
				updateContainerHeight(container);
				updatePosition();
			}
		}
	
		/**
		 * Builds a page with the gallery item layout through createDetailView and loadDetailView,
		 * tags it with the item id and returns that id as the page key.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BaseItem item = mItems.get(position);
			View view = createDetailView(R.layout.news_gallery_item);
			loadDetailView(view, item);
			container.addView(view);
			view.setTag(item.getId());
			return item.getId();
		}
    }      

}
