/*
 * Base class for the app's screen fragments. It connects a titlebar and a sliding search bar, both
 * found in the host activity, and manages a banner ad. It also applies theme-change broadcasts.
 * onResume runs layoutFragment, which looks up those views and installs listeners that route to
 * overridable hooks such as onClickRefresh, onSearchFilterChanged and onAddOverflowItems. It then
 * runs resumeAd. The ad's state lives in mAdView and bRequestAd: onResume requests or resumes the
 * ad, onPause pauses it, and onDestroyView destroys it and arms a fresh request. Progress calls
 * may come from any thread; they are posted to the main looper and counted in nUpdateDepth, so the
 * titlebar spinner stays up while any request is outstanding.
 */
package com.handmark.gateway.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.BaseFragmentActivity;
import com.handmark.gateway.DialogSignout;
import com.handmark.gateway.FragmentActivity;
import com.handmark.gateway.WebViewActivity;
import com.handmark.gateway.billing.BillingUtils;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.PopupWindow;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.quickaction.ThemedActionItem;
import com.handmark.utils.AdvertisingOptin;
import com.handmark.utils.Preferences;
import com.handmark.view.animation.AnimationUtils;
import com.handmark.view.animation.SimpleAnimationListener;
import com.cysario.adlib.AdView;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment implements AdView.AdViewListener
{
  protected View theView;

  private String strTitleText;

  protected Handler mHandler;
  /**
   * These device flags are read once, when the instance is created; only mIsPortrait is refreshed
   * later, in onConfigurationChanged.
   */
  protected boolean mIsXHighDensity = Configuration
      .isXHighDensity();
  protected boolean mIsMediumDensity = Configuration
      .isMediumDensity();
  protected boolean mIsMediumPhone = Configuration
      .isMediumPhone();

  protected boolean mIsLargeDevice = Configuration
      .isLargeLayout();
  protected boolean mIsXLargeDevice = Configuration
      .isXLargeLayout();
  /**
   * A device counts as a tablet when its layout is either large or extra large.
   */
  protected boolean mIsTabletDevice = mIsLargeDevice
      || mIsXLargeDevice;
  protected boolean mIsPortrait = Configuration
      .isPortrait();

  /**
   * Makes doRegisterReceiver and doUnregisterReceiver idempotent, so the receiver is registered at
   * most once and unregistered only after a registration.
   */
  private boolean mReceiverRegistered = false;

  /**
   * True when the stored application theme value equals 1; set in onCreate and refreshed by the
   * theme broadcast.
   */
  protected boolean mDarkTheme;

  protected AdView mAdView;
  /**
   * Tells resumeAd whether to ask for a new ad (true) or only resume the current one (false);
   * onDestroyView sets it back to true.
   */
  protected boolean bRequestAd = true;
  public boolean mForceRateLimit = false;

  /**
   * Horizontal padding in pixels, computed by onSetMargins and applied to both sides.
   */
  protected int mMargin;

  private View layoutTitlebar;
  private View iconOverflow;
  private View iconRefresh;
  private View iconSearch;

  private View layoutSearch;
  protected EditText eSearch;

  /**
   * Read through isRefreshAvailable when the last progress request ends, to decide whether the
   * refresh icon comes back.
   */
  protected boolean mRefreshAvailable = false;

  /**
   * When true, the overflow icons are hidden and showOverflow anchors the popover on the
   * fragment's own view instead.
   */
  protected boolean mHasPermanentMenuKey = false;
  /**
   * The popover currently showing, or null; its dismiss listener and onPause both clear it.
   */
  protected QuickActionPopover mOverflow;

  /**
   * overflowEnabled gates showOverflow() and the search bar's overflow icon; each flag changes
   * only when its icon was found in the titlebar.
   */
  private boolean overflowEnabled = false;
  private boolean searchEnabled = false;
  private boolean refreshEnabled = false;
  
  // Number of outstanding update progress requests
  private int nUpdateDepth = 0;

  /**
   * Used as the log tag for the Diagnostics calls in this class.
   */
  abstract public String TAG();

  abstract public String getFragmentName();

  protected void onSearchFilterChanged(String filter)
  {
  }

  protected void onThemeChanged()
  {
  }

  /**
   * In an AccountSetup host only this fragment is closed; any other host activity finishes
   * entirely. With no activity attached, the resulting exception is logged rather than thrown.
   */
  protected void finish()
  {
    try
    {
      Activity parent = getActivity();
      if (parent instanceof AccountSetup)
      {
        ((AccountSetup) parent).closeFragment(this);
      }
      else
      {
        parent.finish();
      }
    }
    catch (Exception e)
    {
      Diagnostics.e(TAG(), e);
    }
  }

  /**
   * A detached fragment (no activity) is reported as finishing.
   */
  protected boolean isFinishing()
  {
    Activity parent = getActivity();
    return (parent != null ? parent.isFinishing() : true);
  }

  /**
   * Theme changes are handled here; every other action a subclass added in setReceiverFilters is
   * passed on to onBroadcastReceived.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals(Preferences.ACTION_THEME_CHANGED))
      {
        // Assumes the host is a BaseFragmentActivity. The host's flag and this fragment's flag are
        // both updated before onThemeChanged lets the subclass restyle.
        BaseFragmentActivity a = (BaseFragmentActivity) getActivity();
        a.mDarkTheme = Preferences.getApplicationTheme(a) == 1;
        mDarkTheme = Preferences.getApplicationTheme(a) == 1;

        onThemeChanged();
      }
      else
      {
        onBroadcastReceived(context, intent);
      }
    }
  };

  protected void onBroadcastReceived(Context context, Intent intent)
  {
  }

  /**
   * Hook for adding more actions; the theme action is already in the filter when it is called.
   */
  protected void setReceiverFilters(IntentFilter intent)
  {
  }

  /**
   * Registers on the host activity, so the fragment must be attached; the flag stops a second
   * registration.
   */
  protected void doRegisterReceiver()
  {
    if (mReceiverRegistered == false)
    {
      IntentFilter intent = new IntentFilter();
      intent.addAction(Preferences.ACTION_THEME_CHANGED);
      setReceiverFilters(intent);
      getActivity().registerReceiver(receiver, intent);
      mReceiverRegistered = true;
    }
  }

  protected void doUnregisterReceiver()
  {
    // A failed unregister is only logged; the flag is cleared either way, so the next
    // doRegisterReceiver registers again.
    if (mReceiverRegistered)
    {
      try
      {
        getActivity().unregisterReceiver(receiver);
      }
      catch (Exception e)
      {
        Diagnostics.e("BaseFragment", e);
      }
      mReceiverRegistered = false;
    }
  }

  @TargetApi(14)
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A retained instance keeps its fields, such as mAdView and strTitleText, across configuration
    // changes while its view is rebuilt; onDestroyView therefore resets theView and bRequestAd.
    setRetainInstance(true);

    // Bound to the main looper, so the search debounce and the progress updates posted to it run
    // on the UI thread.
    mHandler = new Handler(Looper.getMainLooper());

    mDarkTheme = Preferences.getApplicationTheme(getActivity()) == 1;

    // From API 14 the system reports whether a hardware menu key exists. API 10 and below always
    // assume one, and API 11 to 13 keep the default of false.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      mHasPermanentMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
    }
    else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
    {
      mHasPermanentMenuKey = true;
    }
  }

  /**
   * The ad is destroyed and the receiver dropped before the view goes away. theView is set to null
   * so that getView() falls back to super.getView(), and the next view's ad is requested afresh.
   */
  @Override
  public void onDestroyView()
  {
    if (mAdView != null)
    {
      mAdView.destroy();
    }
    bRequestAd = true;
    doUnregisterReceiver();

    super.onDestroyView();
    theView = null;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // All titlebar work and the ad resume are skipped when there is no view.
    if (getView() != null)
    {
      layoutFragment(getView());

      if (getTitlebarHeader() != null)
      {
        // Re-applies the last title stored by setTitlebarText to the titlebar that layoutFragment
        // just looked up.
        if (strTitleText != null)
        {
          setTitlebarText(strTitleText);
        }

        View layout = getTitlebarHeader().findViewById(R.id.title_layout);
        updateTitleLayout(layout);
      }
      resumeAd();
    }
  }

  @Override
  public boolean onAdClicked(AdView v, String strClickURL)
  {
    return false;
  }

  @Override
  public void onAdRequested(AdView v)
  {
  }

  @Override
  public void onAdReceived(AdView v)
  {
    // On non-xlarge screens the ad container starts collapsed at height 0. The first ad received
    // sets it to 54dp and slides it in; later ads leave it alone because its height is no longer
    // 0.
    if (!mIsXLargeDevice)
    {
      try
      {
        // Assumes the ad's parent is a View with layout params; any failure here is logged.
        View container = (View) v.getParent();
        if (container.getLayoutParams().height == 0)
        {
          container.getLayoutParams().height = Utils.getDIP(54);
          AnimationUtils.slideInUp(container, null, 0);
        }
      }
      catch (Throwable e)
      {
        Diagnostics.e(TAG(), e);
      }
    }
  }

  @Override
  public void onAdRequestFailed(AdView v, int errorCode, String errorText)
  {
  }

  @Override
  public void onSetTargetParams(AdView v, HashMap<String, String> params)
  {
    // Non-xlarge devices ask only for the 320x50 banner size.
    if (!mIsXLargeDevice)
    {
      params.put("ADSIZES", "320x50");
    }
  }

  /**
   * Placement hook, null by default; layoutFragment and resumeAd pass its result to the ad view.
   */
  protected String onSetAdPlacementId()
  {
    return null;
  }

  @Override
  public void onPause()
  {
    // The popover is set to null as well as dismissed, so a later resume starts without a stale
    // reference.
    if (mAdView != null)
    {
      mAdView.pause();
    }
    if (mOverflow != null)
    {
      mOverflow.dismiss();
      mOverflow = null;
    }

    super.onPause();
  }

  /**
   * Before the first resume of each view, bRequestAd is true, so a fresh ad is requested; later
   * resumes only resume the existing ad. Once a purchase is detected the ad is destroyed and set to null, so
   * later calls do nothing.
   */
  protected void resumeAd()
  {
    if (getActivity() != null)
    {
      if (mAdView != null)
      {
        if (BillingUtils.isPurchased(getActivity()) == false)
        {
          // The placement is reapplied on every resume, so an override may return a different id
          // each time.
          mAdView.setPlacementId(onSetAdPlacementId());
          if (bRequestAd)
          {
            mAdView.requestNewAd();
          }
          else
          {
            mAdView.resume();
          }
          bRequestAd = false;
        }
        else
        {
          mAdView.pause();
          mAdView.destroy();
          mAdView = null;
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig)
  {
    Diagnostics.d(TAG(), "onConfigurationChanged");
    super.onConfigurationChanged(newConfig);

    // Only the orientation flag is refreshed; the density and layout flags keep the values read at
    // construction.
    mIsPortrait = Configuration.isPortrait();

    if (mAdView != null)
    {
      mAdView.requestNewAd();
    }
  }

  /**
   * Despite the name, returns the result of Utils.getDIP(500); onSetMargins compares it with
   * screen sizes.
   */
  protected int getMinimumContentDp()
  {
    return Utils.getDIP(500);
  }

  protected void onSetMargins(View layout)
  {
    if (layout != null)
    {
      mMargin = 0;
      int dpWidth = getMinimumContentDp();

      // Content width is the shorter screen side capped at the minimum content size. For example,
      // with a 1280x800 screen and a minimum of 500: min(1280, 800) = 800, capped to 500.
      int nWidth = Math.min(Configuration.getScreenWidth(), Configuration
          .getScreenHeight());
      if (nWidth > dpWidth)
      {
        nWidth = dpWidth;
      }

      // Xlarge screens centre the content: (1280 - 500) / 2 = 390 per side in the example. Layouts
      // that are neither large nor xlarge keep a margin of 0.
      if (Configuration.isXLargeLayout())
      {
        mMargin = (Configuration.getScreenWidth() - nWidth) / 2;
      }
      else if (Configuration.isLargeLayout())
      {
        // Large screens centre the content too, but never with less than 36dp. For a 600-wide
        // screen, (600 - 500) / 2 = 50, which is kept if 50 is at least the 36dp value.
        int dpMinMargin = Utils.getDIP(36);
        mMargin = (Configuration.getScreenWidth() - nWidth) / 2;
        if (mMargin < dpMinMargin)
        {
          mMargin = dpMinMargin;
        }
      }
      layout.setPadding(mMargin, 0, mMargin, 0);
    }
  }

  protected void layoutFragment(View v)
  {
    if (v != null)
    {
      // The ad view is looked up only while nothing has been purchased; otherwise mAdView keeps
      // whatever value it already had.
      if (BillingUtils.isPurchased(getActivity()) == false)
      {
        mAdView = (AdView) v.findViewById(R.id.adview);
      }
      if (mAdView != null)
      {
        mAdView.setPlacementId(onSetAdPlacementId());
        mAdView.setListener(this);
      }

      // The titlebar and search bar are looked up in the host activity, not in this fragment's
      // view. Their click listeners are replaced on each resume, so they always route to the
      // fragment that resumed last.
      layoutTitlebar = getActivity().findViewById(R.id.titlebar_layout);
      if (layoutTitlebar != null)
      {
        ImageView icon = (ImageView) layoutTitlebar.findViewById(R.id.title_icon);
        ImageView logo = (ImageView) layoutTitlebar.findViewById(R.id.title_logo);

        // A logo wins over the icon: when onSetChannelLogo returns true, the icon is hidden and
        // the title cleared. Otherwise, or when there is no logo view, onSetChannelIcon fills the
        // icon.
        if (logo != null)
        {
          if (onSetChannelLogo(logo))
          {
            if (icon != null)
            {
              icon.setVisibility(View.GONE);
            }
            setTitlebarText("");
          }
          else
          {
            if (icon != null)
            {
              onSetChannelIcon(icon);
            }
          }
        }
        else
        {
          if (icon != null)
          {
            onSetChannelIcon(icon);
          }
        }

        View back = layoutTitlebar.findViewById(R.id.back);
        if (back != null)
        {
          back.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              onClickBack(v);
            }
          });
        }

        iconOverflow = layoutTitlebar.findViewById(R.id.ab_overflow);
        if (iconOverflow != null)
        {
          // With a hardware menu key the icon is hidden; the menu key reaches the overflow through
          // showOverflow() instead.
          if (mHasPermanentMenuKey)
          {
            iconOverflow.setVisibility(View.GONE);
          }
          else
          {
            iconOverflow.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
                try
                {
                  showOverflow(v);
                }
                catch (Exception e)
                {
                  Diagnostics.e(TAG(), e);
                }
              }
            });
          }
        }

        iconRefresh = layoutTitlebar.findViewById(R.id.ab_refresh);
        if (iconRefresh != null)
        {
          iconRefresh.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              onClickRefresh(v);
            }
          });
        }

        iconSearch = layoutTitlebar.findViewById(R.id.ab_search);
        if (iconSearch != null)
        {
          iconSearch.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              onClickSearch(v);
            }
          });
        }
      }

      layoutSearch = getActivity().findViewById(R.id.search_layout);
      if (layoutSearch != null)
      {
        View back = layoutSearch.findViewById(R.id.search_back);
        if (back != null)
        {
          back.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              onClickSearchBack(v);
            }
          });
        }

        // Assumes the search layout always contains the search field.
        eSearch = (EditText) layoutSearch.findViewById(R.id.search);
        eSearch.setOnKeyListener(mSearchKeyListener);
        eSearch.addTextChangedListener(new TextWatcher()
        {
          public void beforeTextChanged(CharSequence s, int start, int count,
              int after)
          {
          }

          public void afterTextChanged(Editable s)
          {
          }

          public void onTextChanged(CharSequence s, int start, int before, int count)
          {
            // Non-empty text shows the clear button and restarts a 500 ms debounce. Each keystroke
            // removes the pending mUpdateTimeTask and posts it again, so onSearchFilterChanged
            // fires once typing pauses for half a second. Empty text hides the button and reports
            // a null filter at once.
            if (s.length() > 0)
            {
              layoutSearch.findViewById(R.id.clear).setVisibility(View.VISIBLE);
              if (mSearchFilter == null || mSearchFilter.equals(s) == false)
              {
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler.postDelayed(mUpdateTimeTask, 500);
                mSearchFilter = s.toString();
              }
            }
            else
            {
              layoutSearch.findViewById(R.id.clear).setVisibility(View.GONE);
              onSearchFilterChanged(null);
            }
          }
        });

        layoutSearch.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            onClearSearch();
          }
        });

        View srchOverflow = layoutSearch.findViewById(R.id.ab_overflow);
        if (srchOverflow != null)
        {
          if (mHasPermanentMenuKey)
          {
            srchOverflow.setVisibility(View.GONE);
          }
          else
          {
            srchOverflow.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
                try
                {
                  showOverflow(v);
                }
                catch (Exception e)
                {
                  Diagnostics.e(TAG(), e);
                }
              }
            });
          }
        }
      }
    }
  }

  public boolean isAdViewVisible()
  {
    return (mAdView != null && mAdView.getVisibility() == View.VISIBLE);
  }

  /**
   * Returns the layout-params height, which may be a negative MATCH_PARENT or WRAP_CONTENT
   * constant rather than pixels. Returns 0 when there is no ad or no params; errors are swallowed.
   */
  public int getAdHeight()
  {
    int nReturn = 0;
    try
    {
      if (mAdView != null)
      {
        if (mAdView.getLayoutParams() != null)
        {
          nReturn = mAdView.getLayoutParams().height;
        }
      }
    }
    catch (Exception e)
    {

    }
    return nReturn;
  }

  public boolean onBackKeyPressed()
  {
    // True while the ad is showing full screen, reporting the back key as taken.
    return (mAdView != null && mAdView.isFullScreen());
  }

  public boolean onSearchKeyPressed()
  {
    return false;
  }

  /**
   * Clearing the text fires onTextChanged with empty text, which hides the clear button and
   * reports a null filter; mSearchFilter is then reset.
   */
  protected void onClearSearch()
  {
    hideNoSearchResults();
    if (eSearch != null)
    {
      eSearch.setText("");
    }
    mSearchFilter = null;
  }

  protected void onClickBack(View v)
  {
    try
    {
      // Assumes the host is an AccountSetup; any other host causes a cast exception, which is
      // logged.
      AccountSetup accountSetup = (AccountSetup) getActivity();
      accountSetup.showNavigatorMenu();
    }
    catch (Exception e)
    {
      Diagnostics.e(TAG(), e);
    }
  }

  protected void onClickSearchBack(View v)
  {
    try
    {
      hideSearch();
    }
    catch (Exception e)
    {
      Diagnostics.e(TAG(), e);
    }
  }

  protected void onClickRefresh(View v)
  {
  }

  protected void onClickSearch(View v)
  {
    try
    {
      showSearch();
    }
    catch (Exception e)
    {
      Diagnostics.e(TAG(), e);
    }
  }

  protected void onSetChannelIcon(ImageView icon)
  {
    icon.setImageResource(R.drawable.launch_icon);
    icon.setVisibility(View.VISIBLE);
  }

  /**
   * The default hides the logo and returns false, so layoutFragment shows the icon instead.
   * Overrides return true once they have shown a logo.
   */
  protected boolean onSetChannelLogo(ImageView logo)
  {
    logo.setImageBitmap(null);
    logo.setVisibility(View.GONE);
    return false;
  }

  public View getTitlebarHeader()
  {
    return layoutTitlebar;
  }

  /**
   * The text is stored only when the title TextView exists, so getTitlebarText returns the last
   * title actually applied.
   */
  public void setTitlebarText(String title)
  {
    if (getTitlebarHeader() != null)
    {
      TextView t = (TextView) getTitlebarHeader().findViewById(R.id.title);
      if (t != null)
      {
        strTitleText = title;
        t.setText(title);
      }
    }
  }

  public String getTitlebarText()
  {
    return strTitleText;
  }

  protected void showTitlebarSpinner()
  {
    if (getTitlebarHeader() != null)
    {
      View layout = getTitlebarHeader().findViewById(R.id.title_spinner);
      if (layout != null)
      {
        layout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Besides hiding the spinner, this makes the title layout unclickable and removes its listener.
   */
  protected void hideTitlebarSpinner()
  {
    if (getTitlebarHeader() != null)
    {
      View layout = getTitlebarHeader().findViewById(R.id.title_layout);
      if (layout != null)
      {
        layout.setOnClickListener(null);
        layout.setClickable(false);
      }

      View spinner = getTitlebarHeader().findViewById(R.id.title_spinner);
      if (spinner != null)
      {
        spinner.setVisibility(View.GONE);
      }
    }
  }

  protected void updateTitleLayout(View layout)
  {
  }

  public boolean supportsBackStack()
  {
    return true;
  }

  public void setViewBackground(View fragment)
  {
    if (fragment != null)
    {
      // Dark theme uses near-black rgb(24, 24, 24); otherwise the background is white.
      if (mDarkTheme)
      {
        fragment.setBackgroundColor(Color.rgb(24, 24, 24));
      }
      else
      {
        fragment.setBackgroundColor(Color.rgb(255, 255, 255));
      }
    }
  }

  public void showAdView()
  {
    // Prefers the ad container and falls back to the ad view itself. Nothing happens unless it is
    // GONE, so repeated calls do not re-animate. Needs a non-null getView().
    View view = this.getView().findViewById(R.id.adcontainer);
    if (view == null)
    {
      view = mAdView;
    }
    if (view != null)
    {
      if (view.getVisibility() == View.GONE)
      {
        if (mAdView != null)
        {
          mAdView.resume();
        }
        AnimationUtils.slideInUp(view, null, 0);
      }
    }
  }

  public void hideAdView()
  {
    View view = this.getView().findViewById(R.id.adcontainer);
    if (view == null)
    {
      view = mAdView;
    }
    if (view != null)
    {
      if (view.getVisibility() == View.VISIBLE)
      {
        if (mAdView != null)
        {
          mAdView.pause();
        }
        AnimationUtils.slideOutDown(view, null, 0);
      }
    }
  }

  /**
   * Nothing happens without both the search layout and its field. The search bar's overflow icon
   * appears only when there is no menu key and the overflow is enabled. The ad is hidden while the
   * search bar is open.
   */
  public void showSearch()
  {
    if (layoutSearch != null && eSearch != null)
    {
      if (!mHasPermanentMenuKey && overflowEnabled)
      {
        layoutSearch.findViewById(R.id.ab_overflow).setVisibility(View.VISIBLE);
      }

      hideAdView();

      SimpleAnimationListener listener = new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          // Runs after the slide-in animation ends, so focus and the forced keyboard land on a
          // visible field.
          eSearch.requestFocus(View.FOCUS_DOWN);
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
              Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(eSearch, InputMethodManager.SHOW_FORCED);
        }
      };
      AnimationUtils.slideInFromRight(layoutSearch, listener, 0);
    }
  }

  /**
   * Returns true only when the search bar was visible and has now been hidden. The steps are:
   * report a null filter, clear the text, hide the keyboard, then bring the ad back.
   */
  public boolean hideSearch()
  {
    boolean bSearchShowing = false;
    if (layoutSearch != null && layoutSearch.getVisibility() == View.VISIBLE)
    {
      bSearchShowing = true;
      AnimationUtils.slideOutToRight(layoutSearch, null, 0);
      onSearchFilterChanged(null);
      onClearSearch();

      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
          Context.INPUT_METHOD_SERVICE);
      if (imm.isActive())
      {
        imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
      }

      showAdView();
    }
    return bSearchShowing;
  }

  public void showNoSearchResults()
  {
    View v = getView();
  }

  public void hideNoSearchResults()
  {
    View v = getView();
  }

  /**
   * Items are added in this order: sign in or sign out depending on whether the current user is
   * anonymous, then share, then a compact-view toggle (only for a ChannelListFragment whose
   * adapter allows compact), then help, about, privacy, and advertising when supported. Each item
   * dismisses the popover after its action.
   */
  protected void onAddOverflowItems(final QuickActionPopover qa)
  {
    qa.setRequiredDimensions(Utils.getDIP(180), 0);
    ThemedActionItem menuitem;

    if (UserCache.getInstance().getCurrentUser().isAnonymous())
    {
      menuitem = new ThemedActionItem("Sign in");
      qa.addActionItem(menuitem);
      menuitem.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Intent intent = new Intent(v.getContext(), FragmentActivity.class);
          // The same "fragment-type" extra selects the screen FragmentActivity shows; "about" and
          // "optin" use it below.
          intent.putExtra("fragment-type", "signin");
          startActivity(intent);
          qa.dismiss();
        }
      });

    }
    else
    {
      menuitem = new ThemedActionItem("Sign out");
      qa.addActionItem(menuitem);
      menuitem.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          startActivity(new Intent(v.getContext(), DialogSignout.class));
          qa.dismiss();
        }
      });
    }
    menuitem = new ThemedActionItem("Share Sample Gazette");
    qa.addActionItem(menuitem);
    menuitem.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        EventLog.trackEvent("shareapp");
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
            getText(R.string.text_subject_share_minutemag));
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
            getText(R.string.text_body_share_minutemag));

        // The chooser opens only if some activity can handle a plain-text ACTION_SEND; otherwise
        // the popover is simply dismissed.
        if (intent.resolveActivity(v.getContext().getPackageManager()) != null)
        {
          startActivity(Intent.createChooser(intent,
              getText(R.string.title_share_minutemag)));
        }
        qa.dismiss();
      }
    });
    
    if (this instanceof ChannelListFragment)
    {
        final ChannelListFragment clf = (ChannelListFragment) this;
        if(clf.mAdapter != null && clf.mAdapter.mIsCompactPossible)
        {
            // The label names the mode a click switches to: with compact view off it reads
            // "Compact View".
            String startingText = "Compact View";
            if(Preferences.getCompactView(getActivity()))
            {
                startingText = "Normal View";
            }
            final ThemedActionItem temp = new ThemedActionItem(startingText);
            qa.addActionItem(temp);
            temp.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
                // Flips the stored preference, relabels the item to match, then rebuilds the
                // adapter's items and refreshes the list.
                Preferences.setCompactView(v.getContext(), !Preferences.getCompactView(v.getContext()));
                if(Preferences.getCompactView(v.getContext()))
                {
                    temp.setTitle("Normal View");
                }
                else
                {
                    temp.setTitle("Compact View");
                }
                clf.mAdapter.updateAvailableItems();
                clf.mAdapter.notifyDataSetChanged();
                qa.dismiss();
              }
            });
        }
    }
    
    menuitem = new ThemedActionItem("Help");
    qa.addActionItem(menuitem);
    menuitem.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", "http://support.vendor.example/forums/20851154");
        startActivity(intent);
        qa.dismiss();
      }
    });

    menuitem = new ThemedActionItem("About");
    qa.addActionItem(menuitem);
    menuitem.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(v.getContext(), FragmentActivity.class);
        intent.putExtra("fragment-type", "about");
        startActivity(intent);
        qa.dismiss();
      }
    });

    menuitem = new ThemedActionItem("Privacy Policy");
    qa.addActionItem(menuitem);
    menuitem.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", "http://vendor.example/apps/sample-gazette/privacy");
        startActivity(intent);
        qa.dismiss();
      }
    });

    // The advertising opt-in entry is added only when opt-in is supported on this device.
    if (AdvertisingOptin.isOptinSupported(getActivity()))
    {
      menuitem = new ThemedActionItem("Mobile Advertising");
      qa.addActionItem(menuitem);
      menuitem.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Intent intent = new Intent(v.getContext(), FragmentActivity.class);
          intent.putExtra("fragment-type", "optin");
          startActivity(intent);
          qa.dismiss();
        }
      });
    }
  }

  public void enableOverflow(boolean enable)
  {
    // Does nothing when the titlebar has no overflow icon. With a menu key the icon stays hidden,
    // but the flag is still recorded, so showOverflow() works.
    if (iconOverflow != null)
    {
      if (!mHasPermanentMenuKey)
      {
        iconOverflow.setVisibility(enable ? View.VISIBLE : View.GONE);
      }
      overflowEnabled = enable;
    }
  }

  public void enableRefresh(boolean enable)
  {
    mRefreshAvailable = enable;
    if (iconRefresh != null)
    {
      // While the progress spinner is visible, enabling refresh only records mRefreshAvailable.
      // The icon returns when the last progress request ends.
      if (enable && getTitlebarHeader() != null)
      {
        View progress = getTitlebarHeader().findViewById(R.id.ab_progress);
        if (progress != null && progress.getVisibility() == View.VISIBLE)
        {
          return;
        }
      }

      iconRefresh.setVisibility(enable ? View.VISIBLE : View.GONE);
      refreshEnabled = enable;
    }
  }

  public void enableSearch(boolean enable)
  {
    if (iconSearch != null)
    {
      iconSearch.setVisibility(enable ? View.VISIBLE : View.GONE);
      searchEnabled = enable;
    }
  }

  /**
   * Toggles any titlebar child by id and returns it, or null when the titlebar or the view is
   * missing.
   */
  public View enableIcon(int iconId, boolean enable)
  {
    if (getTitlebarHeader() != null)
    {
      View view = getTitlebarHeader().findViewById(iconId);
      if (view != null)
      {
        view.setVisibility(enable ? View.VISIBLE : View.GONE);
        return view;
      }
    }
    return null;
  }

  public void showOverflow()
  {
    // Also needs iconOverflow, because showOverflow(View) ignores a null anchor; with a menu key
    // that hidden icon is then swapped for the fragment view.
    if (overflowEnabled)
    {
      showOverflow(iconOverflow);
    }
  }

  public void showOverflow(View v)
  {
    if (v != null)
    {
      // With a menu key the popover is anchored on the fragment's root, grows from the centre, is
      // 240dp wide and aligned to the bottom. Otherwise it grows from the right-side icon.
      if (mHasPermanentMenuKey)
      {
        v = getView();
      }

      mOverflow = new QuickActionPopover(v, R.layout.quickaction_popup_day);
      onAddOverflowItems(mOverflow);
      if (mHasPermanentMenuKey)
      {
        mOverflow.setAnimStyle(QuickActionPopover.ANIM_GROW_FROM_CENTER);
        mOverflow.setRequiredDimensions(Utils.getDIP(240), 0);
        mOverflow.setAlignBottom();
      }
      else
      {
        mOverflow.setAnimStyle(QuickActionPopover.ANIM_GROW_FROM_RIGHT);
      }
      mOverflow.setOnDismissListener(new PopupWindow.OnDismissListener()
      {
        public void onDismiss()
        {
          mOverflow = null;
        }
      });

      // The popover is shown only if onAddOverflowItems added at least one item.
      if (mOverflow.getActionItemCount() > 0)
      {
        mOverflow.show();
      }
    }
  }

  public void showUpdateProgress(boolean show)
  {
    showUpdateProgress(getView(), show);
  }

  public void hideUpdateProgress()
  {
    // Forces the spinner off whatever is outstanding: the depth is zeroed on the calling thread,
    // and the posted decrement then clamps at 0 and hides the spinner.
    nUpdateDepth = 0;
    showUpdateProgress(getView(), false);
  }

  /**
   * Posted to the main handler, so callers may be on any thread; screen is used only for the null
   * check. Example: two show(true) calls give depth 2, with the spinner shown on the first. One
   * show(false) leaves depth 1 and the spinner still up. A second reaches 0, hides it and restores
   * refresh if isRefreshAvailable.
   */
  public void showUpdateProgress(final View screen, final boolean show)
  {
    if (screen == null)
    {
      Diagnostics.e(TAG(), "showUpdateProgress, screen == null");
      return;
    }
    mHandler.post(new Runnable()
    {
      public void run()
      {
        synchronized (mHandler)
        {
          if (getTitlebarHeader() != null)
          {
            if( show)
            {
                if(nUpdateDepth == 0)
                {
                  View progress = getTitlebarHeader().findViewById(R.id.ab_progress);
                  if (progress != null)
                  {
                    progress.setVisibility(View.VISIBLE);
                  }
    
                  // The refresh icon is hidden while the spinner occupies the titlebar.
                  View refresh = getTitlebarHeader().findViewById(R.id.ab_refresh);
                  if (refresh != null)
                  {
                    refresh.setVisibility(View.GONE);
                  }
                }
                nUpdateDepth++;
            }
            else
            {
                nUpdateDepth--;
                // Extra hide calls clamp the depth at 0 instead of going negative, so a later show
                // still displays the spinner.
                if(nUpdateDepth < 0)
                {
                    nUpdateDepth = 0;
                }
                if(nUpdateDepth == 0)
                {
                  View progress = getTitlebarHeader().findViewById(R.id.ab_progress);
                  if (progress != null)
                  {
                    progress.setVisibility(View.GONE);
                  }
    
                  View refresh = getTitlebarHeader().findViewById(R.id.ab_refresh);
                  if (refresh != null)
                  {
                    if (isRefreshAvailable())
                    {
                      refresh.setVisibility(View.VISIBLE);
                    }
                  }
                }
            }
          }
        }
      }
    });
  }
 
  public View getView()
  {
    View v;
    // A view the subclass stored in theView takes precedence; otherwise the framework's view is
    // used. A null result is logged with a stack trace.
    if (theView != null)
    {
      v = theView;
    }
    else
    {
      v = super.getView();
      if (v == null)
      {
        Diagnostics.v(TAG(), "getView() == null");
        Thread.dumpStack();
      }
    }
    return v;
  }

  public boolean isRefreshAvailable()
  {
    return mRefreshAvailable;
  }

  private String mSearchFilter;
  /**
   * Reads the field's text when it runs, not when it was scheduled, so the filter matches what is
   * typed when the debounce ends.
   */
  private Runnable mUpdateTimeTask = new Runnable()
  {
    public void run()
    {
      onSearchFilterChanged(eSearch.getText().toString());
    }
  };

  private View.OnKeyListener mSearchKeyListener = new View.OnKeyListener()
  {
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
      // Search or Enter hides the keyboard. Returning false leaves the key event to the field's
      // normal handling.
      if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
          || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
      {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (imm.isActive())
        {
          imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
        }
      }

      return false;
    }
  };
}
