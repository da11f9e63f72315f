/*
 * Hosts the app's main screen: a navigation drawer listing channels, beside a right-hand pane that
 * shows one fragment at a time. onCreate wires the title bar, the drawer's slide animation, ad
 * diagnostics and the OMS controller. onResume does first-launch bookkeeping, builds the drawer's
 * menu adapter, reopens the last channel and registers the opt-in receiver. Fragments are swapped
 * through attachFragment, and the current one is kept in currentFragment, which receives back and
 * search keys, overflow menu requests and activity results. onFragmentRemoval and
 * popToPreviousFragment unwind the fragment back stack, while onResumeRunnable holds one
 * attachFragment call deferred until an activity context exists.
 */
package com.handmark.mpp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.BaseFragmentActivity;
import com.handmark.gateway.ChannelCaster;
import com.handmark.gateway.DialogGopro;
import com.handmark.gateway.DialogSignout;
import com.handmark.gateway.FragmentActivity;
import com.handmark.gateway.WebViewActivity;
import com.handmark.gateway.adapters.MenuItemsAdapter;
import com.handmark.gateway.billing.BillingService;
import com.handmark.gateway.billing.BillingUtils;
import com.handmark.gateway.fragments.BaseFragment;
import com.handmark.gateway.fragments.BrowseFragment;
import com.handmark.gateway.fragments.ChannelListFragment;
import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.quickaction.ThemedActionItem;
import com.handmark.utils.AdvertisingOptin;
import com.handmark.utils.Preferences;
import com.handmark.view.animation.AnimationUtils;
import com.handmark.widget.SimpleClickableSpan;
import com.handmark.widget.SpannableLinkMovementMethod;
import com.cysario.adlib.AdInterstitial;
import com.cysario.adlib.AdView;
import com.cysario.oms.IOmsListener;
import com.cysario.oms.OmsController;

/**
 * Turns off the Android lint check that suggests SparseArray in place of maps with integer keys,
 * for this whole class.
 */
@SuppressLint("UseSparseArrays")
public class AccountSetup extends BaseFragmentActivity  {
    /**
     * Used as the log tag for every Diagnostics call in this class and its inner runnable, except
     * the unregister path.
     */
    private static final String TAG = "Navigator";

    /**
     * Starts true in every new instance, so after an orientation recreation it is true again. The
     * empty back stack test in onResume is what keeps a recreated screen from being counted as a
     * new launch.
     */
    private boolean mFirstLaunch = true;
    /**
     * Set by onFragmentRemoval when the last back-stack fragment is reached and the drawer is
     * opened instead. onBackKeyPressed then finishes the activity on the next back press made
     * while the drawer is open.
     */
    private boolean nextBackExit = false;
    /**
     * Tracks whether the drawer ended its last transition open or closed. onDrawerSlide uses it to
     * choose which title bar's icon to move.
     */
    private boolean mDrawerInitiallyOpen = false;
    /**
     * Keeps registerReceiver and unregisterReceiver paired across onResume and onPause, so
     * mReceiver is never registered twice or unregistered while not registered.
     */
    private boolean mReceiverRegistered = false;
	
    /**
     * Created lazily on the first onResume of this instance and released in onDestroy.
     */
    private MenuItemsAdapter mAdapter;
    /**
     * Stays null if its setup in onCreate throws, which is why every lifecycle call on it is
     * guarded by a null check.
     */
    private OmsController omsController;  
    /**
     * Only set when checkPro finds billing uninitialized. onDestroy unbinds it.
     */
    private BillingService mBillingService;

    /**
     * The fragment in the right-hand pane. Key presses, menu requests and activity results are
     * forwarded to it. attachFragment, onFragmentRemoval and popToPreviousFragment reassign it,
     * and after recreation onCreate restores it from the top of the back stack.
     */
    private BaseFragment currentFragment;  
    
    // titlebar components...
    private View titlebarLayout;
    /**
     * The back icon in the main title bar, shown as the drawer icon and shifted while the drawer
     * slides.
     */
    private ImageView titlebarButtonLeft;
    
    /**
     * May be null when the layout has no drawer. Most callers check for that before using it.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's own action bar. It fades in while the drawer is open and carries the overflow
     * button.
     */
    private View mDrawerActionbar;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * One deferred attachFragment call, stored while no activity context is available and run once
     * in onResume. A second deferral before that resume replaces the first.
     */
    private Runnable onResumeRunnable;
    
	/**
	 * The layout id is set in the constructor so it is already in place when super.onCreate runs.
	 */
	public AccountSetup() {
		super();
		setActivityLayoutId(R.layout.navigator_main);
	}
	
    /**
     * Reacts only to the opt-in status broadcast, showing the opt-in dialog when
     * AdvertisingOptin.showOptin reports it is due. It is registered only between onResume and
     * onPause, so the dialog can only pop up while this screen is in the foreground.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without an action throws here, and the catch below logs it.
                if (intent.getAction().equals(AdvertisingOptin.OPTIN_STATUS_CHANGED)) {
                    Diagnostics.d(TAG, "onReceive AdvertisingOptin.OPTIN_STATUS_CHANGED");
                    if (AdvertisingOptin.showOptin(context))
                        showOptin();
                }
            } catch (Exception e) {
                Diagnostics.e(TAG, e);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    		// The base class must run first so that the views looked up below exist.
    		super.onCreate(savedInstanceState);
    		
    		// On the first-time launch of the app, close this activity.
    		//
    		if (Preferences.getSimplePref("initial-launch", true)) {
    			// finish() does not end onCreate, so the return is what stops the views and
    			// controllers below from being set up.
    			finish();
    			return;
    		}
    		
          // A launch whose intent carries an alert-id extra counts as quiet, and then checkPro is
          // skipped, so no purchase restore starts for alert launches.
          boolean bQuietLaunch = false;
          
          Intent intent = getIntent();
          if (intent != null) {
              String alertid = intent.getStringExtra("alert-id");
              if (alertid != null)
                  bQuietLaunch = true;
          }
                      
          // If the smallest screen width (in DP) is < 600, force portrait mode.
          if (Configuration.getSwDp() < 600)
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          
          // The navigation drawer title bar...
          titlebarLayout = findViewById(R.id.titlebar_layout);
          // Reuses the title bar's back icon as the drawer icon. Its margins are zeroed so the
          // slide animation in the drawer toggle always starts from a margin of 0.
          titlebarButtonLeft = (ImageView) titlebarLayout.findViewById(R.id.back_icon);
          if (titlebarButtonLeft != null) {
              titlebarButtonLeft.setImageResource(R.drawable.ic_drawer);

              // This cast requires the icon's parent to be a RelativeLayout. The same holds in
              // every drawer callback below.
              RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titlebarButtonLeft.getLayoutParams();
              params.leftMargin = 0;
              params.rightMargin = 0;
          }
          
          // When the layout has no drawer, everything in this block is skipped and mDrawerToggle
          // stays null.
          mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
          if (mDrawerLayout != null) {
              // Gravity.START is the edge used for every open, close and isDrawerOpen call in this
              // class.
              mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
              mDrawerLayout.setFocusableInTouchMode(false);
              
              // Takes the activity, the drawer, the drawer image, and the two accessibility
              // strings announced on open and close.
              mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_ab_back, 
                      R.string.drawer_open, R.string.drawer_close) {
                  // Puts the main title bar icon back at its rest margin and fades out the
                  // drawer's action bar. Clearing mDrawerInitiallyOpen makes the next slide
                  // animate the main title bar.
                  public void onDrawerClosed(View view) {
                      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titlebarLayout.findViewById(R.id.back_icon).getLayoutParams();
                      params.leftMargin = 0;
                      titlebarLayout.requestLayout();

                      AnimationUtils.quickFadeOut(findViewById(R.id.drawer_actionbar_layout), null, 0);
                      mDrawerInitiallyOpen = false;
                  }
                  
                  // Moves the drawer action bar's icon to its fully open margin of -5dp, the same
                  // end value that onDrawerSlide reaches at offset 1, then fades that bar in.
                  public void onDrawerOpened(View drawerView) {
                      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDrawerActionbar.findViewById(R.id.back_icon).getLayoutParams();
                      params.leftMargin = -Utils.getDIP(5);
                      mDrawerActionbar.requestLayout();
 
                      AnimationUtils.quickFadeIn(findViewById(R.id.drawer_actionbar_layout), null, 0);
                      mDrawerInitiallyOpen = true;
                  }
                  
                  public void onDrawerSlide(View drawerView, float slideOffset) {
                      // Picks the title bar that is currently visible. While the drawer opens that
                      // is the main bar, and while it closes it is the drawer's bar.
                      final View titlebar = (mDrawerInitiallyOpen) ? mDrawerActionbar : titlebarLayout;
                      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titlebar.findViewById(R.id.back_icon).getLayoutParams();
                      
                      // Only the second half of the slide moves the icon. For example, at
                      // slideOffset 0.75 the margin is -(0.25 × getDIP(10)), and at 1.0 it is
                      // -(0.5 × getDIP(10)), matching the -getDIP(5) set in onDrawerOpened.
                      if (slideOffset > 0.5) {
                          params.leftMargin = -(int) ((slideOffset - 0.5) * Utils.getDIP(10));
                          titlebar.requestLayout();
                        }
                      else {
                          // If transitioning from animation to non-animation state, just put it back at
                          // the start position.
                          //
                          if (params.leftMargin != 0) {
                              // requestLayout is only called when the margin actually changes,
                              // which avoids a relayout on every slide event in the first half.
                              params.leftMargin = 0;
                              titlebar.requestLayout();
                          }
                      }
                  }
                  
                  @Override
                  public void onDrawerStateChanged(int newState) {
                      if (newState == DrawerLayout.STATE_DRAGGING) {
                          if (!mDrawerInitiallyOpen) {
                          }
                      }
                  }
              }; // ActionBarDrawerToggle
              
              // Routes the drawer's open, close and slide events to the toggle defined above.
              mDrawerLayout.setDrawerListener(mDrawerToggle);
          }
          
        if (Preferences.getFirstLaunchRelease(this)) {
        }
  
        // The ad library's diagnostics follow the app's own INFO logging level.
        if (Diagnostics.getInstance().isEnabled(Log.INFO))
            AdView.enableDiagnostics();
        else
            AdView.disableDiagnostics();
        
       AdView.setProductInfo(this, "expressnews");
       AdvertisingOptin.refreshStatus();
       
       // Quiet, alert-launched starts skip the billing restore.
       if (!bQuietLaunch)
           checkPro();
       
       // On activity creation (orientation change) need to grab the currently visible fragment so
       // that its callbacks still work.
       //
      if (savedInstanceState != null) {
          try {
              FragmentManager fmgr = getSupportFragmentManager();
              
              // Assumes each back stack entry is named with the same tag as its fragment. If no
              // fragment carries that tag, currentFragment becomes null and the log call throws,
              // which the catch absorbs.
              if ((fmgr != null) && (fmgr.getBackStackEntryCount() > 0)) {
                  final String tag = fmgr.getBackStackEntryAt(fmgr.getBackStackEntryCount() - 1).getName();
                  currentFragment = (BaseFragment) fmgr.findFragmentByTag(tag);
                  Diagnostics.v(TAG, "currentFragment is " + currentFragment.getFragmentName());
              }
          } catch(Exception e) {
              Diagnostics.e(TAG, e);
          }
      }
           
      // The actionbar component of the drawer layout...
      mDrawerActionbar = findViewById(R.id.drawer_actionbar_layout);
      if (mDrawerActionbar != null) {
          // Without this button, the drawer's overflow menu is reached only through
          // onPrepareOptionsMenu.
          final View overflow = mDrawerActionbar.findViewById(R.id.ab_overflow);
          if (overflow != null) {
              // mHasPermanentMenuKey comes from the base activity. On devices with a hardware menu
              // key the on-screen overflow button is hidden, and the same menu opens from
              // onPrepareOptionsMenu instead.
              if (mHasPermanentMenuKey)
                  overflow.setVisibility(View.GONE);
              else {
                  overflow.setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                          showNavOverflowMenu(v);
                      }
                  });
              }
          }
          
          final View actionBar = mDrawerActionbar.findViewById(R.id.drawer_actionbar_layout_internal);     
          if (actionBar != null) {
              // Tapping anywhere on the drawer's own action bar closes the drawer.
              actionBar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mDrawerLayout != null)
                        mDrawerLayout.closeDrawer(Gravity.START);
                }
              });
          }
      }
      
      // Initialize the OMS controller
      try {
	  	// The whole controller setup catches Throwable, so any failure, including errors, leaves
	  	// omsController null and the activity keeps running without it.
	  	omsController = new OmsController(this);
	  	
	  	omsController.setAppName(Configuration.getConsumerProductName());
	  	// The pro flag is read once at creation. A purchase made later in this instance's life is
	  	// not pushed to the controller here.
	  	omsController.setPro(BillingUtils.isPurchased(this));
	  	omsController.setFlurryKey(AppSettings.getInstance().flurry_partnerid());
	  	omsController.setDistribution(0);
	  	
	  	// With INFO logging on, the controller gets a different server environment plus logging
	  	// and testing times. Otherwise it gets the other environment with logging off.
	  	if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
	  		omsController.setServerEnvironment(1);
	  		omsController.setEnableLogging(true);
	  		omsController.setEnableTestingTimes(true);
	  	} else {
	  		omsController.setServerEnvironment(2);
	  		omsController.setEnableLogging(false);
	  	}
	  	
	  	// The go-pro callback opens the DialogGopro activity.
	  	omsController.setListener(new IOmsListener() {
			@Override
			public void onGoProClicked() {
                startActivity(new Intent(getBaseContext(), DialogGopro.class));
			}
			@Override
			public void onBluTrumpetClicked() {
			}
	  	});
      }
      catch (Throwable e) {
          Diagnostics.e(TAG, e);
	  }
    }

    @Override
    protected void onStart() {
    		// The controller is started after super.onStart, and onStop stops it before
    		// super.onStop, keeping the two calls symmetric.
    		super.onStart();
	    	try {
	    		if (omsController != null)
	    			omsController.start();
		} catch (Throwable e) {
			Diagnostics.e(TAG, e);
		}
    }
    
    @Override
    protected void onStop() {
    		// A controller failure must not prevent super.onStop, so it is caught before the base
    		// call.
    		try {
    			if (omsController != null)
    				omsController.stop();
    		} catch (Throwable e) {
    			Diagnostics.e(TAG, e);
    		}
    		super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // After the first resume the intent has been cleared, so later resumes log null here
        // unless onNewIntent supplied a new one.
        Diagnostics.w(TAG, "onResume " + getIntent());
     
        try {
            // Set only on the first launch of a new release. It forces the browser update further
            // down even when the cached data is not stale.
            boolean launching = false;
            FragmentManager fmgr = getSupportFragmentManager();
            
            // Only do the following the first time the app is manually launched. This code shouldn't
            // execute when orientation changes occur.
            //
            if ((fmgr != null) && (fmgr.getBackStackEntryCount() == 0) && (mFirstLaunch)) {
                // One count per manual launch. The Maybe later button in showRateIt resets it.
                Preferences.incrementLaunchCount(this);
                EventLog.trackEvent("launchapp");
                
                // The launch interstitial is only offered to users without a purchase.
                if (!BillingUtils.isPurchased(this))
                    AdInterstitial.onLaunch(this, null);
                
                // On the first launch of a release, show the What's New dialog if this is an upgrade
                // vs. a new install. Otherwise, if criteria match, show the RateIt dialog.
                //
                if (Preferences.getFirstLaunchRelease(this)) {
                    // Don't show whatsNew if this is an initial install. If it's an upgrade (vs. fresh install),
                    // show the dialog after a short delay.
                    //
                    boolean showWhatsNew = false;
                    if (!Preferences.isNewInstall(this))
                        showWhatsNew = true;
                    
                    // Cleared before the dialog is posted, so the What's New check runs at most
                    // once per release even if showing the dialog fails.
                    Preferences.setFirstLaunchRelease(this, false);
                    launching = true;

                    if (showWhatsNew) {
                        // Posted with a 1500 ms delay rather than shown inline from onResume.
                        ChannelCaster.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                showWhatsNew();
                            }
                        }, 1500);
                    }
                }
                else if (Preferences.showRateIt(this)) {
                    // Because this is an else-if, a launch shows at most one of What's New and
                    // RateIt.
                    ChannelCaster.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showRateIt();
                        }
                    }, 1500);
                }
            }
            
            // From here on may be used simply from orientation changes...
            //
            View navitems_pane = findViewById(R.id.navitems_pane);
            ListView listview = (ListView) findViewById(R.id.navitems_listview);
            
            // Narrow the nav pane on small screens.
            //
            if (Configuration.getScreenWidth() <= Utils.getDIP(320))
                navitems_pane.getLayoutParams().width = Utils.getDIP(260);
            
            // Create the menu adapter and show the last viewed channel.
            //
            if (mAdapter == null) {
                // The adapter is built once per activity instance, so later resumes keep its state
                // and only re-attach listeners.
                mAdapter = new MenuItemsAdapter();
                
                // The saved value "default" stands for the adapter's default channel. A null value
                // opens no channel, leaving the right-hand pane empty.
                String channelid = Preferences.getLastChannel(this);
                if (channelid != null) {
                    if (channelid.equals("default"))
                        channelid = mAdapter.getDefaultChannelId();

                    // clearStack is true, so the restored channel becomes the root of the fragment
                    // stack.
                    showChannel(channelid, true);
                }
                
                mAdapter.setListView(listview);
            }
            
            // The listeners are set again on every resume. Each set replaces the one before, so
            // they do not pile up.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Channel rows carry their Channel in the view tag. Any other tag, or none,
                    // means a row that the adapter handles itself.
                    Object o = v.getTag();
                    if (o instanceof Channel) {
                        final Channel channel = (Channel) o;
                        // The drawer closes at once, and the fragment switch runs 250 ms later.
                        if (mDrawerLayout != null)
                            mDrawerLayout.closeDrawer(Gravity.START);
                        
                        ChannelCaster.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                String channelid = channel.getId();
                                
                                // The id "allmagazines" opens the browse screen instead of a
                                // channel list.
                                if (channelid.equals("allmagazines"))
                                    showBrowse();
                                else 
                                    showChannel(channelid, true);
                            }
                        }, 250);
                    }
                    // Other items are handled by the adapter.
                    //
                    else if (mAdapter != null)
                        mAdapter.handleClick(position, v);
                }
            });
            
            listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // Only channel rows other than "allmagazines" offer removal. Returning true
                    // consumes the long press so no click follows, and other rows return false so
                    // normal handling continues.
                    Object o = view.getTag();

                    if (o instanceof Channel) {
                        Channel channel = (Channel) o;
                        if (!channel.getId().equals("allmagazines")) {
                            showChannelRemoveDialog(view.getContext(), channel);
                            return true;
                        }
                    }
                    
                    return false;
                }
            });

            // Paired with doUnregisterReceiver in onPause. The registration flag makes repeated
            // resumes harmless.
            doRegisterReceiver();
            
            // Runs the attachFragment call that was deferred while no activity context existed,
            // then clears it so it runs only once.
            if (onResumeRunnable != null) {
                onResumeRunnable.run();
                onResumeRunnable = null;
            }
            
          // This one-shot preference is cleared before the post, so the drawer opens once, 1500 ms
          // after this resume.
          if (Preferences.getSimplePref("open-navpane", false)) {
                Preferences.setSimplePref("open-navpane", false);
                ChannelCaster.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showNavigatorMenu(true, null);
                    }
                }, 1500);
            }
          
            // Initiate a browser update (if necessary) after activating resumed.
            //
            String username = UserCache.getInstance().getCurrentUser().getUser();
            // An empty user name skips the update. The second constructor argument, 3, is a retry
            // budget: if every attempt fails while the network is up, the runnable goes 3→2→1→0,
            // making four attempts in all.
            if ((username.length() > 0) && (launching || GroupDataCache.isStale(2))) {
                RunnableManager.getInstance().pushRequest(new UpdateBrowserRunnable(2, 3));
            }
            
            if (omsController != null)
	    		omsController.resume();
                
            // Only reached when nothing above threw. After an exception this stays true, and the
            // next resume repeats the first-launch work.
            mFirstLaunch = false;
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }

        // Clear the intent so that it is not processed again.
        //
        setIntent(null);
    }
    
    /**
     * Builds a confirmation dialog from a custom layout. Cancel only dismisses it.
     */
    private void showChannelRemoveDialog(final Context context, final Channel channel) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_remove_channel, null);
        final Dialog winDialog = new Dialog(context, R.style.MyDialogTheme);
        
        TextView tv = (TextView) view.findViewById(R.id.message);
        tv.setText("Remove " + channel.getTitle() + " from Favorites?");
        
        TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                winDialog.dismiss();
            }
        });
        
        TextView removeButton = (TextView) view.findViewById(R.id.remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The local favorite is removed first. The server request then runs on its own
                // thread so the network call does not block the UI, and the local removal stands
                // whatever the request's outcome.
                Preferences.removeFavoriteChannel(context, channel.getId());
                
                Thread thread = new Thread(new FavoritesRequest(null, channel.getId(), true));
                thread.start();
                
                winDialog.dismiss();
            }
        });
        
        winDialog.setContentView(view);
        winDialog.show();
    }
    
    @Override
    protected void onPause() {
        if (Diagnostics.getInstance().isEnabled(Log.INFO))
            Diagnostics.d(TAG, "onPause()");
        
        // Unregistering before super.onPause means no opt-in dialog can be triggered while this
        // screen is paused.
        doUnregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Each resource is released and its field nulled. The catch covers Throwable so that
            // super.onDestroy always runs.
            if (mBillingService != null) {
                mBillingService.unbind();
                mBillingService = null;
            }
            
            if (mAdapter != null) {
                mAdapter.onDestroy();
                mAdapter = null;
            }
            
            if (currentFragment != null) {
                currentFragment.onDestroy();
                currentFragment = null;
            }
            
            // Detaching the adapter from the list view drops the list's reference to it.
            final ListView listview = (ListView) findViewById(R.id.navitems_listview);  
            if (listview != null)
                listview.setAdapter(null);
            
        } catch (Throwable e) {
            Diagnostics.e(TAG, e);
        }
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // Assign the Intent for use in onResume() during Intent processing.
        if (intent != null) {
            Diagnostics.v(TAG, "onNewIntent  " + intent);
            // Only stored here. onResume, which follows a new intent, is where it gets processed.
            // A null intent is ignored, keeping the previous one.
            setIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current fragment sees the result first, then the base activity handles it.
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding items makes the system call onPrepareOptionsMenu on each
		// menu request, which draws the custom popover instead.
		return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the system menu from appearing, so only the popover or the
        // fragment's overflow is shown. With no drawer layout the isDrawerOpen call throws, and
        // the catch logs it.
        try {
            // If the drawer layout is open, we show the navigation overflow menu, if it is not, it's based on
            // the fragment in the foreground.
            //
            if (mDrawerLayout.isDrawerOpen(Gravity.START))
                showNavOverflowMenu(findViewById(R.id.ab_overflow));
            else if (currentFragment != null)
                currentFragment.showOverflow();
        } catch(Exception e) {
            Diagnostics.e(TAG, e);
        }
        
        return false;
    }
    
    @Override
    protected boolean onBackKeyPressed() {
        // With the drawer closed, the fragment gets the key first, and if it doesn't consume it,
        // the fragment is removed. With the drawer open, the back key exits, closes the drawer, or
        // falls to the base class.
        if (mDrawerLayout != null) {
            if (currentFragment != null && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                if (currentFragment.onBackKeyPressed())
                    return true;
                
                // onFragmentRemoval always returns true, so this path always reports the key as
                // handled.
                return onFragmentRemoval(currentFragment);
            }

            // A second back press exits.
            if (nextBackExit)
                finish();
            else if ((currentFragment != null) && (currentFragment.getView() != null))
                mDrawerLayout.closeDrawer(Gravity.START);
            else
                return super.onBackKeyPressed();

            return true;
        }
        return super.onBackKeyPressed();
    }
    
    @Override
    protected boolean onSearchKeyPressed() {
        // The key goes to the fragment only when the drawer is closed and the fragment consumes
        // it. In every other case the base class gets it.
        Diagnostics.d(TAG, "onSearchKeyPressed() - currentFragment=" + currentFragment);
        
        // If nav drawer is open, let it handle the key press
        if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(Gravity.START) && currentFragment != null
                && currentFragment.onSearchKeyPressed())
              return true;
    
        return super.onSearchKeyPressed();
    }

    /**
     * Restores already purchased items if billing has not been initialized yet.
     */
    private void checkPro() {
        try {
            // The service is kept in mBillingService so that onDestroy can unbind it.
            if(!BillingUtils.getInitialized(this)) {
                mBillingService = new BillingService();
                mBillingService.setContext(this);
                mBillingService.restoreTransactions();
            }
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }
        
    private void showNavOverflowMenu(View v) {        
        // When there is a permanent menu key, use the drawer as the anchor.
        //
        final View anchorView = (mHasPermanentMenuKey) ? mDrawerLayout : v;
        final QuickActionPopover qa = new QuickActionPopover(anchorView, R.layout.quickaction_popup_day);
        
        if (mHasPermanentMenuKey) {
            qa.setAnimStyle(QuickActionPopover.ANIM_GROW_FROM_CENTER);
            qa.setRequiredDimensions(Utils.getDIP(240), 0);
            qa.setAlignBottom();
        }
        else { // Do the overflow hamburger case
            qa.setAnimStyle(QuickActionPopover.ANIM_GROW_FROM_RIGHT);
            qa.setRequiredDimensions(Utils.getDIP(180), 0);
        }
        
        qa.setRequiredDimensions(Utils.getDIP(180), 0);
        
        // Anonymous users get a Sign in entry, which opens FragmentActivity with the signin
        // fragment type. Signed-in users get Sign out, which opens DialogSignout.
        if (UserCache.getInstance().getCurrentUser().isAnonymous()) {
            final ThemedActionItem menuitem = new ThemedActionItem("Sign in");
            qa.addActionItem(menuitem);
            menuitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), FragmentActivity.class);
                    intent.putExtra("fragment-type", "signin");
                    startActivity(intent);

                    qa.dismiss();
                }
            });
        }
        else {
            final ThemedActionItem menuitem = new ThemedActionItem("Sign out");
            qa.addActionItem(menuitem);
            menuitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(v.getContext(), DialogSignout.class));

                    qa.dismiss();
                }
            });
        }
        
        final ThemedActionItem menuitem = new ThemedActionItem("Share Express News");
        qa.addActionItem(menuitem);
        menuitem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLog.trackEvent("shareapp");
                
                // Builds a plain-text send intent with subject and body from string resources.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.text_subject_share_minutemag));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.text_body_share_minutemag));
                
                // Verify that the intent will resolve to an activity
                if (shareIntent.resolveActivity(getPackageManager()) != null)
                    startActivity(Intent.createChooser(shareIntent, getText(R.string.title_share_minutemag)));
                
                qa.dismiss();
            }
        });

        final ThemedActionItem helpItem = new ThemedActionItem("Help");
        qa.addActionItem(helpItem);
        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed help page inside the app's WebViewActivity, passing the address
                // through the "url" extra.
                Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
                intent.putExtra("url", "http://support.vendor.example/forums/20851154");

                startActivity(intent);
                qa.dismiss();
            }
        });

        final ThemedActionItem aboutItem = new ThemedActionItem("About");
        qa.addActionItem(aboutItem);
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FragmentActivity picks the fragment to show from the "fragment-type" extra. The
                // values used here are signin, about and optin.
                Intent intent = new Intent(v.getContext(), FragmentActivity.class);
                intent.putExtra("fragment-type", "about");
                startActivity(intent);
                qa.dismiss();
            }
        });
        
        final ThemedActionItem privacyItem = new ThemedActionItem("Privacy Policy");
        qa.addActionItem(privacyItem);
        privacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
                intent.putExtra("url", "http://vendor.example/apps/news/privacy");

                startActivity(intent);
                qa.dismiss();
            }
        });  
         

       // The advertising entry is only added when opt-in is supported in this context.
       if (AdvertisingOptin.isOptinSupported(getBaseContext())) { 
        final ThemedActionItem advertisingItem = new ThemedActionItem("Mobile Advertising");
        qa.addActionItem(advertisingItem);
        advertisingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FragmentActivity.class);
                intent.putExtra("fragment-type", "optin");
                startActivity(intent);
                qa.dismiss();
            }
        });
       }
        
        // Shown only after every item is added, so the popover is sized with the full list.
        qa.show();
    }
    
    private void showRateIt() {
        try {
            // The dialog is shown before the button listeners are set. That works because the
            // listeners are attached to the same inflated view, and no click can arrive before
            // this method returns.
            final View view = LayoutInflater.from(this).inflate(
                    R.layout.rate_dialog, null);
            final Dialog winDialog = new Dialog(this, R.style.MyDialogTheme);

            EventLog.trackEvent("rateit", "show", null);

            winDialog.setContentView(view);
            winDialog.show();

            view.findViewById(R.id.maybelater).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only Maybe later resets the launch count. The other buttons leave it
                    // unchanged.
                    Preferences.resetLaunchCount(AccountSetup.this);
                    EventLog.trackEvent("rateit", "maybelater", null);
                    winDialog.dismiss();
                }
            });

            view.findViewById(R.id.nothanks).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EventLog.trackEvent("rateit", "nothanks", null);
                    winDialog.dismiss();
                }
            });

            view.findViewById(R.id.needswork).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EventLog.trackEvent("rateit", "needswork", null);
                    // Dismissed first, then a separate message dialog takes its place.
                    winDialog.dismiss();
                    showMessage("To send feedback, please use the Send Feedback item located in About");
                }
            });

            view.findViewById(R.id.loveit).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String package_name = getPackageName();
                        
                        // Builds a store link from the running package's name. resolveActivity
                        // keeps it from starting when no handler is installed, and exceptions are
                        // printed rather than logged, with the dialog dismissed either way.
                        intent.setData(Uri.parse("market://details?id=" + package_name));
                        EventLog.trackEvent("rateit", "marketdetails", null);
                        
                        if (intent.resolveActivity(getPackageManager()) != null)
                            startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    winDialog.dismiss();
                }
            });
            
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }
    
    private void showWhatsNew() {
        try {
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_whatsnew, null);
            final Dialog winDialog = new Dialog(this, R.style.MyDialogTheme);
            
            TextView tv = (TextView) view.findViewById(R.id.title);
            // Tapping either the title or the message dismisses the dialog. It has no separate
            // close button wired here.
            tv.setText("What's New");
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    winDialog.dismiss();
                }
            });
            
            // Fixed release notes written as HTML paragraphs. Html.fromHtml below turns each
            // &bull; entity into a bullet character.
            String msg = "<p>&bull; NEW AOL and Huffington Post content including HuffPost Live, engadget, TechCrunch, joystiq, " +
                    "HuffPost Voices, DailyFinance, and OWN." +
                    "<p>&bull; Image toggling for headlines." +
                    "<p>&bull; Manage Favorites from the Drawer and category views.";
            
            TextView tv1 = (TextView) view.findViewById(R.id.message);
            tv1.setText(Html.fromHtml(msg));
            tv1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    winDialog.dismiss();
                }
            });

            winDialog.setContentView(view);
            winDialog.show();
            
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }
    
    private void showMessage(String message) {
        try {
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
            final Dialog winDialog = new Dialog(this, R.style.MyDialogTheme);
            
            TextView tv = (TextView) view.findViewById(R.id.title);
            tv.setText("Express News");
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    winDialog.dismiss();
                }
            });
            
            TextView tv1 = (TextView) view.findViewById(R.id.message);
            // The message is parsed as HTML, so callers must pass markup-safe text.
            tv1.setText(Html.fromHtml(message));
            tv1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    winDialog.dismiss();
                }
            });

            winDialog.setContentView(view);
            winDialog.show();
            
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }
    
    private void showOptin() {
        try {
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_optin, null);
            final Dialog winDialog = new Dialog(this, R.style.MyDialogTheme);

            // Default opt-in message text; @CARRIER@ is replaced with the carrier description.
            //
            String text = "As a @CARRIER@ customer, the offers and ads you receive can be tailored to your interests by " +
            		"allowing @CARRIER@ to use your mobile information (including high-level location). " +
            		"To participate, click Accept.";
            
            // replace swaps every occurrence, so both placeholders get the carrier description.
            text = text.replace("@CARRIER@", AdvertisingOptin.getCarrierDesc(this));
            
            final TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(text);
            
            // Build a clickable string linking to the carrier's privacy URL.
            //
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("Visit ");

            // start marks where the URL begins. Since "Visit " is 6 characters, start is 6, and
            // all three spans cover only the URL text, not the lead-in.
            int start = sb.length();
            sb.append(AdvertisingOptin.getCarrierPrivacyUrl(this));
            sb.setSpan(new UnderlineSpan(), start, sb.length(), 0);
            sb.setSpan(new ForegroundColorSpan(Color.rgb(0, 145, 255)), start, sb.length(), 0);
            
            SimpleClickableSpan clickableSpan = new SimpleClickableSpan(sb.subSequence(start, sb.length()).toString()) {
                @Override
                public void onClick(View widget) {
                    // Prepend the http scheme to the privacy URL.
                    //
                    final String url = "http://" + AdvertisingOptin.getCarrierPrivacyUrl(widget.getContext());
                    
                    // Open the page with a VIEW intent...
                    //
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    // Verify that the intent will resolve to an activity
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
            };
            sb.setSpan(clickableSpan, start, sb.length(), 0);
            
            // Appended after the spans are set, at offsets beyond the span's end.
            sb.append(" for more info.");
            
            // Set the privacy URL...
            //
            TextView tv1 = (TextView) view.findViewById(R.id.privacylink);
            // Without this movement method, taps on the clickable span would not reach its
            // onClick.
            tv1.setMovementMethod(SpannableLinkMovementMethod.getInstance());
            tv1.setText(sb);
            
            view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AdvertisingOptin.optinIn();
                    winDialog.dismiss();
                }
            });

            view.findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Declining does not opt out right away. It dismisses this dialog and opens a
                    // second one that asks for confirmation.
                    winDialog.dismiss();
                    showOptout();
                }
            });

            winDialog.setContentView(view);
            // Touches outside do not dismiss the dialog, so the user has to answer with a button.
            winDialog.setCanceledOnTouchOutside(false);
            winDialog.show();
            
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }
    
    private void showOptout() {
        try {
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_optout, null);
            final Dialog winDialog = new Dialog(this, R.style.MyDialogTheme);

            // Accepting here still opts in, and only this dialog's decline calls optOut.
            view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AdvertisingOptin.optinIn();
                    winDialog.dismiss();
                }
            });

            view.findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AdvertisingOptin.optOut();
                    winDialog.dismiss();
                }
            });

            winDialog.setContentView(view);
            winDialog.setCanceledOnTouchOutside(false);
            winDialog.show();
            
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
    }
    
    private void popToPreviousFragment() {
        try {
            FragmentManager fmgr = getSupportFragmentManager();
            // Needs at least two back stack entries. With fewer, getBackStackEntryAt throws, and
            // the outer catch logs it with currentFragment unchanged.
            final String tag = fmgr.getBackStackEntryAt(fmgr.getBackStackEntryCount() - 2).getName();
            currentFragment = (BaseFragment) fmgr.findFragmentByTag(tag);
            
            FragmentTransaction ft = fmgr.beginTransaction();
            // The lower fragment is shown before the top entry is popped, so the pane never sits
            // empty between the two steps.
            ft.show(currentFragment);
            ft.commit();
            
            try {
                fmgr.popBackStackImmediate();
            }
            catch (Exception e) {
                Diagnostics.w(TAG, "Exception in popBackStackImmediate, currentFragment is " + currentFragment);
            }

            // Called by hand to pair with the onPause that attachFragment gave this fragment when
            // it was covered.
            currentFragment.onResume();
            Diagnostics.v(TAG, "currentFragment is " + currentFragment.getFragmentName());
        }
        catch(Exception e) {
            Diagnostics.e(TAG, e);
        }
    }

    private boolean onFragmentRemoval(BaseFragment fragment) {
        
        FragmentManager fmgr = getSupportFragmentManager();
        int bscount = fmgr.getBackStackEntryCount();
        
        // With a single back stack entry, a fragment outside the back stack is removed and the
        // sole entry's fragment is shown. Otherwise the drawer opens and the next back press
        // exits. With an empty back stack the activity finishes.
        if (bscount == 1) {
            // A fragment that is not on the back stack is removed, and the fragment of the single
            // remaining entry is shown in the same transaction.
            if (!currentFragment.supportsBackStack()) {
                FragmentTransaction ft = fmgr.beginTransaction();
                ft.remove(currentFragment);
                
                final String tag = fmgr.getBackStackEntryAt(0).getName();
                currentFragment = (BaseFragment) fmgr.findFragmentByTag(tag);

                ft.show(currentFragment);
                ft.commit();
            }
            else {
                // The last back-stack fragment stays. The drawer opens instead, and nextBackExit
                // makes the following back press finish the activity.
                showNavigatorMenu();
                nextBackExit = true;
            }
        }
        else if ((bscount == 0) && !currentFragment.getFragmentName().equals("WebViewFragment"))
            finish();
        else {
            // Removing a fragment outside the back stack leaves the stack as it was, so its top
            // entry is the fragment to reveal.
            if (!currentFragment.supportsBackStack()) {
                try {
                    FragmentTransaction ft = fmgr.beginTransaction();
                    ft.remove(currentFragment);
                    ft.commit();
                    // Runs the removal right away, so the show transaction below works on the
                    // fragment state after removal.
                    fmgr.executePendingTransactions();
                    
                    final String tag = fmgr.getBackStackEntryAt(fmgr.getBackStackEntryCount() - 1).getName();
                    currentFragment = (BaseFragment) fmgr.findFragmentByTag(tag);
                    
                    ft = fmgr.beginTransaction();
                    ft.show(currentFragment);
                    ft.commit();
                    fmgr.executePendingTransactions();

                    // Pairs with the onPause from attachFragment, as in popToPreviousFragment.
                    currentFragment.onResume();
                }
                catch (Exception e) {
                    Diagnostics.e(TAG, e);
                }
            }
            else
                popToPreviousFragment();
        }
        
        return true;
    }
    
	@Override
	public synchronized void attachFragment(final BaseFragment fragment, final int container, final boolean animateIn, final boolean clearStack) {

        // Without an activity context the attach is postponed. onResume replays it with the same
        // arguments.
        if (Configuration.getActivityContext() == null) {
            onResumeRunnable = new Runnable() {                
                @Override
                public void run() {
                    attachFragment(fragment, container, animateIn, clearStack);
                }
            };
        }
        else {
            // Remove a fragment if it doesn't support the back stack and we're asked to attach a new one.
            //
            if (!fragment.equals(currentFragment) || !fragment.isAdded()) {
                // A current fragment that is not on the back stack is removed at once instead of
                // being hidden, so it never stays under the new one.
                if ((currentFragment != null) && !currentFragment.supportsBackStack()) {
                    try {
                        FragmentManager fmgr = getSupportFragmentManager();
                        FragmentTransaction ft = fmgr.beginTransaction();
                        ft.remove(currentFragment);
                        currentFragment = null;
                        ft.commit();
                        fmgr.executePendingTransactions();
                    }
                    catch(Exception e) {
                        Diagnostics.e(TAG, e);
                    }
                }
                
                // Skipped when the same instance is already added, so re-attaching the current
                // fragment does not add it twice.
                super.attachFragment(fragment, container, animateIn, clearStack);
            }
            
            // When the stack is kept, the previous fragment is paused now and hidden 1000 ms
            // later, leaving it visible underneath while the new one appears.
            if ((currentFragment != null) && !clearStack) {
                currentFragment.onPause();              
                
                // Hide the previous fragment after a delay.
                //
                final BaseFragment fragmentToHide = currentFragment;
                ChannelCaster.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Skips the hide if the fragment became current again during the
                            // delay.
                            if (!fragmentToHide.equals(currentFragment)) {
                                FragmentManager fmgr = getSupportFragmentManager();
                                FragmentTransaction ft = fmgr.beginTransaction();
                                ft.hide(fragmentToHide);
                                ft.commit();
                                fmgr.executePendingTransactions();

                            }
                        }
                        catch (Exception e) {
                            Diagnostics.e(TAG, e);
                        }
                    }
                }, 1000);
            }

            // Assigned even when the attach above was skipped. After this call, currentFragment is
            // always the requested fragment.
            currentFragment = fragment;
        }
	}
	
	public void closeFragment(BaseFragment frag) {
	    Diagnostics.v(TAG, "closeFragment " + frag);
	    
	    // Only the current fragment can be closed this way. A request for any other fragment is
	    // ignored.
	    if (frag.equals(currentFragment))
	        onFragmentRemoval(frag);
	}
	
	public String getCurrentFragmentName() {
	    // Returns an empty string when no fragment is shown.
	    return (currentFragment != null) ? currentFragment.getFragmentName() : "";
	}
	
    public void showNavigatorMenu() {
        showNavigatorMenu(true, null);
    };
    
    public void showNavigatorMenu(boolean doAnimation, Animation.AnimationListener listener) {
        // The event is logged even when there is no drawer layout to open.
        EventLog.trackEvent("drawer_open");

        if (mDrawerLayout != null)
            mDrawerLayout.openDrawer(Gravity.START);
    }
    
    public void showChannel(String channelid, boolean clearStack) {
        Diagnostics.d(TAG, "showChannel " + channelid);
        
        // If we're already showing this channel, close the drawer but do nothing else...
        //
        if (currentFragment instanceof ChannelListFragment) {
            ChannelListFragment itemsViewer = (ChannelListFragment) currentFragment;
            
            // The fragment's name is derived from the channel id, so matching names mean the
            // channel is already on screen, and only the drawer closes.
            if (itemsViewer.getFragmentName().equals(ChannelListFragment.getFragmentName(channelid))) {
                mDrawerLayout.closeDrawer(Gravity.START);
                return;
            }
        }
        
        ChannelListFragment frag = new ChannelListFragment(channelid);
        attachFragment(frag, R.id.rhs_fragment_pane, false, clearStack);
        
        // Saved so the next fresh onResume reopens this channel.
        Preferences.setLastChannel(this, channelid);
        mDrawerLayout.closeDrawer(Gravity.START);
        
        // Highlights the channel in the drawer list when the adapter exists.
        if (mAdapter != null)
            mAdapter.selectChannel(channelid);
    }
    
    public void showBrowse() {
        Diagnostics.d(TAG, "showBrowse");

        // If we're already showing the browse, close the drawer but do nothing else...
        //
        if (currentFragment instanceof BrowseFragment) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }
        
        BrowseFragment frag = new BrowseFragment();
        // The browse screen always clears the stack and becomes its root.
        attachFragment(frag, R.id.rhs_fragment_pane, false, true);
        mDrawerLayout.closeDrawer(Gravity.START);

        if (mAdapter != null)
            mAdapter.selectChannel("allmagazines");
    }
    
    public void showBrowse(String bookmarkid) {
        Diagnostics.d(TAG, "showBrowse");

        // Unlike the no-argument version, this one checks for no existing browse fragment and
        // keeps the stack, adding the new fragment on top with animation.
        BrowseFragment frag = new BrowseFragment(2, bookmarkid);
        attachFragment(frag, R.id.rhs_fragment_pane, true, false);
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    protected void doRegisterReceiver() {
        if (!mReceiverRegistered) {
            final IntentFilter filter = new IntentFilter();

            // Only the opt-in status action is listened for. mReceiver ignores any other action.
            filter.addAction(AdvertisingOptin.OPTIN_STATUS_CHANGED);
            
            registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    protected void doUnregisterReceiver() {
        if (mReceiverRegistered) {
            try {
                // A failed unregister is logged, and the flag is cleared anyway, so the next
                // resume registers again.
                unregisterReceiver(mReceiver);
            }
            catch(Exception e) {
                Diagnostics.e("BaseFragment", e);
            }
            mReceiverRegistered = false;
        }
    }

    /**
     * Runnable subclass to update the Magazines browser.
     */
    class UpdateBrowserRunnable implements Runnable {
        /**
         * Retries left after this attempt. Each failed attempt queues a copy with one fewer.
         */
        int mRetriesRemaining;
        /**
         * Used here only to label log messages, and passed on to each retry.
         */
        int mCacheType;
        
        public UpdateBrowserRunnable(int cachetype, int retry) {
            mRetriesRemaining = retry;
            mCacheType = cachetype;
        }
        
        @Override
        public void run() {
            if (Diagnostics.getInstance().isEnabled(Log.INFO))
                Diagnostics.e(TAG, "UpdateBrowserRunnable.run " + GroupDataCache.getTag(mCacheType));
            
            // The browser request runs to completion on whatever thread RunnableManager runs this
            // runnable on.
            MppBrowser mb = new MppBrowser(null);
            mb.run();
            
            // A retry is queued only while the activity is not finishing, the response was an
            // error, retries remain and the network is connected. A failure while offline ends the
            // chain at once.
            if (!isFinishing() && (mb.isResponeError() && (mRetriesRemaining > 0)) && Utils.isNetworkConnected()) {
                Diagnostics.e("UpdateBrowserRunnable", "request failed, retrying " + GroupDataCache.getTag(mCacheType));
                RunnableManager.getInstance().pushRequest(new UpdateBrowserRunnable(mCacheType, mRetriesRemaining - 1));
            }
        }
    }
}
