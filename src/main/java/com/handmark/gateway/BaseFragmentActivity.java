/*
 * Base activity for fragment screens: onCreate prepares the window, applies the layout set through
 * setActivityLayoutId, caches screen-size and density flags from Configuration, and sends the user
 * to the Start activity when no user name is stored or an upgrade is flagged. Subclasses must set
 * the layout id before onCreate runs, as FragmentActivity does in its constructor. attachFragment
 * puts fragments into a container and runs the transaction at once, and onKeyDown sends the back
 * and search keys to overridable hooks that default to unhandled. Configuration's activity context
 * is set in onCreate and onResume and cleared in onPause, so it tracks the foreground activity.
 */
package com.handmark.gateway;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.handmark.gateway.fragments.BaseFragment;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.utils.Preferences;
import com.cysario.adlib.AdView;

public class BaseFragmentActivity extends android.support.v4.app.FragmentActivity {
	/**
	 * True when the device has a hardware menu key; on API levels 11 to 13 neither branch in
	 * onCreate runs, so it stays false.
	 */
	protected boolean mHasPermanentMenuKey = false;
	
    private static final String TAG = "BaseFragmentActivity";
    /**
     * Layout resource applied once in onCreate; -1 means none, leaving content to the subclass.
     */
    private int mActivityLayoutID = -1;
    
    /**
     * Request code for the Start activity launched from onCreate.
     */
    public static final int REQUEST_INIT = 1234;
    public boolean mDarkTheme;

	protected boolean mIsLargeDevice;
	protected boolean mIsXLargeDevice;
	protected boolean mIsTabletDevice;
	protected boolean mIsPortrait;
	protected boolean mIsMediumPhone;
	protected boolean mIsMediumDensity;
	protected boolean mIsXHighDensity;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    Window window = getWindow();
	    window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	    window.setFormat(PixelFormat.RGBA_8888);
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Theme value 1 is the same value that setViewBackground paints near-black.
		mDarkTheme = Preferences.getApplicationTheme(this) == 1;
		 Configuration.setActivityContext(this);
		 if (mActivityLayoutID != -1)
			 setContentView(mActivityLayoutID);
		 
		 // Removes the window's own background after the content is set, so only the layout's
		 // views draw.
		 window.setBackgroundDrawable(null);
		 
		 mIsLargeDevice = Configuration.isLargeLayout();
		 mIsXLargeDevice = Configuration.isXLargeLayout();
		 // Tablet means a large or an extra-large layout.
		 mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
		 mIsPortrait = Configuration.isPortrait();
		 mIsMediumPhone = Configuration.isMediumPhone();
		 mIsMediumDensity = Configuration.isMediumDensity();
		 mIsXHighDensity = Configuration.isXHighDensity();
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 mHasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		 } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			 mHasPermanentMenuKey = true;
		 }
     		
		Diagnostics.d(TAG, "currentuser=" + UserCache.getInstance().getCurrentUser().getUser());
		Diagnostics.d(TAG, "isUpgrade=" + AppSettings.getInstance().isUpgrade());
		// Skipped while Start.startupInProcess() reports true. Example: a user name of length 0
		// launches Start even when isUpgrade is false, while a stored user triggers it only if
		// isUpgrade is true.
		if (!Start.startupInProcess() && (UserCache.getInstance().getCurrentUser().getUser().length() == 0 || AppSettings.getInstance().isUpgrade())) {
			Intent intent = new Intent(this, Start.class);
			startActivityForResult(intent, REQUEST_INIT);
		}
	}
	
	/**
	 * Synchronized so concurrent calls on this activity run one at a time; a null fragment is
	 * ignored.
	 */
	protected synchronized void attachFragment(BaseFragment frag, int resId, boolean slide, boolean clearBackStack) {
		if (frag != null) {
			try {
				Diagnostics.v(TAG, "attachFragment (" + frag.getFragmentName() + ")" + " clr="+clearBackStack + " added="+frag.isAdded());
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (clearBackStack) {
					// the count shrinks while popping, so take it once up front
					for (int x = 0, count = fm.getBackStackEntryCount(); x <= count; x ++) {
						fm.popBackStackImmediate();
					}
					// After the back stack is cleared, the fragment is added with no custom
					// animations.
					ft.add(resId, frag, frag.getFragmentName());
				} else {
					if (slide) {
						ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
					} else {
						// Without slide the fragment appears with no enter animation, but popping
						// it later still slides it in and out.
						ft.setCustomAnimations(0, 0, R.anim.slide_in_right, R.anim.slide_out_right);						
					}
					ft.add(resId, frag, frag.getFragmentName());
				}
				
				// Fragments that report false are added but not recorded, so popping the back
				// stack does not remove them.
				if (frag.supportsBackStack()) {
					ft.addToBackStack(frag.getFragmentName());
				}
				ft.commit();
				// Runs the commit now instead of later on the main thread, so the back-stack size
				// logged below already counts this fragment.
				fm.executePendingTransactions();
				int size = fm.getBackStackEntryCount();
				Diagnostics.v(TAG, "attachFragment - activity now has backStack size =" + size);
			} catch (Throwable th) {
				Diagnostics.e(TAG, th);
			}
		}
	}
	
    @Override
    protected void onStart()
    {
    	// Session and ad tracking start before super.onStart here and stop before super.onStop
    	// below, so each start is paired with one stop.
    	EventLog.startSession(this);
        AdView.startActivity(this);
        super.onStart();
    }

    @Override
    protected void onStop()
    {
    	EventLog.endSession(this);
        AdView.stopActivity(this);
        super.onStop();
    }
    
    @Override
	protected void onResume() {
    	if (Diagnostics.getInstance().isEnabled(Log.DEBUG)) {
    		Diagnostics.i(TAG, "onResume()");
    	}
		super.onResume();
		// Set again on resume because onPause clears it, and onCreate does not run when an
		// existing activity returns.
		Configuration.setActivityContext(this);
	}

	@Override
	protected void onPause() {
    	if (Diagnostics.getInstance().isEnabled(Log.DEBUG)) {
    		    Diagnostics.i(TAG, "onPause()");
    	}
		// The popover is dismissed so none stays open over the paused activity.
		QuickActionPopover.dismissPopover();
		Configuration.setActivityContext(null);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only back and search reach the hooks; if a hook returns false, or for any other key,
		// super.onKeyDown handles it.
		switch (keyCode) {
    	    case KeyEvent.KEYCODE_BACK:
          	    handled = onBackKeyPressed();          	
    	        break;
    	        
		    case KeyEvent.KEYCODE_SEARCH:
	            handled = onSearchKeyPressed();
				break;

			default:
				break;
		}
		if (handled) {
            return true;           
		} else {
	        return super.onKeyDown(keyCode, event);
		}		
	}
	
	/**
	 * The default leaves back to super.onKeyDown; subclasses return true to consume the key.
	 */
	protected boolean onBackKeyPressed() {		
		return false;
	}
	
	protected boolean onSearchKeyPressed() {		
		return false;
	}
	
	/**
	 * Example: theme 1 gives rgb(24, 24, 24) and any other value, including 0, gives white; a null
	 * view is left alone.
	 */
	public void setViewBackground(View view) {
    	if (view != null) {
    		int theme = Preferences.getApplicationTheme(view.getContext());
    		if (theme == 1) {
    			view.setBackgroundColor(Color.rgb(24, 24, 24));
    		} else {
        		view.setBackgroundColor(Color.rgb(255, 255, 255));
    		}
    	}
		
	}
	
	/**
	 * Only takes effect if called before onCreate, because the id is read there once.
	 */
	public void setActivityLayoutId(int resId)
    {
        mActivityLayoutID = resId;
    }

    public int getActivityLayoutId()
    {
        return mActivityLayoutID;
    }

}
