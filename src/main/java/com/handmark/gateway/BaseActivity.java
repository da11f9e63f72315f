/*
 * Provides a base activity that connects a shared title bar (back, overflow, refresh and search
 * icons) and an inline search box to hooks that subclasses override. It also drives an ad view
 * through the activity lifecycle and passes broadcasts on to subclasses. onCreate sets the content
 * view from mActivityLayoutID when one is set, calls onCreateBefore to find and wire those views,
 * then calls onCreateAfter, then registers a receiver for whatever actions setReceiverFilters
 * added. Search typing is delayed through mHandler, so filtering runs 500 ms after the last
 * change. A depth counter lets nested showUpdateProgress calls share one progress spinner.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.billing.BillingUtils;
import com.handmark.mmlib.R;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.PopupWindow;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.utils.Preferences;
import com.handmark.view.animation.AnimationUtils;
import com.handmark.view.animation.SimpleAnimationListener;
import com.cysario.adlib.AdView;

import java.util.HashMap;

public abstract class BaseActivity extends Activity implements AdView.AdViewListener {

	/**
	 * Request code that onActivityResult answers by running onCreateAfter again with the bundle
	 * saved in onCreate; results for any other code go to the superclass.
	 */
	public static final int REQUEST_INIT = 1234;
	
	protected boolean mForceRateLimit = false;
	protected QuickActionPopover mOverflow;
	/**
	 * True when the stored application theme is 1; it is refreshed in both onCreate and onResume.
	 */
	protected boolean mDarkTheme;


	/**
	 * Kept from onCreate so that a REQUEST_INIT result can pass the same bundle to onCreateAfter
	 * again.
	 */
	private Bundle savedInstanceState; 
	
	private boolean mReceiverRegistered = false;
	/**
	 * Set only when setReceiverFilters added at least one action and the receiver was registered,
	 * so onDestroy unregisters only in that case.
	 */
	private boolean mHasFilterActions = false;

	/**
	 * Created on the thread that builds the activity; it runs the delayed search task and also
	 * serves as the lock in showUpdateProgress.
	 */
	protected Handler mHandler = new Handler();

	private View layoutTitlebar;

	private View iconOverflow;
	/**
	 * overflowEnabled gates the no-argument showOverflow used by the menu key; only enableOverflow
	 * sets it, and only when the overflow icon exists.
	 */
	private boolean overflowEnabled=false;
	private View iconSearch;
	private boolean searchEnabled=false;
	private View iconRefresh;
	private boolean refreshEnabled=false;
	private View iconBack;
	/**
	 * These density and layout flags are read once, when the instance is constructed; only
	 * mIsPortrait is read again, in onConfigurationChanged.
	 */
	protected boolean mIsXHighDensity= Configuration.isXHighDensity();
	protected boolean mIsMediumDensity= Configuration.isMediumDensity();
	protected boolean mIsMediumPhone = Configuration.isMediumPhone();
	protected boolean mIsLargeDevice= Configuration.isLargeLayout();
	protected boolean mIsXLargeDevice= Configuration.isXLargeLayout();
	protected boolean mIsTabletDevice= mIsLargeDevice || mIsXLargeDevice;
	protected boolean mIsPortrait = Configuration.isPortrait();
	/**
	 * Decided in onCreate before onCreateBefore runs; when true, the overflow icon is hidden and
	 * the popover anchors to root_view instead.
	 */
	protected boolean mHasPermanentMenuKey=false;
	private String strTitleText;
	private View layoutSearch;
	private EditText eSearch;
	/**
	 * -1 means no layout; a subclass sets an ID before super.onCreate so that setContentView runs
	 * before onCreateBefore looks up the title bar views.
	 */
	private int mActivityLayoutID=-1;
	
	public void setActivityLayoutId(int nLayoutId){
		this.mActivityLayoutID=nLayoutId;
	}
	
	public int getActivityLayoutId(){
		return this.mActivityLayoutID;
	}
	
	/**
	 * Each title bar view is optional, so a layout without one of them simply skips its wiring.
	 */
	protected void onCreateBefore(Bundle savedInstanceState) {

		layoutTitlebar= findViewById(R.id.titlebar_layout);
		if (layoutTitlebar != null) {
			ImageView icon = (ImageView) layoutTitlebar.findViewById(R.id.title_icon);
			if (icon != null) {
				onSetChannelIcon(icon);
				icon.setVisibility(View.VISIBLE);
			}
			
			iconBack=layoutTitlebar.findViewById(R.id.back);
			if (iconBack != null) {
				iconBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onClickBack(v);
					}
				});
			}
			
			iconOverflow = layoutTitlebar.findViewById(R.id.ab_overflow);
			if (iconOverflow != null) {
				// With a hardware menu key, the menu key opens the overflow through onKeyDown, so
				// the on-screen icon is removed.
				if(this.mHasPermanentMenuKey){
					iconOverflow.setVisibility(View.GONE);
				}else{
					iconOverflow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// An exception while building the popover is logged rather than thrown
							// out of the click handler.
							try {
								showOverflow(v);
							} catch (Exception e) {
								Diagnostics.e(TAG(), e);
							}
						}
					});
				}
			}

			iconRefresh = layoutTitlebar.findViewById(R.id.ab_refresh);
			if (iconRefresh != null) {
				iconRefresh.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onClickRefresh(v);
					}
				});
			}

			iconSearch = layoutTitlebar.findViewById(R.id.ab_search);
			if (iconSearch != null) {
				iconSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onClickSearch(v);
					}
				});
			}

		}
		
		layoutSearch= findViewById(R.id.search_layout);
		if (layoutSearch != null) {
			View back =layoutSearch.findViewById(R.id.search_back);
			if (back != null) {
				back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onClickSearchBack(v);
					}
				});
			}
			// A layout that has search_layout must also contain the search and clear views,
			// because both are used without a null check.
			eSearch=(EditText) layoutSearch.findViewById(R.id.search);
			eSearch.setOnKeyListener(mSearchKeyListener);
			eSearch.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each non-empty change restarts a 500 ms timer, so onSearchFilterChanged
					// fires once typing pauses; typing "abc" quickly posts and cancels twice and
					// then filters once with "abc".
					if(s.length() > 0){
						layoutSearch.findViewById(R.id.clear).setVisibility(View.VISIBLE);
						if(mSearchFilter==null || !mSearchFilter.equals(s)){
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.postDelayed(mUpdateTimeTask, 500);
							mSearchFilter = s.toString();
						}						
					}else{
						// Emptying the field hides the clear button and reports a null filter at
						// once, with no delay.
						layoutSearch.findViewById(R.id.clear).setVisibility(View.GONE);
						onSearchFilterChanged(null);
					}
				}
			});

			layoutSearch.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClearSearch();
				}
			});				
		}
	}
	
	protected void onCreateAfter(Bundle savedInstanceState){
	}
	
	/**
	 * Theme 1 paints a near-black background of rgb 24,24,24; any other value paints white. A null
	 * view is ignored.
	 */
	public void setViewBackground(View v){
		if(v!=null){
			if(Preferences.getApplicationTheme(v.getContext()) == 1){
				v.setBackgroundColor(Color.rgb(24, 24, 24));
			}else{
				v.setBackgroundColor(Color.rgb(255, 255, 255));
			}
		}
	}

	/**
	 * Subclasses return their ad placement; onResume passes it to the ad view on every resume.
	 */
	protected String onSetAdPlacementId(){
		return null;
	}
	
	@Override
	public boolean onAdClicked(AdView adview, String url) {

		return false;
	}

	@Override
	public void onAdRequested(AdView adview) {
	}

	@Override
	public void onAdReceived(AdView adview){
		// On screens that are not extra-large, a parent still at height 0 is expanded to 54 dip
		// and slid up; once its height is nonzero, later ads leave it as it is. A missing parent
		// or missing layout params is logged.
		if(mIsXLargeDevice){
		}else{
			try{
				View adviewParent = (View) adview.getParent();
				if(adviewParent.getLayoutParams().height==0){
					adviewParent.getLayoutParams().height = Utils.getDIP(54);
					AnimationUtils.slideInUp(adviewParent, null, 0);
				}
			}catch(Throwable t){
				Diagnostics.e(TAG(), t);
			}

		}
	}
		
	@Override
	public void onAdRequestFailed(AdView adview, int errorcode,
			String errormessage) {
	}

	@Override
	public void onSetTargetParams(AdView adview,
			HashMap<String, String> params) {
		// Screens that are not extra-large request a 320x50 banner; extra-large screens add no
		// size parameter.
		if(mIsXLargeDevice){
			
		}else{
			params.put("ADSIZES", "320x50");
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;

		mDarkTheme = Preferences.getApplicationTheme(this) == 1;
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
				 	 	     WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		Configuration.setActivityContext(this);
		// Honeycomb versions, which lie between Gingerbread MR1 and Ice Cream Sandwich, match
		// neither branch and keep false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			mHasPermanentMenuKey= ViewConfiguration.get(this).hasPermanentMenuKey();
		}else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			// pre-Honeycomb devices always have a hardware menu key
			mHasPermanentMenuKey=true;
		}
		
		if (mActivityLayoutID != -1){
			this.setContentView(mActivityLayoutID);
		}
		
		this.onCreateBefore(savedInstanceState);
		
		// Removes the window background drawable, leaving the backgrounds set by the layout and by
		// setViewBackground.
		getWindow().setBackgroundDrawable(null);
		
		this.onCreateAfter(savedInstanceState);
		
		// Subclasses add actions in setReceiverFilters; with no actions, no receiver is
		// registered.
		IntentFilter filter = new IntentFilter();
		setReceiverFilters(filter);
		if (filter.countActions() > 0) {
			registerReceiver(mReceiver, filter);
			mHasFilterActions = true;
		}
	}

	@Override
	protected void onDestroy() {
		if (mHasFilterActions) {
			// A failure to unregister is logged as a warning and does not stop the destruction.
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				Diagnostics.w("BaseActivity", e);
			}
		}

		AdView adView = (AdView) findViewById(R.id.adview);
		if(adView != null){
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Event log sessions and ad tracking are paired: started here and ended in onStop.
		EventLog.startSession(this);
		
		AdView.startActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		
		AdView.stopActivity(this);

		EventLog.endSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set here and cleared in onPause, so Configuration holds this activity only while it is
		// in the foreground.
		Configuration.setActivityContext(this);

		mDarkTheme = Preferences.getApplicationTheme(this) == 1;
		
		// For purchasers, the ad view gets no listener or placement and is not resumed.
		if (!BillingUtils.isPurchased(this)) {
			AdView adView = (AdView) findViewById(R.id.adview);
			if (adView != null) {
				adView.setListener(this);

				
				adView.setPlacementId(onSetAdPlacementId());
				
				adView.resume();
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pausing dismisses any open overflow popover, so it is not left attached to a paused
		// window.
		if (mOverflow!=null) {
			mOverflow.dismiss();
			mOverflow=null;
		}

		if (mReceiverRegistered) {
			mReceiverRegistered=false;
		}

		AdView adView = (AdView) findViewById(R.id.adview);
		if(adView != null){
			adView.pause();
		}

		Configuration.setActivityContext(null);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the portrait flag is refreshed; the size and density flags keep their
		// construction-time values.
		mIsPortrait = Configuration.isPortrait();
        
		// After a configuration change, the current ad is hidden and a new one is requested unless
		// the app is purchased.
		if (!BillingUtils.isPurchased(this)) {
			AdView adView = (AdView) findViewById(R.id.adview);
			if (adView != null) {
				adView.setVisibility(View.GONE);
				adView.requestNewAd();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_INIT:
			this.onCreateAfter(this.savedInstanceState);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}	
	
	/**
	 * The menu key toggles the popover: an open one is dismissed, and its dismiss listener then
	 * clears mOverflow; otherwise it opens if the overflow is enabled.
	 */
	protected void onHandleOptionsMenu(Menu menu){
        if (mOverflow!=null) {
			mOverflow.dismiss();
		} else {
			showOverflow();
		}	
	}

	/**
	 * Returns true while a full-screen ad is showing, so the back key is consumed and neither
	 * passed to the system nor used to finish.
	 */
	protected boolean onBackKeyPressed() {
		AdView adView = (AdView) findViewById(R.id.adview);
		if(adView != null && adView.isFullScreen()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The layout height must be positive, so a WRAP_CONTENT (-2) or MATCH_PARENT (-1) height
	 * counts as not visible.
	 */
	public boolean isAdViewVisible() {
		AdView adView = (AdView) findViewById(R.id.adview);
		if(adView != null && adView.getVisibility() == View.VISIBLE && getAdHeight() > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the ad's layout-param height, or 0 when there is no view, no params, or the lookup
	 * throws.
	 */
	public int getAdHeight() {
		AdView adView = (AdView) findViewById(R.id.adview);
		int nReturn=0;
		try{
			if(adView != null && adView.getLayoutParams()!=null){
				nReturn = adView.getLayoutParams().height;
			}
		}catch(Exception e){};
		return nReturn;
	}

	public boolean onSearchKeyPressed(){
		return false;
	}
	
	protected void onAddOverflowItems(QuickActionPopover qa){
		
	}
	
	protected void onClearSearch() {
		hideNoSearchResults();
		if (eSearch!=null)
			eSearch.setText("");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn=true;
		if (keyCode == KeyEvent.KEYCODE_MENU ) {
			onHandleOptionsMenu(null);
		} else if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if(onBackKeyPressed()==false){
				bReturn=super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			bReturn=onSearchKeyPressed();
			if(bReturn==false){
				bReturn=super.onKeyDown(keyCode, event);				
			}
		}else{
			bReturn=super.onKeyDown(keyCode, event);			
		}
		return bReturn;
	}

	protected abstract String TAG();
	
	private String mSearchFilter;
	/**
	 * Reads the field's text when it runs, not the text at posting time, so only the latest input
	 * is filtered.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {     
	    public void run() {
	    	onSearchFilterChanged(eSearch.getText().toString());
	    }
	};

	/**
	 * nUpdateDepth counts outstanding show requests; nInitialState remembers the refresh icon's
	 * visibility from before the spinner replaced it.
	 */
	private int nUpdateDepth=0;
	private int nInitialState = View.GONE;
	/**
	 * Resets the count to 0, so the following hide call clamps -1 back to 0 and removes the
	 * spinner however many show calls are pending.
	 */
	public void hideUpdateProgress() {
		nUpdateDepth=0;
		showUpdateProgress(false);
	}

	/**
	 * Two show(true) calls give depth 2 with the spinner shown once; the first show(false) leaves
	 * depth 1 with the spinner still up; the second hides it and restores refresh to the state
	 * saved at the first show.
	 */
	public void showUpdateProgress(final boolean show) {

		// The lock covers only the posting; the counter itself changes inside the Runnable, on the
		// UI thread.
		synchronized (mHandler) {
			runOnUiThread(new Runnable() {
				public void run() {

					if (show) {
						if (nUpdateDepth == 0) {
							View progressSpinner = findViewById(R.id.ab_progress);
							if(progressSpinner != null){
								progressSpinner.setVisibility(View.VISIBLE);
							}
							View refresh = findViewById(R.id.ab_refresh);
							if(refresh != null) {
								nInitialState = refresh.getVisibility();
								refresh.setVisibility(View.GONE);
							}
						}
						nUpdateDepth++;
					}
					else {
						nUpdateDepth--;
						if (nUpdateDepth < 0)
							nUpdateDepth=0;
						if (nUpdateDepth == 0) {
							View progressSpinner = findViewById(R.id.ab_progress);
							if(progressSpinner != null){
								progressSpinner.setVisibility(View.GONE);
							}
							View refresh = findViewById(R.id.ab_refresh);
							if(refresh != null) {
								refresh.setVisibility(nInitialState);
							}
						}
					}				
				}
			});
		}
	}

	public void showOverflow() {
		if (this.overflowEnabled)
			showOverflow(iconOverflow);
	}
	
	/**
	 * A new popover is built on every call. With a hardware key it anchors to root_view, is 240
	 * dip wide, grows from the center and aligns to the bottom; otherwise it grows from the right
	 * of the icon. It is shown only if onAddOverflowItems added at least one item.
	 */
	public void showOverflow(View v) {
		if (v != null) {
			try {
				if(mHasPermanentMenuKey){
					View rootview= findViewById(R.id.root_view);
					if(rootview!=null){
						v=rootview;
					}
				}
				mOverflow = new QuickActionPopover(v, R.layout.quickaction_popup_day);
				onAddOverflowItems(mOverflow);
				if(mHasPermanentMenuKey){
					mOverflow.setRequiredDimensions(Utils.getDIP(240), 0);
					mOverflow.setAnimStyle(QuickActionPopover.ANIM_GROW_FROM_CENTER);
					mOverflow.setAlignBottom();
				}else{
					mOverflow.setAnimStyle(QuickActionPopover.ANIM_GROW_FROM_RIGHT);
				}
				mOverflow.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// Clearing the field lets the next menu key press open a new popover
						// instead of dismissing a gone one.
						mOverflow = null;
					}
				});
				if(mOverflow.getActionItemCount()>0){
					mOverflow.show();
				}
			} catch (Throwable e) {
				Diagnostics.e("BaseActivity", e);
			}
		}
	}

	/**
	 * Once the slide-in animation ends, the field is focused and the soft keyboard is forced open.
	 */
	public void showSearch() {
		if (layoutSearch!=null && eSearch!=null) {
			AnimationUtils.slideInFromRight(layoutSearch, new SimpleAnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					eSearch.requestFocus(View.FOCUS_DOWN);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(eSearch, InputMethodManager.SHOW_FORCED);
				}}, 0);
		}
	}
	
	/**
	 * Returns true only when the search bar was visible; it then slides out, reports a null
	 * filter, and clears both the text and the no-results state.
	 */
	public boolean hideSearch() {
		boolean bReturn=false;
		if (layoutSearch!=null && layoutSearch.getVisibility() == View.VISIBLE) {
			AnimationUtils.slideOutToRight(layoutSearch,null,0);
			onSearchFilterChanged(null);
			onClearSearch();
			bReturn=true;
		}
		return bReturn;
	}
	
	public void showNoSearchResults(){
	}

	protected String getNoResultsText(){
		return "No Results";
	}
	
	
	public void hideNoSearchResults(){
	}

	public void hideSoftInput(){
		if (eSearch!=null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
		}
	}

	public void setSearchHint(String str){
		if (eSearch!=null) {
			eSearch.setHint(str);
		}
	}

	public void setSearchText(String str){
		if (eSearch!=null) {
			eSearch.setText(str);
		}
	}
	
	/**
	 * Hides the keyboard on the search or enter key but returns false, so the key still reaches
	 * the EditText.
	 */
	private View.OnKeyListener mSearchKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int arg1, KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
				} 
			}
			return false;
		}	
	};


	public void onSearchFilterChanged(String filter) {
	}
	
	protected void setReceiverFilters(IntentFilter filter) {		
	}

	protected void onBroadcastReceived(Context context, Intent intent){
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			onBroadcastReceived(context, intent);
		}
	};
	
	/**
	 * With a hardware key the icon stays hidden, but the flag is still set so that the menu key
	 * can open the overflow.
	 */
	public void enableOverflow(boolean enabled){
		if((iconOverflow != null)){
			if(mHasPermanentMenuKey==false){
				iconOverflow.setVisibility((enabled==true ? View.VISIBLE : View.GONE));
			}
			overflowEnabled=enabled;
		}
	}
		
	/**
	 * A request to show refresh is ignored while the progress spinner is visible, so the spinner
	 * keeps its place; hiding is always applied.
	 */
	public void enableRefresh(boolean enabled){
		if ((iconRefresh != null)) {
			if (enabled == true && this.getTitlebarHeader() != null) {
				View v = this.getTitlebarHeader().findViewById(R.id.ab_progress);
				if (v!=null && v.getVisibility()==View.VISIBLE)
					return;
			}
			iconRefresh.setVisibility((enabled==true ? View.VISIBLE : View.GONE));
			refreshEnabled=enabled;
		}
	}

	public void enableSearch(boolean enabled){
		if ((iconSearch != null)) {
			iconSearch.setVisibility((enabled==true ? View.VISIBLE : View.GONE));
			searchEnabled=enabled;
		}
	}

	public void enableBack(boolean enabled){
		if ((iconBack != null)) {
			iconBack.setVisibility((enabled==true ? View.VISIBLE : View.GONE));
		}

	}
	
	/**
	 * Returns the view found in the title bar, or null, so callers can configure it further.
	 */
	public View enableIcon(int nId, boolean bEnabled) {
		View v = null;
		if (this.getTitlebarHeader() != null) {
			v = this.getTitlebarHeader().findViewById(nId);
			if (v != null)
				v.setVisibility((bEnabled == true ? View.VISIBLE : View.GONE));
		}
		return v;
	}
	
	public View getTitlebarHeader() {
		return layoutTitlebar;
	}

	/**
	 * The text is stored only when the title view exists, so getTitlebarText may return an older
	 * value or null.
	 */
	public void setTitlebarText(String text) {
		if (getTitlebarHeader() != null) {
			TextView tvTitle = (TextView) getTitlebarHeader().findViewById(R.id.title);
			if (tvTitle != null) {
				strTitleText=text;
				tvTitle.setText(text);
			}
		}		
	}

	public String getTitlebarText(){
		return this.strTitleText;
	}
	
	protected void showTitlebarSpinner(){
		if (getTitlebarHeader() != null) {
			View v = getTitlebarHeader().findViewById(R.id.title_spinner);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}		
	}

	/**
	 * Also makes title_layout unclickable by removing its click listener.
	 */
	protected void hideTitlebarSpinner(){
		if (getTitlebarHeader() != null) {
			View v = getTitlebarHeader().findViewById(R.id.title_layout);
			if (v != null) {
				v.setOnClickListener(null);
				v.setClickable(false);
			}
			v = getTitlebarHeader().findViewById(R.id.title_spinner);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}		
	}

	protected void updateTitleLayout(View v) {
	}

	protected void onSetChannelIcon(ImageView iv) {
	}

	/**
	 * Unless a full-screen ad consumes it, the activity finishes; when it was opened with a valid
	 * widget ID, the main class is started with CLEAR_TOP first. Errors are logged.
	 */
	protected void onClickBack(View v) {
		try {
			if(onBackKeyPressed()==false){
				// launched from a widget: bring up the main screen before finishing
				if (this.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
					Intent intent = new Intent();
					intent.setClass(this, GatewayApp.getMainClass());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();				
			}
		} catch (Throwable t) {
			Diagnostics.e(TAG(), t);
		}
	}

	protected void onClickSearchBack(View v) {
		try {
			hideSearch();
		} catch (Exception e) {
			Diagnostics.e(TAG(), e);
		}
	}

	protected void onClickRefresh(View v) {

	}
	
	protected void onClickSearch(View v) {
		try {
			showSearch();
		} catch (Exception e) {
			Diagnostics.e(TAG(), e);
		}
	}
	
}
