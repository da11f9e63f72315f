package com.handmark.gateway.viewcontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.handmark.gateway.BaseActivity;
import com.handmark.gateway.BaseFragmentActivity;
import com.handmark.gateway.fragments.BaseFragment;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.utils.Preferences;

import java.util.HashMap;

/**
 * Base class for the controller
 *
 */
public class BaseController {

    protected Activity mActivity;
    protected BaseFragment mFragment;
    protected View mRootView;
    private Intent mIntent;
    protected String mTrackingEvent;
    private boolean mHasFilterActions = false;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected boolean mIsXHighDensity = Configuration.isXHighDensity();
    protected boolean mIsMediumDensity = Configuration.isMediumDensity();
    protected boolean mIsMediumPhone = Configuration.isMediumPhone();
    protected boolean mIsLargeDevice = Configuration.isLargeLayout();
    protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
    protected boolean mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
    protected boolean mIsPortrait = Configuration.isPortrait();
    // evaluated before the constructor body, so the application context is used
    protected boolean mDarkTheme = isDarkTheme();

    /**
     * Constructor
     * @param act activity using this instance
     */
    public BaseController(Activity act) {
        mActivity = act;
    }

    /**
     * Constructor
     * @param frag fragment using this instance
     */
    public BaseController(BaseFragment frag) {
        mFragment = frag;
        if (frag != null) {
            mActivity = frag.getActivity();
        }
    }

    /**
     * set root view of this controller... used mainly by fragments
     * 
     * @param v root View
     */
    public void setRootView(View v) {
        mRootView = v;
    }

    /**
     * set the intent returned by getIntent()
     */
    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    /**
     * determine if ad view is visible
     */
    public boolean isAdViewVisible() {
        if (mFragment != null) {
            return mFragment.isAdViewVisible();
        }
        else if (mActivity instanceof BaseActivity) {
            return ((BaseActivity)mActivity).isAdViewVisible();
        }
        return false;
    }

    /**
     * determine the height of the ad
     */
    public int getAdHeight() {
        if (mFragment != null) {
            return mFragment.getAdHeight();
        }
        else if (mActivity instanceof BaseActivity) {
            return ((BaseActivity)mActivity).getAdHeight();
        }
        return 0;
    }

    /** wrapper for findViewById() */
    public View findViewById(int id) {
        if (mRootView != null) {
            return mRootView.findViewById(id);
        }
        if (mActivity != null) {
            return mActivity.findViewById(id);
        }
        return null;
    }
    
    public void setTitleText(String text) {
        if (mFragment != null) {
            mFragment.setTitlebarText(text);
        }
        else if (mActivity instanceof BaseActivity) {
            ((BaseActivity)mActivity).setTitlebarText(text);
        }
    }
    
    public String getTitleText() {
        return mFragment != null ? mFragment.getTitlebarText() :
                (mActivity instanceof BaseActivity ? ((BaseActivity)mActivity).getTitlebarText() : "");
    }

    public View getTitlebarHeader() {
        return mFragment != null ? mFragment.getTitlebarHeader() :
                (mActivity instanceof BaseActivity ? ((BaseActivity)mActivity).getTitlebarHeader() : null);
    }

    /** returns the activity, or the application context if there is none */
    public Context getContext() {
        if (null != mActivity) {
            return mActivity;
        }
        
        return GatewayApp.getAppContext();
    }

    /**
     * 
     * @return the Intent that started the Activity
     */
    public Intent getIntent()
    {
        if (null != mIntent) {
            return mIntent;
        }
        else if (null != mActivity) {
            return mActivity.getIntent();
        }
        return null;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }
    
    public void startActivity(Intent intent) {
        if (null != mActivity) {
            mActivity.startActivity(intent);
        }
        else {
            getContext().startActivity(intent);
        }
    }
    
    public void startActivityForResult(Intent intent, int requestCode) {
        if (null != mActivity) {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void runOnUiThread(Runnable run) {
        if (mActivity != null) {
            mActivity.runOnUiThread(run);
        }
        else {
            mHandler.post(run);
        }
    }
    
    /** wrapper for isFinishing() method of Activity class */
    public boolean isFinishing() {
        return mActivity != null ? mActivity.isFinishing() : false;
    }

    public boolean isDarkTheme() {
        return Preferences.getApplicationTheme(getContext()) == 1;
    }

    /** wrapper to set the main window background */
    public void setViewBackground(View view) {
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity)mActivity).setViewBackground(view);
        }
        else if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity)mActivity).setViewBackground(view);    
        }
    }

    /** wrapper for showUpdateProgress method of BaseActivity */
    public void showUpdateProgress(boolean bShow) {
        if (mFragment != null) {
            mFragment.showUpdateProgress(bShow);
        }
        else if (mActivity instanceof BaseActivity) {
            ((BaseActivity)mActivity).showUpdateProgress(bShow);
        }
    }
    
    public void hideUpdateProgress() {
        if (mFragment != null) {
            mFragment.hideUpdateProgress();
        }
        else if (mActivity instanceof BaseActivity) {
            ((BaseActivity)mActivity).hideUpdateProgress();
        }
    }

    /**
     * Event handler for search key press
     */
    public boolean onSearchKeyPressed() {
        return false;
    }
    
    protected void showSearch() {
        if (mFragment != null) {
            mFragment.showSearch();
        }
        else if (mActivity instanceof BaseActivity) {
            ((BaseActivity)mActivity).showSearch();
        }
    }

    protected boolean hideSearch() {
        if (mFragment != null) {
            return mFragment.hideSearch();
        }
        else if (mActivity instanceof BaseActivity) {
            return ((BaseActivity)mActivity).hideSearch();
        }
        return false;
    }

    /**
     * Event handler for search filter text change
     * @param text filter text
     */
    public void onSearchFilterChanged(String text) {
    }

    /**
     * Override this method to do any prep work before onCreate of the activity
     */
    public void onCreateBefore(Bundle savedInstanceState) {
    }
    
    /**
     * Override this method to do any work immediately after the onCreate of the activity
     */
    public void onCreateAfter(Bundle savedInstanceState) {
        /*
         * register the broadcast receiver
         */
        if (mActivity != null) {
            IntentFilter filter = new IntentFilter();
            setReceiverFilters(filter);
            if (filter.countActions() > 0) {
                mActivity.registerReceiver(mReceiver, filter);
                mHasFilterActions = true;
            }
        }
    }
    
    /**
     * Override this method to do any work in onResume() of the activity
     */
    public void onResume() {
    }
    
    /**
     * Override this method to do any work in onPause() of the activity
     */
    public void onPause() {
    }
    
    /**
     * Override this method to do any work in onStart() of the activity
     */
    public void onStart() {
    }
    
    /**
     * Override this method to do any work in onStop() of the activity
     */
    public void onStop() {
    }
    
    /**
     * Override this method to do any work in onDestroy() of the activity
     */
    public void onDestroy() {
        if (mHasFilterActions) {
            try {
                if (mActivity != null) {
                    mActivity.unregisterReceiver(mReceiver);
                }
            }
            catch (Exception e) {
                Diagnostics.w("BaseController", e);
            }
        }
    }
    
    /**
     * Override this method add broadcast receiver filters in onCreate() 
     */
    public void setReceiverFilters(IntentFilter filter) {
    }
    
    /**
     * Override this method to handle a received broadcast
     * Base method of this SHOULD NOT be called
     */
    public void onBroadcastReceived(Context context, Intent intent) {
    }
    
    /**
     * Override this method to do any work in onBackPressed() of the activity
     * Base method of this SHOULD NOT be called
     */
    public boolean onHandleBackKey() {
        return false;
    }

    /**
     * Override this method to override onConfigurationChanged method of Activity class
     * Base method of this SHOULD NOT be called
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig ) {
    }

    /**
     * Override this method to do any work in onSaveInstanceState() for Activity
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * This will be called if the theme preference was changed.
     */
    public void onThemeChanged() {
    }

    public void onAddOverflowItems(QuickActionPopover qa) {
    }

    /**
     * Handle rate limit event
     */
    public void onHandleRateLimit(boolean bForce) {
    }

    public void refresh() {
    }

    /**
     * Set targeting params
     * @param params keywords
     */
    public void onSetTargetParams(HashMap<String, String> params) {
        if (!mIsXLargeDevice) {
            params.put("ADSIZES", "320x50");
        }
    }
    
    public void setTrackingEvent(String eventName) {
        mTrackingEvent = eventName;
    }

    public View enableIcon(int iconId, boolean bEnable) {
        if (mFragment != null) {
            return mFragment.enableIcon(iconId, bEnable);
        }
        else if (mActivity instanceof BaseActivity) {
            return ((BaseActivity)mActivity).enableIcon(iconId, bEnable);
        }
        return null;
    }

    /** broadcast receiver */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    };
}
