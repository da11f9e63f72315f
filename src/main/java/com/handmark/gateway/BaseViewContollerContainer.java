/*
 * Activity base that hands its lifecycle, key, saved-state, configuration, broadcast,
 * overflow-menu and search callbacks to one BaseController in mViewController, which a subclass
 * creates in its own onCreateBefore. Every forward is skipped while the controller is null.
 * Lifecycle calls run super first and the controller second, so the controller sees the activity
 * already resumed, paused, stopped or destroyed.
 */
package com.handmark.gateway;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import com.handmark.gateway.viewcontroller.BaseController;
import com.handmark.quickaction.QuickActionPopover;

public abstract class BaseViewContollerContainer  extends BaseActivity {

	/**
	 * Set by subclasses; null is allowed and turns every forward in this class into a no-op.
	 */
	protected BaseController mViewController;
	
	@Override
    public void onCreateAfter(Bundle savedInstanceState) {
		// have viewController process the onCreateAfter message.
		if(mViewController != null) {
			mViewController.onCreateAfter(savedInstanceState);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		if(mViewController != null) {
			mViewController.onResume();
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		if(mViewController != null) {
			mViewController.onPause();
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		if(mViewController != null) {
			mViewController.onStart();
		}
	}
	
	@Override
    public void onStop() {
	    super.onStop();
		if(mViewController != null) {
			mViewController.onStop();
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
		if(mViewController != null) {
			mViewController.onDestroy();
		}
	}
	
	@Override
	protected boolean onBackKeyPressed() {		        	
    	// Back first closes an open search field, and the parent's default applies only when
    	// hideSearch returns false.
    	if (hideSearch()) {      			// intercept back key when showing search field
            return true;	
	    } else {
	    	return super.onBackKeyPressed();
	    }
	}
	
	@Override
	public boolean onSearchKeyPressed() {
		if(mViewController != null) {
			return mViewController.onSearchKeyPressed();
		} else {
			// Falls back to the parent when no controller exists.
			return super.onSearchKeyPressed();  
		}
	}
	
	// save state
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if(mViewController != null) {
			mViewController.onSaveInstanceState(outState);
		}
    }	

    // orientation
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		if(mViewController != null) {
			mViewController.onConfigurationChanged(newConfig);
		}
    }

    // broadcasts
	@Override
    protected void setReceiverFilters(IntentFilter filter) {
		if(mViewController != null) {
			mViewController.setReceiverFilters(filter);
		}
    }
	
	@Override
    protected void onBroadcastReceived(Context context, Intent intent) {
		if(mViewController != null) {
            mViewController.onBroadcastReceived(context, intent);
		}
    }	

    // action buttons
	@Override
    protected void onAddOverflowItems(QuickActionPopover qa) {
		if(mViewController != null) {
			mViewController.onAddOverflowItems(qa);
		}
	}
	
    // search
	@Override
    public void onSearchFilterChanged(String query) {
		if(mViewController != null) {
			mViewController.onSearchFilterChanged(query);
		}
	}	
}
