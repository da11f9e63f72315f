/*
 * Holds the app's configuration as static state: a string map of named properties, plus cached
 * facts about the screen, device and install. The map is filled on first use from a packaged XML
 * resource, and then the edition and region saved in shared preferences are written over it.
 * Nearly every getter reads one key through getProperty, which returns "" for a missing key and
 * treats a flag as on only when its value is exactly "1". The first call to getApplicationContext
 * runs that load, so any method that needs a context also loads the properties. Screen and density
 * answers are worked out once and then kept.
 */
package com.handmark.mpp.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Installation;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("InlinedApi")
public class Configuration {
	private static final String TAG = "Configuration";

	private static final String initialcall_send_noitems = "initialcall-send-noitems";
	private static final String max_items_per_folder = "max-items-per-folder";

	private static final String property = "property";
	private static final String refid = "refid";
	private static final String distribution = "distribution";
	private static final String carrier = "carrier";
	private static final String svn_revision = "svn-revision";
	private static final String platform_version = "platform-version";
	private static final String sdlocation = "sdlocation";
	private static final String help_url = "help_url";
	private static final String help_faq_url = "help_faq_url";
	private static final String termsConditions_launchPromptEnabled = "termsConditions.launchPromptEnabled";
	private static final String contentLiscense_link = "contentLiscense.link";
	private static final String termsConditions_aboutEnabled = "termsConditions.aboutEnabled";
	private static final String termsConditions_link = "termsConditions.link";
	private static final String flurry_partnerid = "flurry_partnerid";
	private static final String promptToRate_brandEnabled = "promptToRate.brandEnabled";
	private static final String promptToRate_distEnabled = "promptToRate.distEnabled";
	private static final String promptToRate_upgradeResetsCounter = "promptToRate.upgradeResetsCounter";
	private static final String dupitems_enabled = "dupItemEnabled";
	private static final String upgrade_reset_user = "upgrade_reset_user";
	private static final String upgrade_clear_cache = "upgrade_clear_cache";
	private static final String cache_monitor_limit = "cache_monitor_limit";
	private static final String mpp_suffix = "mpp-suffix";
	private static final String mpp_environment = "mpp-environment";
	private static final String mpp_cat = "mpp-cat";
	private static final String mpp_parent = "mpp-parent";
	private static final String mpp_edition = "mpp-edition";
	private static final String mpp_version = "mpp-version";
	private static final String mpp_maxrating = "mpp-maxsize";
	private static final String mppregion = "mpp-region";
	private static final String short_url_host = "short_url_host";
	private static final String facebook_app_id = "facebook_app_id";
	private static final String twitter_secret = "twitter_secret";
	private static final String twitter_key = "twitter_key";
	private static final String youtube_key = "youtube_key";
	private static final String flickr_key = "flickr_key";
	private static final String our_twitter_id = "our_twitter_id";
	private static final String debug = "debug";

	private static final String user_agent = "user_agent";
	private static final String upgrade_xml_url = "upgrade_xml_url";

	/**
	 * Null until the first SetProperty call creates it. InitializeProperties uses that null as its
	 * "not yet loaded" test.
	 */
	private static HashMap<String, String> config_properties = null;
	/**
	 * Read by the edition methods in list order. getEditionSelection indexes it directly, so
	 * positions must lie between 0 and getEditionSelectionCount() - 1.
	 */
	private static ArrayList<Edition> config_editions = new ArrayList<Edition>();
	/**
	 * When true, supportsEditions reports false however many editions are listed.
	 */
	private static boolean bContainsRegions = false;

	private static String mDeviceId = null;
	private static String mInstallId = null;
	private static String mPhoneNumber = null;
	private static String mOperatorName = null;
	public static boolean AirplaneMode = false;
	private static String mOEMInfo = null;
	/**
	 * Public flag that forces isConstrainedDevice to true whatever the screen is.
	 */
	public static boolean encounteredOME = false;

	/**
	 * True for a normal-size, medium-density screen, or once encounteredOME has been set.
	 */
	public static boolean isConstrainedDevice() {
		return isMediumPhone() || encounteredOME;
	}

	/**
	 * Not cached, so the result follows the current orientation. Example: a reported width of 1280
	 * on model KFTT in landscape, with a distribution containing "amazon", gives 1280 - 80 = 1200.
	 */
	public static int getScreenWidth() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int nRet = dm.widthPixels;

		if (getDistribution().toLowerCase().contains("amazon")) {
			if (isLandscape()) {
				// Adjust the usable width for Kindle Fire models in landscape.
				if (Build.MODEL.equals("KFJWI")) {
					nRet -= 90;
				} else if (Build.MODEL.equals("KFTT")) {
					nRet -= 80;
				}
			}
		}

		return nRet;
	}

	public static int getScreenHeight() {
		int nRet;
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		nRet = dm.heightPixels;

		// The tablet height adjustment sits in the else branch, so it never applies when the
		// distribution name contains "amazon".
		if (getDistribution().toLowerCase().contains("amazon")) {
			// Kindle Fire: leave out the bottom navigation bar.
			if (Build.MODEL.equals("Kindle Fire")) {
				nRet -= 60;
			}
		} else if (isTabletLayout()) {
			// Samsung Galaxy Tab (GT-P7500) height adjustment.
			if (Build.MODEL.equals("GT-P7500")) {
				nRet -= 48;
			}
		}

		return nRet;
	}

	/**
	 * A square display reports false from both isPortrait and isLandscape.
	 */
	public static boolean isPortrait() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return (dm.heightPixels > dm.widthPixels);
	}

	public static boolean isLandscape() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return (dm.widthPixels > dm.heightPixels);
	}

	private static Integer mYSwDp = null;

	/**
	 * Computed once from the adjusted width and height, so it ignores later rotation. Example: 800
	 * x 1280 pixels at density 2.0 gives min 800 / 2.0 = 400.
	 */
	public static int getSwDp() {
		if (mYSwDp == null) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			int screenWidth = getScreenWidth();
			int screenHeight = getScreenHeight();
			int smallestDimension = Math.min(screenWidth, screenHeight);
			mYSwDp = (int) (smallestDimension / dm.density);
		}
		return mYSwDp;
	}

	private static Boolean mIsNormal = null;

	/**
	 * Each size test masks screenLayout to its size bits and keeps the answer for the life of the
	 * process. Exactly one of small, normal, large or xlarge can be true, and all four are false
	 * for an undefined size.
	 */
	public static boolean isNormalLayout() {
		if (mIsNormal == null) {
			final android.content.res.Configuration SC = Resources.getSystem().getConfiguration();
			mIsNormal = (SC.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}
		return mIsNormal;
	}

	private static Boolean mIsLarge = null;

	public static boolean isLargeLayout() {
		if (mIsLarge == null) {
			final android.content.res.Configuration SC = Resources.getSystem().getConfiguration();
			mIsLarge = (SC.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
		return mIsLarge;
	}

	private static Boolean mIsXLarge = null;

	public static boolean isXLargeLayout() {
		if (mIsXLarge == null) {
			final android.content.res.Configuration SC = Resources.getSystem().getConfiguration();
			mIsXLarge = (SC.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
		return mIsXLarge;
	}

	private static Boolean mIsSmall = null;

	public static boolean isSmallLayout() {
		if (mIsSmall == null) {
			final android.content.res.Configuration SC = Resources.getSystem().getConfiguration();
			mIsSmall = (SC.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL;
		}
		return mIsSmall;
	}

	/**
	 * Large or xlarge counts as a tablet. This also selects the height adjustment in
	 * getScreenHeight.
	 */
	public static boolean isTabletLayout() {
		return (isXLargeLayout() || isLargeLayout());
	}

	public static boolean isMediumPhone() {
		return (isNormalLayout() && isMediumDensity());
	}

	private static Integer mYDPI = null;

	public static int getYDPI() {
		if (mYDPI == null) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			mYDPI = (int) dm.ydpi;
		}
		return mYDPI;
	}

	private static Integer mDensityDPI = null;

	/**
	 * The density tests below compare this cached densityDpi for exact equality, so a density
	 * between two buckets matches none of them.
	 */
	public static int getDensity() {
		if (mDensityDPI == null) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			mDensityDPI = dm.densityDpi;
		}

		return mDensityDPI;
	}

	private static Boolean mIsMediumDensity = null;

	public static boolean isMediumDensity() {
		if (mIsMediumDensity == null) {
			mIsMediumDensity = (getDensity() == DisplayMetrics.DENSITY_MEDIUM);
		}
		return mIsMediumDensity;
	}

	private static Boolean mIsHighDensity = null;

	public static boolean isHighDensity() {
		if (mIsHighDensity == null) {
			mIsHighDensity = (getDensity() == DisplayMetrics.DENSITY_HIGH);
		}
		return mIsHighDensity;
	}

	private static Boolean mIsXHighDensity = null;

	public static boolean isXHighDensity() {
		if (mIsXHighDensity == null) {
			mIsXHighDensity = (getDensity() == DisplayMetrics.DENSITY_XHIGH);
		}
		return mIsXHighDensity;
	}

	private static Boolean mIsXXHighDensity = null;

	public static boolean isXXHighDensity() {
		if (mIsXXHighDensity == null) {
			mIsXXHighDensity = (getDensity() == DisplayMetrics.DENSITY_XXHIGH);
		}
		return mIsXXHighDensity;
	}

	/**
	 * The saved values are applied after the packaged properties are loaded, so they replace any
	 * packaged mpp-edition or mpp-region. An empty saved string leaves the packaged value in
	 * place.
	 */
	private static void intialize(Context context) {
		// Step 1 - set the pkg properties for the app
		InitializeProperties();

		// Step 2 - apply the saved edition, if any
		SharedPreferences settings = AppSettings.getSharedPreferences(context);
		String szInitEdition = settings.getString(mpp_edition, "");
		if (szInitEdition.length() > 0) {
			SetProperty(mpp_edition, szInitEdition);
		}

		// Step 3 - apply the saved region, if any
		String szRegion = settings.getString(mppregion, "");
		if (szRegion.length() > 0) {
			SetProperty(mppregion, szRegion);
		}
	}

	private static Context mAppContext = null;
	private static Context mActivityContext = null;

	/**
	 * mAppContext is assigned before intialize runs. Nested calls back into this method from the
	 * property loader therefore return at once instead of initializing again.
	 */
	public static Context getApplicationContext() {
		if (mAppContext == null) {
			mAppContext = GatewayApp.getAppContext();
			intialize(mAppContext); // should only run once
		}
		return mAppContext;
	}

	/**
	 * Called first so the properties are loaded before any activity code reads them.
	 */
	public static void setActivityContext(Context ctx) {
		getApplicationContext(); //make sure we're initialized with properties
		mActivityContext = ctx;
	}

	public static Context getActivityContext() {
		return mActivityContext;
	}

	public static String sdlocation() {
		return getProperty(sdlocation);
	}

	public static String getPlatformVersion() {
		return getProperty(platform_version);
	}

	public static String getMppVersion() {
		return getProperty(mpp_version);
	}

	public static String getConsumerProductName() {
		return getProperty("consumer_product_name");
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getApplicationVersion() {
		String versionName = "";
		try {
			versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * These flag getters return true only for the exact string "1". A missing key gives "", which
	 * reads as false.
	 */
	public static boolean upgrade_clear_cache() {
		return getProperty(upgrade_clear_cache).equals("1");
	}

	public static boolean upgrade_reset_user() {
		return getProperty(upgrade_reset_user).equals("1");
	}

	public static String help_url() {
		return getProperty(help_url);
	}

	public static String help_faq_url() {
		return getProperty(help_faq_url);
	}

	public static String refid() {
		return getProperty(refid);
	}

	public static String carrier() {
		return getProperty(carrier);
	}

	public static boolean termsConditionsLaunchEnabled() {
		return getProperty(termsConditions_launchPromptEnabled).equals("1");
	}

	public static boolean termsConditionsAboutEnabled() {
		return getProperty(termsConditions_aboutEnabled).equals("1");
	}

	public static String getTermsConditionsLink() {
		return getProperty(termsConditions_link);
	}

	public static String getContentLiscenseLink() {
		return getProperty(contentLiscense_link);
	}

	public static String flurry_partnerid() {
		return getProperty(flurry_partnerid);
	}

	public static String ga_tracker_id() {
		return getProperty("GoogleAnalyticsTrackerId");
	}

	public static String getMaxSize() {
		return getProperty(mpp_maxrating);
	}

	public static int getRatingsDefaultCount() {
		return 8;
	}

	/**
	 * Prompting needs the brand flag set to "1". An empty distribution list then means every
	 * distribution, and otherwise the current distribution must match an entry exactly. Example:
	 * list "a,b" with distribution "b" gives true, but list "a, b" does not match "b" because
	 * entries are not trimmed.
	 */
	public static boolean rateItSupported() {
		boolean bRet = false;
		String szEnabled = getProperty(promptToRate_brandEnabled);
		if (szEnabled.equals("1")) {
			szEnabled = getProperty(promptToRate_distEnabled);

			// Was a dist list returned?
			if (szEnabled.length() > 0) {
				String[] dists = szEnabled.split(",");
				String curDist = getProperty(distribution);
				for (String d : dists) {
					if (d.equals(curDist)) {
						// Only enabled on dists listed in the clientprops file.
						bRet = true;
					}
				}
			} else {
				// Supported on all dists if, in the clientprops, there were no dists
				// listed.
				bRet = true;
			}
		}

		return bRet;
	}

	public static boolean upgradeResetPromptToRate() {
		return getProperty(promptToRate_upgradeResetsCounter).equals("1");
	}

	public static boolean dupItemsEnabled() {
		return getProperty(dupitems_enabled).equals("1");
	}

	public static String getEnvironment() {
		return getProperty(mpp_environment);
	}

	public static String getDistribution() {
		return getProperty(distribution);
	}

	/**
	 * Plain concatenation where missing parts become "". Example: parent "news", region "uk" and
	 * no suffix give "newsuk".
	 */
	public static String getParentCatalog() {
		return getProperty(mpp_parent) + getRegion() + getProperty(mpp_suffix);
	}

	public static String getCatalog() {
		return getProperty(mpp_cat) + getRegion() + getProperty(mpp_suffix);
	}

	public static String getRegion() {
		return getProperty(mppregion);
	}

	/**
	 * On first read with no saved edition, this builds one from the default locale and persists it
	 * through setEdition. Example: locale en_US gives "en-US". Later calls return the stored
	 * value.
	 */
	public static String getEdition() {
		String szEdition = getProperty(mpp_edition);
		if (szEdition.length() == 0) {
			Locale locale = Locale.getDefault();
			szEdition = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toUpperCase();
			setEdition(szEdition);
		}
		return szEdition;
	}

	/**
	 * Keeps the text before the first dash: "en-US" gives "en", and an edition with no dash is
	 * returned whole.
	 */
	public static String getLanguage() {
		String locale = getEdition();
		int i = locale.indexOf('-');
		if (i != -1) {
			locale = locale.substring(0, i);
		}
		return locale;
	}

	/**
	 * Stores "", so the next getEdition rebuilds the edition from the default locale and saves
	 * that.
	 */
	public static void clearEdition() {
		Diagnostics.d(TAG, "clearEdition");
		setEdition("");
	}

	/**
	 * Writes both the preference and the in-memory property, so getEdition sees the change at
	 * once. Nothing is written if no application context is available.
	 */
	public static void setEdition(String edition) {
		if (getApplicationContext() != null) {
			Diagnostics.d(TAG, "setEdition - " + edition);
			SharedPreferences settings = AppSettings.getSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(mpp_edition, edition);
			SharedPreferencesCompat.apply(editor);
			SetProperty(mpp_edition, edition);
		}
	}

	public static boolean isEditionSet() {
		String szEdition = getProperty(mpp_edition);
		return (szEdition.length() != 0);
	}

	public static boolean supportsEditions() {
		return !bContainsRegions && config_editions.size() > 1;
	}

	public static int getEditionSelectionCount() {
		return config_editions.size();
	}

	public static Edition getEditionSelection(int position) {
		return config_editions.get(position);
	}

	/**
	 * Linear search for an exact locale match with getEdition. Returns null if no listed edition
	 * matches.
	 */
	public static Edition getCurrentEdition() {
		String locale = getEdition();
		int count = config_editions.size();
		for (int i = 0; i < count; i++) {
			Edition edition = config_editions.get(i);
			if (edition.locale.equals(locale))
				return edition;
		}
		return null;
	}

	public static String getShortUrlHost() {
		return getProperty(short_url_host);
	}

	public static int cache_monitor_limit() {
		return Utils.ParseInteger(getProperty(cache_monitor_limit));
	}

	public static boolean initialcall_send_noitems() {
		return getProperty(initialcall_send_noitems).equals("1");
	}

	public static int max_items_per_folder() {
		return Utils.ParseInteger(getProperty(max_items_per_folder));
	}

	/**
	 * Surrounding whitespace is trimmed, so a value of only spaces leaves facebookSDKEnabled
	 * false.
	 */
	public static String facebookAppId() {
		return getProperty(facebook_app_id).trim();
	}

	public static boolean facebookSDKEnabled() {
		return facebookAppId().length() > 0;
	}

	/**
	 * The value is cached after the first call, including "" when telephony is unavailable, and is
	 * never read again.
	 */
	public static String getOperatorName() {
		if (mOperatorName == null) {
			if (getApplicationContext() != null) {
				TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				if (tMgr != null) {
					mOperatorName = tMgr.getNetworkOperatorName();
				}
			}
			if (mOperatorName == null) {
				mOperatorName = "";
			}
		}
		return mOperatorName;
	}

	/**
	 * Tries the telephony device id first, then Installation.id. The result is "" if there is no
	 * context, and it is cached from then on.
	 */
	public static String getDeviceID() {
		if (mDeviceId == null) {
			if (getApplicationContext() != null) {
				TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
				if (tMgr != null) {
					mDeviceId = tMgr.getDeviceId();
				}
				if (mDeviceId == null) {
					mDeviceId = Installation.id(getApplicationContext());
				}
			}
			if (mDeviceId == null) {
				mDeviceId = "";
			}
		}
		return mDeviceId;
	}

	public static String getInstallID() {
		if (mInstallId == null) {
			if (getApplicationContext() != null) {
				mInstallId = Installation.id(getApplicationContext());
			}
			if (mInstallId == null) {
				mInstallId = "";
			}
		}
		return mInstallId;
	}

	/**
	 * Spaces in the model name become '+'. Example: model "AB CD" gives "palmos-AB+CD".
	 */
	public static String getOEMInfo() {
		if (mOEMInfo == null) {
			mOEMInfo = "palmos-" + Build.MODEL.replace(' ', '+');
		}
		return mOEMInfo;
	}

	/**
	 * A missing number is logged once and cached as "", so later calls do not query again.
	 */
	public static String getPhoneNumber() {
		if (mPhoneNumber == null) {
			if (getApplicationContext() != null) {
				TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
				if (tMgr != null) {
					mPhoneNumber = tMgr.getLine1Number();
				}
			}
			if (mPhoneNumber == null) {
				Diagnostics.w(TAG, "No phone number available.");
				mPhoneNumber = "";				
			}
		}
		return mPhoneNumber;
	}

	/**
	 * Returns the first non-loopback IPv4 address found in interface enumeration order. Any
	 * exception, including a failed enumeration, is logged and gives "".
	 */
	public static String getLocalIpAddress() {
		try {
			String ipv4;
			ArrayList<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) {
				ArrayList<InetAddress> ialist = Collections.list(ni.getInetAddresses());
				for (InetAddress address : ialist) {
					ipv4 = address.getHostAddress();
					if (!address.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ipv4)) {
						return ipv4;
					}
				}

			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		return "";
	}

	/**
	 * Example: edition "en-US" gives "US". Edition "en" or "en-" has no usable part after the
	 * dash, so the fallback runs.
	 */
	public static String getCountry() {
		String country;

		country = getEdition();

		int i = country.indexOf('-');
		if (i != -1 && i != country.length() - 1) {
			country = country.substring(i + 1);
		} else {
			// If there isn't a region on the edition code, try to get the sim/network carrier country
			if (getApplicationContext() != null) {
				TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
				// The edition string itself is used as the property key here. Only when that
				// lookup gives "" is the network country ISO used. Without a context, the edition
				// string is returned unchanged.
				country = getProperty(country);
				
				if(country.equals("") && tMgr != null) {
					country = tMgr.getNetworkCountryIso();
				}
			}
		}
		return country;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode() {
		int version = 0;
		try {
			Context ctx = Configuration.getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Example: versionName 3.0 with svn-revision 345 gives "3.0.345". getProperty never returns
	 * null, so a missing revision leaves the result ending in the dot. A failed lookup gives "".
	 */
	public static String getVersionName() {
		StringBuilder version = new StringBuilder();
		try {
			Context ctx = Configuration.getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version.append(pi.versionName).append(".");
			String svn_rev = getProperty(svn_revision);
			if (svn_rev != null) {
				version.append(getProperty(svn_revision));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version.toString();
	}

	/**
	 * Loads the packaged properties XML only while the map is still null. SetProperty creates the
	 * map, so any property set before this runs stops the XML from being read. That includes the
	 * first getApplicationContext, which loads it and applies the saved edition and region.
	 */
	private static void InitializeProperties() {
		if (config_properties == null) {
			// getApplicationContext can itself run this method through intialize. The second null
			// test stops an outer call from loading again once a nested call has filled the map.
			if (getApplicationContext() != null && config_properties == null) {
				try {
					XmlPullParser xpp = getApplicationContext().getResources().getXml(R.xml.properties);

					if (xpp != null) {
						// The parser is stepped through every event. Only property start tags are
						// used, taking attribute 0 as the name and attribute 1 as the value,
						// whatever those attributes are called. A later duplicate name overwrites
						// an earlier one.
						while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
							if (xpp.getEventType() == XmlPullParser.START_TAG) {
								if (xpp.getName().equals(property)) {
									String name = xpp.getAttributeValue(0);
									String value = xpp.getAttributeValue(1);
									SetProperty(name, value);
								}
							}
							xpp.next();
						}
					}
				} catch (XmlPullParserException e) {
					Diagnostics.e(TAG, e);
				} catch (IOException e) {
					Diagnostics.e(TAG, e);
				}
			}
		}
	}

	/**
	 * Each entry prints as key, a newline, "=" and the value, then a blank line. Order follows the
	 * HashMap and is not stable. Null values are skipped, and the result is "" before any load.
	 */
	public static String getPropertyList() {
		StringBuilder str = new StringBuilder("");

		if (config_properties != null) {
			String key;
			String item;

			Set<String> set = config_properties.keySet();
			Iterator<String> itr = set.iterator();
			while (itr.hasNext()) {
				key = itr.next();
				item = config_properties.get(key);
				if (item != null) {
					str.append(key);
					str.append("\n");
					str.append("=");
					str.append(item);
					str.append("\n");
					str.append("\n");
				}
			}
		}
		return str.toString();
	}

	/**
	 * Returns null, not an empty set, before the map exists. The set returned is the map's live
	 * key view.
	 */
	public static Set<String> getPropertySet() {
		return (config_properties != null) ? config_properties.keySet() : null;
	}

	/**
	 * Triggers the lazy load. A missing key yields "" rather than null, which the flag and length
	 * checks throughout this class depend on.
	 */
	public static String getProperty(String key) {
		if (config_properties == null)
			InitializeProperties();

		if (config_properties != null && config_properties.containsKey(key))
			return config_properties.get(key);
		else
			return "";
	}

	/**
	 * The new value replaces any existing one for the key, and only in memory. Persisting is done
	 * separately, as setEdition does.
	 */
	public static void SetProperty(String key, String value) {
		if (config_properties == null)
			config_properties = new HashMap<String, String>();

		config_properties.put(key, value);
	}

	private static String mSdCardRoot = null;

	public static boolean getSDCardStatus() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The path is read once and kept, even if storage is later unmounted. getSDCardStatus checks
	 * the mount state separately.
	 */
	public static String getSDCardRoot() {
		if (mSdCardRoot == null) {
			mSdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return mSdCardRoot;
	}

	public static String getUserAgent() {
		String value = "";
		if (getApplicationContext() != null) {
			SharedPreferences settings = AppSettings.getSharedPreferences(getApplicationContext());
			// The saved string is reused when present. A WebView is built only when nothing is
			// stored yet, and its user agent is saved for later launches.
			value = settings.getString(user_agent, value);
			if (value.length() == 0) {
				try {
					WebView wv = new WebView(getApplicationContext());
					value = wv.getSettings().getUserAgentString();
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(user_agent, value);
					SharedPreferencesCompat.apply(editor);
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
				}
			}
		}
		return value;
	}

	public static String getUpgradesFileUrl() {
		return getProperty(upgrade_xml_url);
	}

	public static boolean getDebugBuild() {
		return getProperty(debug).equals("1");
	}

	/**
	 * Both the key and the secret properties must be non-empty.
	 */
	public static boolean twitterSDKEnabled() {
		return twitterKey().length() > 0 && twitterSecret().length() > 0;
	}

	public static String twitterKey() {
		return getProperty(twitter_key);
	}

	public static String twitterSecret() {
		return getProperty(twitter_secret);
	}

	public static String youtubeKey() {
		return getProperty(youtube_key);
	}

	public static String flickrKey() {
		return getProperty(flickr_key);
	}

	public static long getOurTwitterId() {
		return Utils.ParseLong(getProperty(our_twitter_id));
	}

	/**
	 * Compares the stored environment preference with a string resource. This needs the
	 * application context, and the property load comes with it.
	 */
	public static boolean isDevEnv() {
		return AppSettings.getEnvPref().equals(getApplicationContext().getString(R.string.env_dev));
	}
	
	public static boolean isQaEnv() {
		return AppSettings.getEnvPref().equals(getApplicationContext().getString(R.string.env_qa));
	}

	/**
	 * An edition carries only its locale string, which getCurrentEdition matches against
	 * getEdition.
	 */
	public static class Edition {
		public String locale;
	}
}
