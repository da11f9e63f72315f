/*
 * Application object that sets up shared process state at launch: it enables diagnostics from a
 * string resource, registers error reporting, publishes itself through GatewayApp.setApp, and
 * creates a main-thread Handler used by the static postRunnable and removeRunnable helpers. It
 * also listens for the ad library's banner and interstitial broadcasts and records each one as an
 * EventLog event with its placement id. The static context and handler stay null until onCreate
 * runs, so earlier callers get null from getContext and their runnables are dropped.
 */
package com.handmark.gateway;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.dynamixsoftware.ErrorAgent;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;

public class ChannelCaster extends Application implements GatewayApp.IGatewayApp
{
	/**
	 * Set in onCreate to this Application object, so the static reference holds no activity.
	 */
	private static Context context;
	/**
	 * Created in onCreate, which Android runs on the main thread, so posted runnables execute
	 * there.
	 */
	protected static Handler mHandler;
	public static final String INTENT_WIDGETID = "widgetId";
	static final String TAG = "ChannelCaster";
	// ErrorAgent application id
	private static final long ERROR_AGENT_APP_ID = 0L;
	/**
	 * Records only broadcasts whose package-name extra equals one fixed package string; other
	 * packages and unlisted actions record nothing.
	 */
	private final BroadcastReceiver receiver= new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        String pk = null;
	        if (intent != null) {
	        	pk = intent.getStringExtra("1l-package-name");
	        }
	        // Example: an adview clicked action with the matching package becomes the event
	        // "ad_banner_clicked", logged with the placement id extra, which may be null.
	        if (pk != null && pk.equals("com.handmark.minutemag") && action != null) {
	        	String eventname = null;
	        	if (action.equals("com.cysario.adlib.adview.requested")) {
	        		eventname = "ad_banner_requested";
	        	} else if (action.equals("com.cysario.adlib.adview.received")) {
	        		eventname = "ad_banner_received";
	        	} else if (action.equals("com.cysario.adlib.adview.request.failed")) {
	        		eventname = "ad_banner_reqfailed";
	        	} else if (action.equals("com.cysario.adlib.adview.clicked")) {
	        		eventname = "ad_banner_clicked";
	        	} else if (action.equals("com.cysario.adlib.adview.closed")) {
	        		eventname = "ad_banner_closed";
	        	} else if (action.equals("com.cysario.adlib.interstitial.requested")) {
	        		eventname = "ad_interstitial_requested";
	        	} else if (action.equals("com.cysario.adlib.interstitial.received")) {
	        		eventname = "ad_interstitial_received";
	        	} else if (action.equals("com.cysario.adlib.interstitial.request.failed")) {
	        		eventname = "ad_interstitial_reqfailed";
	        	} else if (action.equals("com.cysario.adlib.interstitial.displayed")) {
	        		eventname = "ad_interstitial_displayed";
	        	} else if (action.equals("com.cysario.adlib.interstitial.closed")) {
	        		eventname = "ad_interstitial_closed";
	        	} else if (action.equals("com.cysario.adlib.interstitial.clicked")) {
	        		eventname = "ad_interstitial_clicked";
	        	}
	        	if (eventname != null) {
	        		String placementid = intent.getStringExtra("1l-placementid");
	        		EventLog.trackEvent(eventname, placementid, null);
	        	}
	        } 
	    }
	};
	
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	context = this;
        try {
             // Diagnostics are enabled only when the resource reads exactly "1"; a lookup failure
             // is printed and leaves the setting unchanged.
             boolean log = getString(R.string.log).equals("1");
        	 Diagnostics.getInstance().setEnabled(log);        	 
        } catch (Exception ex) {
        	ex.printStackTrace();
        }    		
		
		ErrorAgent.register(this, ERROR_AGENT_APP_ID);
		
        GatewayApp.setApp(this);

        mHandler = new Handler();
        
	    // These actions match the branches in receiver one for one; an action registered without a
	    // branch would be received but ignored.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.cysario.adlib.adview.requested");
	    filter.addAction("com.cysario.adlib.adview.received");
	    filter.addAction("com.cysario.adlib.adview.request.failed");
	    filter.addAction("com.cysario.adlib.adview.clicked");
	    filter.addAction("com.cysario.adlib.adview.closed");
	    filter.addAction("com.cysario.adlib.interstitial.requested");
	    filter.addAction("com.cysario.adlib.interstitial.received");
	    filter.addAction("com.cysario.adlib.interstitial.request.failed");
	    filter.addAction("com.cysario.adlib.interstitial.displayed");
	    filter.addAction("com.cysario.adlib.interstitial.closed");
	    filter.addAction("com.cysario.adlib.interstitial.clicked");
	    registerReceiver(receiver, filter);        
    }
    	
    @Override
    public void onTerminate()
    {
    	// Removes the receiver that onCreate registered.
    	unregisterReceiver(receiver);
    	GatewayApp.onTerminate();
    	super.onTerminate();
    }
    
    public static void postRunnable(Runnable runnableToPost ) {
		// Before onCreate the handler is null and the runnable is dropped without running.
		if (mHandler != null) {
	        mHandler.post(runnableToPost);
	    }    	
    }
    
    public static void postRunnable(Runnable runnableToPost, long delayMillis) {
		if (mHandler != null) {
	        mHandler.postDelayed(runnableToPost, delayMillis);
	    }    	
    }
    
    public static void removeRunnable(Runnable runnableToRemove) {
		if (mHandler != null) {
			mHandler.removeCallbacks(runnableToRemove);
	    }    	    	
    }

	@Override
	public void tryMemoryRecovery() {
		// Caches are destroyed only on the first call, since encounteredOME stays true afterwards;
		// later calls only request garbage collection.
		if (!Configuration.encounteredOME) {
		    GroupDataCache.destroyCaches();
		    Configuration.encounteredOME = true;
		}
	    System.gc();
	}

	public static String TAG() {
		return TAG;
	}

	public static Context getContext() {
        // Logs early callers so they show up; null is still returned.
        if (context == null) {
            Log.e(TAG, "getApplicationContext() == null");
        }
		return context;
	}

	@Override
	public Class<?> getMainClass() {
		return AccountSetup.class;
	}

	@Override
	public Context getAppContext() {
		return getContext();
	}
}
