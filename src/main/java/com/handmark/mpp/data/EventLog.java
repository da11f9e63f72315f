/*
 * Sends app analytics: session start and end, named events, ad events and error reports go to
 * FlurryAgent, while a Google Analytics tracker gets a session and a page view. All state is
 * static. startSession loads the Flurry partner id, counts nesting in mSessionDepth and collects
 * install-referrer campaign fields into referrerMap, which each later event carries with user,
 * distribution, brand, platform and device model. Event calls reach Flurry only when flurryId is
 * non-empty, so startSession must come first; otherwise they only update the local page-view
 * counter. endSession decrements the depth and, at zero, dispatches and stops the tracker. UEH
 * reports uncaught exceptions through reportThrowable inside its own start and end pair.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.handmark.gateway.ReferrerReceiver;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.debug.Diagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class EventLog {
	private static final String TAG = "EventLog";
	/**
	 * Created lazily by the first startSession and used by both startSession and endSession.
	 */
	private static GoogleAnalyticsTracker tracker;

	/**
	 * Rebuilt on each startSession that has a Flurry id, holding only the utm fields that are
	 * non-empty.
	 */
	private static HashMap<String, String> referrerMap;
	private static final String user = "user";
	private static final String dist = "dist";
	private static final String brand = "brand";
	private static final String platform = "platform";
	private static final String device = "device";
	private static final String channelid = "channelid";
	private static final String tablet = "tablet";
	private static final String data = "data";
	private static final String placement = "placement";
	private static final String ANDROID = "android";

	private static final String BRAND = "mpp-branding";
	private static String flurryId = "";
	/**
	 * Only the keys matter: a tracked event whose name is registered here increments mPageViews.
	 */
	private static HashMap<String, Integer> pageviewEvents = null;
	private static int mPageViews = 0;
	/**
	 * Counts startSession calls with a non-empty Flurry id not yet matched by endSession; the
	 * tracker session starts only at depth zero and stops when it returns to zero.
	 */
	private static int mSessionDepth = 0;

	public static void startSession(final Context context) {
	   if (tracker == null) {
		   tracker = GoogleAnalyticsTracker.getInstance();
	   }
	   if (mSessionDepth == 0) {
		   // Tracker calls run on a new thread, and exceptions there are printed rather than
		   // passed to the caller.
		   new Thread(new Runnable() {
				public void run() {
					try {
				       tracker.startNewSession(Configuration.ga_tracker_id(), context);
				       tracker.setReferrer(AppSettings.getInstance().getReferrer());
				       tracker.trackPageView(context.getClass().getName());
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}).start();
	   }
	  // Re-read on every start; the depth increment, handler setup and referrer map below are
	  // skipped when it is empty.
	  flurryId = AppSettings.getInstance().flurry_partnerid();
	   if (flurryId.length() > 0) {
		  FlurryAgent.setLogEnabled(true);
		  Log.d("FlurryWrapper", "Flurry Release:" + FlurryAgent.getReleaseVersion() + " Agent:" + FlurryAgent.getAgentVersion());
		  FlurryAgent.onStartSession( context, flurryId );
		  FlurryAgent.setUserId(UserCache.getInstance().getCurrentUser().getUser());
		  // Flurry's own crash capture is turned off so that crashes go through UEH and
		  // reportThrowable instead.
		  FlurryAgent.setCaptureUncaughtExceptions(false);
		  if ( !GatewayApp.handlesUncaughtExceptions ) {
			  // UEH remembers the current default handler at construction and passes each crash on
			  // to it.
			  Thread.setDefaultUncaughtExceptionHandler( new UEH() );
		  }
      mSessionDepth += 1;
	   
	   referrerMap = new HashMap<String, String>();
	   String campaignData = ReferrerReceiver.getCampaign(context);
	   if (campaignData.length() > 0) {
		   referrerMap.put("utm_campaign", campaignData);
	   }
	   String contentData = ReferrerReceiver.getContent(context);
	   if (contentData.length() > 0) {
		   referrerMap.put("utm_content", contentData);
	   }
	   String mediumData = ReferrerReceiver.getMedium(context);
	   if (mediumData.length() > 0) {
		   referrerMap.put("utm_medium", mediumData);
	   }
	   String sourceData = ReferrerReceiver.getSource(context);
	   if (sourceData.length() > 0) {
		   referrerMap.put("utm_source", sourceData);
	   }
	   String termData = ReferrerReceiver.getTerm(context);
	   if (termData.length() > 0) {
		   referrerMap.put("utm_term", termData);
	   }
	  }
	}
	
	public static boolean isSessionStarted(Context context) {
		return mSessionDepth > 0;
	}

	/**
	 * Acts only when a Flurry id is loaded; an unbalanced call is logged instead of letting the
	 * depth go negative.
	 */
	public static void endSession(Context context) {
	  if (flurryId.length() > 0) {
		  FlurryAgent.onEndSession(context);
      if ( mSessionDepth > 0 ) {
    	  mSessionDepth--;
      } else {
    	  Diagnostics.w(TAG, "endSession called without matching startSession");
      }
	   if (tracker != null && mSessionDepth == 0) {
		   new Thread(new Runnable() {
				public void run() {
					try {
						// Dispatching before stopSession sends any queued tracker hits before the
						// session ends.
						tracker.dispatch();
						tracker.stopSession();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
	  }
	  }
	}
	
	/**
	 * Repeated registration of a name is harmless because the map just overwrites the same key.
	 */
	public static void addPageViewEvent( String eventname ) {
		if ( pageviewEvents == null ) {
			pageviewEvents = new HashMap<String, Integer>();
		}
		pageviewEvents.put(eventname, 1);
	}
	
	
	public static int getPageViewCount() {
		return mPageViews;
	}
	
	public static void resetPageViewCount() {
		mPageViews = 0;
	}

	/**
	 * Logs when INFO is enabled, counts registered page views even without Flurry, and sends the
	 * event with the common parameters plus referrer fields, followed by a Flurry page view.
	 */
	public static void trackEvent(String event) {
	  if ( Diagnostics.getInstance().isEnabled(Log.INFO) ) {
		  Diagnostics.d(TAG, event);
	  }
		  if ((pageviewEvents != null) && (pageviewEvents.containsKey(event))) {
			  ++mPageViews;
		  }
		  if (flurryId.length() > 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(user, UserCache.getInstance().getCurrentUser().getUser());
			params.put(dist, AppSettings.getInstance().getDistribution());
			params.put(brand, Configuration.getProperty(BRAND));
			params.put(platform, ANDROID);
			params.put(device, android.os.Build.MODEL);
			if (referrerMap != null) {
				params.putAll(referrerMap);
			}
			if (Configuration.isTabletLayout()) {
				params.put(tablet, "true");
			}
			FlurryAgent.onEvent(event, params);
			FlurryAgent.onPageView();
		}
	}
	
	/**
	 * Like trackEvent(event), with param added under "channelid".
	 */
	public static void trackEvent(String event, String param) {
	  if ( Diagnostics.getInstance().isEnabled(Log.INFO) ) {
		  Diagnostics.d(TAG, event + " " + param);
	  }
		  if ((pageviewEvents != null) && (pageviewEvents.containsKey(event))) {
			  ++mPageViews;
		  }
		  if (flurryId.length() > 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(user, UserCache.getInstance().getCurrentUser().getUser());
			params.put(dist, AppSettings.getInstance().getDistribution());
			params.put(brand, Configuration.getProperty(BRAND));
			params.put(platform, ANDROID);
			params.put(device, android.os.Build.MODEL);
			params.put(channelid, param);
			if (referrerMap != null) {
				params.putAll(referrerMap);
			}
			if (Configuration.isTabletLayout()) {
				params.put(tablet, "true");
			}
			FlurryAgent.onEvent(event, params);
			FlurryAgent.onPageView();
		}
	}

	/**
	 * Like trackEvent(event, param), with param2 also added under "data".
	 */
	public static void trackEvent(String event, String param, String param2) {
	  if ( Diagnostics.getInstance().isEnabled(Log.INFO) ) {
		  Diagnostics.d(TAG, event + " " + param + " " + param2);
	  }
		  if ((pageviewEvents != null) && (pageviewEvents.containsKey(event))) {
			  ++mPageViews;
		  }
		  if (flurryId.length() > 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(user, UserCache.getInstance().getCurrentUser().getUser());
			params.put(dist, AppSettings.getInstance().getDistribution());
			params.put(brand, Configuration.getProperty(BRAND));
			params.put(platform, ANDROID);
			params.put(device, android.os.Build.MODEL);
			params.put(channelid, param);
			params.put(data, param2);
			if (referrerMap != null) {
				params.putAll(referrerMap);
			}
			if (Configuration.isTabletLayout()) {
				params.put(tablet, "true");
			}
			FlurryAgent.onEvent(event, params);
			FlurryAgent.onPageView();
		}
	}
	
	public static void trackAdEvent(final String event, String cid, final int placement_type) {
		trackAdEvent(event, cid, placement_type, null);
	}
	
	/**
	 * Unlike trackEvent, this counts no page views and sends no onPageView. placement_type is sent
	 * as a decimal string. moreParams is applied last, so its keys override any default of the
	 * same name.
	 */
	public static void trackAdEvent(final String event, String cid, final int placement_type, final Map<String, String> moreParams) {
	  if ( Diagnostics.getInstance().isEnabled(Log.INFO) ) {
		  Diagnostics.d(TAG, event + " " + cid + " " + placement_type);
	  }
	  if (flurryId.length() > 0) {
		final String channelId = cid;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(user, UserCache.getInstance().getCurrentUser().getUser());
				params.put(dist, AppSettings.getInstance().getDistribution());
				params.put(brand, Configuration.getProperty(BRAND));
				params.put(platform, ANDROID);
				params.put(device, android.os.Build.MODEL);
				params.put(channelid, channelId);
				params.put(placement, "" + placement_type);
				if (referrerMap != null) {
					params.putAll(referrerMap);
				}
				if (Configuration.isTabletLayout()) {
					params.put(tablet, "true");
				}
				if (moreParams != null) {
					params.putAll(moreParams);
				}
				FlurryAgent.onEvent(event, params);
		}
	}

    /**
     * Collects the cause chain with the outermost throwable first and the root last, then walks it
     * from the root outward. Each trace keeps the first frame and every frame from a class
     * starting with "com.handmark", collapsing each run of other frames into one "\n..." marker.
     * Throwables with no app frame are skipped unless they are the outermost, so the deepest cause
     * touching app code is reported. Example: a wrapper with an app frame around a library-only
     * IOException reports the wrapper. The message is model|release|context|exception message.
     */
    public static final void reportThrowable(Throwable exceptionObj, boolean isUncaughtException, String context) {
        Throwable org_exceptionObj = exceptionObj;
        try {
            Vector<Throwable> throwables = new Vector<Throwable>();
            for (;;) {
                Throwable cause  = exceptionObj.getCause();
                if ( cause == null ) break;
                throwables.add(exceptionObj);
                exceptionObj = cause;
            }
            throwables.add(exceptionObj);
            String app_prefix = "com.handmark";
            String stackTrace;
            String marker = "\n...";
            String err = Build.MODEL;
            err += "|" + Build.VERSION.RELEASE;
            for (int pos=throwables.size()-1; pos >=0; pos-- ) {
                exceptionObj = throwables.elementAt(pos);
                stackTrace = "";

                StackTraceElement elements[] = exceptionObj.getStackTrace();
                for ( int n=0; n < elements.length; n++ ) {
                    boolean ours = elements[n].getClassName().startsWith(app_prefix);
                    if ((n == 0) || ours) {
                        StringBuilder sb = new StringBuilder(stackTrace);
                        sb.append(" \nat ");
                        sb.append(elements[n].toString());
                        stackTrace = sb.toString();
                    } else if (!stackTrace.endsWith(marker)) {
                        StringBuilder sb = new StringBuilder(stackTrace);
                        sb.append(marker);
                        stackTrace = sb.toString();
                    }
                }
                if ( (pos > 0) && (stackTrace.indexOf(app_prefix) < 0) ) {
                    continue;
                }

                String exception = exceptionObj.getMessage();
                if (exception == null) exception = "";
                stackTrace = exceptionObj.getClass().getName() + stackTrace;
                err += "|";
                if (context != null) err += context;
                err += "|" + exception;

                FlurryAgent.onError(isUncaughtException?"uncaught_error":"internal_error", err, stackTrace);
                break;
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
            FlurryAgent.onError("uncaught_error", ex.toString(), "DEAD");
            FlurryAgent.onError(isUncaughtException?"uncaught_error":"internal_error", org_exceptionObj.toString(), "DEAD");
        }
    }

    static class UEH  implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler def_ueh;

        public UEH() {
            def_ueh = Thread.getDefaultUncaughtExceptionHandler();
        }

        /**
         * Opening a session first gives Flurry an active session for the report; the finally block
         * makes sure the session is closed and the previous handler still runs even if reporting
         * throws.
         */
        public final void uncaughtException(Thread t, Throwable e) {
            try {
                startSession(GatewayApp.getAppContext());
                reportThrowable(e, true, null);
            } finally {
                endSession(GatewayApp.getAppContext());
                if ( def_ueh != null ) def_ueh.uncaughtException(t, e);
            }
        }
    }

}
