/*
 * Shows one channel's items in a pull-to-refresh list, with a favourite toggle, search filtering
 * and a per-channel title bar colour, logo and ad placement. The constructor or the saved bundle
 * fixes the channel id. onCreateView builds the list through layoutFragment, creates the adapter,
 * loads the cached items on a background thread, then on the UI thread hands them to the adapter
 * and starts a network refresh. doRefresh and doSearch share the mIsUpdating flag, so only one
 * request runs at a time. Their callbacks post back to the main thread to install the new cache
 * and call updateChannelState, which chooses between the list, the empty message and the loading
 * view.
 */
package com.handmark.gateway.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.ChannelCaster;
import com.handmark.gateway.adapters.ChannelItemsAdapter;
import com.handmark.gateway.data.ChannelExtrasCache;
import com.handmark.gateway.data.ChannelItemsCache;
import com.handmark.gateway.server.ChannelRequest;
import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.gateway.server.SearchRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SimpleProgressListener;
import com.handmark.mpp.util.Utils;
import com.handmark.pulltorefresh.library.IProvideLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.utils.Helper;
import com.handmark.utils.Preferences;
import com.handmark.view.animation.AnimationUtils;
import com.handmark.widget.SimpleLayoutProvider;
import com.handmark.widget.TvListView;

public class ChannelListFragment extends BaseFragment {
    private static final String TAG = "ChannelListFragment";
    
    /**
     * Stored without the "ChannelListFragment" prefix; getFragmentName adds it back, and
     * onSaveInstanceState keeps it under the key "id".
     */
    private String mId;   // channel id 
    /**
     * May be null when GroupDataCache cannot resolve the id. In that case no adapter is built, and
     * the title colour, ad placement and logo lookups are skipped.
     */
    private Channel mChannel;
    
    /**
     * Created in onCreateView and destroyed and nulled in onDestroyView, so every view lifetime
     * gets a fresh adapter.
     */
    protected ChannelItemsAdapter mAdapter;
    private PullToRefreshListView mListview;
    
    /**
     * Set just before doRefresh or doSearch starts its thread, and cleared in the request's
     * completion callback. updateChannelState also returns early while it is set.
     */
    private boolean mIsUpdating = false;    // protect against multiple refresh requests
    
    /**
     * Filled from ChannelExtrasCache by layoutFragment or an extras broadcast; onSetAdPlacementId
     * falls back to "channel" while it is null.
     */
    private String mAdPlacementid = null;
    
    public ChannelListFragment()
    {
        Diagnostics.w(TAG(), "ChannelListFragment empty constructor used");
        // without an id, fall back to the last channel shown
        String currentChannel = Preferences.getLastChannel(ChannelCaster.getContext());
        // setIdFromName strips a leading class-name prefix if present, so the stored value may be
        // either a plain id or a fragment name.
        setIdFromName(currentChannel);
        mChannel = GroupDataCache.resolveChannel(mId);
    }
    
    public ChannelListFragment(String id)
    {
        Diagnostics.d(TAG(), "ChannelListFragment ctor " + id);
        setIdFromName(id);
        mChannel = GroupDataCache.resolveChannel(id);
        // A "channel_view" event is logged only by this constructor, not by the empty one.
        EventLog.trackEvent("channel_view", id);
    }

    /**
     * Accepts either a raw id or a fragment name. For example, "ChannelListFragment42" becomes
     * "42", "42" stays "42", and null leaves mId unchanged.
     */
    public void setIdFromName(String id)
    {
        if (id == null) return;
        if (id.startsWith("ChannelListFragment")) {
            id = id.substring("ChannelListFragment".length());
        }
        mId = id;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Diagnostics.d(TAG, "onCreate() " + mId);
        super.onCreate(savedInstanceState);
        // A restored fragment goes through the empty constructor first, so the id saved in the
        // bundle decides the channel. If no id was saved, getString returns null and the channel
        // will not resolve.
        if (savedInstanceState != null) {
            Diagnostics.w(TAG, "created w/ non null bundle " + savedInstanceState);
            // Overwrites the id set by the constructor, and resolves that id's channel.
            mId = savedInstanceState.getString("id");
            mChannel = GroupDataCache.resolveChannel(mId);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // A null id is not written, so a later restore reads back null for "id".
        if (mId != null)
            outState.putString("id", mId);
        
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Inverse of setIdFromName: "42" gives "ChannelListFragment42". Java string concatenation
     * turns a null id into "ChannelListFragmentnull".
     */
    public static String getFragmentName(String id)
    {
        return ChannelListFragment.class.getSimpleName()+id;
    }
    
    @Override
    public String getFragmentName()
    {
        return getFragmentName(mId);
    }
    
    @Override
    public String TAG()
    {
        return ChannelListFragment.class.getSimpleName();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        Diagnostics.v(TAG, "onCreateView " + mId);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        theView = inflater.inflate(R.layout.channel_fragment, container, false);

        layoutFragment(theView);

        // The same action-bar setup is repeated in onResume so the buttons are restored when the
        // fragment returns.
        enableOverflow(true);
        enableRefresh(false);
        enableSearch(true);
        enableIcon(R.id.ab_favorite, true);
        
        ImageView favIcon = (ImageView) enableIcon(R.id.ab_favorite, true);

        // Flips the local favourite preference first, then sends the matching server request on
        // its own thread. The third argument is true when removing and false when adding. The icon
        // image is not changed here; it is set below and in onBroadcastReceived.
        favIcon.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if (Channel.isFavorite(mId))
                {
                    Preferences.removeFavoriteChannel(v.getContext(), mId);

                    FavoritesRequest favoriteRequest = new FavoritesRequest(null, mId, true);
                    Thread t = new Thread(favoriteRequest);
                    t.start();
                }
                else
                {
                    Preferences.addFavoriteChannel(v.getContext(), mId);

                    FavoritesRequest favoriteRequest = new FavoritesRequest(null, mId, false);
                    Thread t = new Thread(favoriteRequest);
                    t.start();
                }
            }
        });
        
        // layoutFragment above creates mListview, so it must run first. The adapter is built once
        // per view and only when the channel resolved; without it, refresh, search and state
        // updates do nothing.
        if (mListview != null && mAdapter == null && mChannel != null)
        {
            mAdapter = new ChannelItemsAdapter(mId);
            mAdapter.setListView(mListview.getRefreshableView());
            // The callback captures this final reference, so it still works with the adapter it
            // was built for even after onDestroyView nulls mAdapter.
            final ChannelItemsAdapter adapter = mAdapter;

            // load the cache in another thread
            // when loaded, we'll update the adapter and the ui
            // and refresh
            new Thread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    try 
                    {
                        final ChannelItemsCache cache = ChannelItemsCache.getInstance(mId);
                        // If the fragment has been detached by the time the cache is loaded,
                        // nothing is posted and no refresh starts.
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // An empty cache clears the stored "etag-channel-" preference
                                    // for this id before the refresh below runs.
                                    if (cache.size() == 0) 
                                    {
                                        Preferences.setSimplePref("etag-channel-" + mId, null);
                                    }

                                    adapter.setCache(cache);

                                    // Showing the cached state first lets doRefresh then decide
                                    // whether the loading view is needed, based on the adapter's
                                    // count.
                                    updateChannelState();

                                    doRefresh();
                                }
                            });
                        }
                    } 
                    catch(Exception ex)
                    {
                        Diagnostics.e(TAG, ex);
                    }
                }
            }).start();

            // This runs right after the thread starts, before the cache load finishes. If the
            // adapter already has items the loading view is hidden at once; otherwise
            // updateChannelState hides it later.
            if (mAdapter.getCount() > 0) hideView(theView.findViewById(R.id.loading_layout));

            if (Channel.isFavorite(mId))
                favIcon.setImageResource(R.drawable.ic_ab_favon);
            else
                favIcon.setImageResource(R.drawable.ic_ab_favoff);
        }

        // Registers for the actions added in setReceiverFilters; onDestroyView unregisters.
        doRegisterReceiver();
        
        return theView;
    }

    @Override
    protected void updateTitleLayout(View layout)
    {
        // Hides the title text and the spinner, and makes the whole title layout act as the back
        // button. Any failure is only logged.
        try
        {
            View title = getTitlebarHeader().findViewById(R.id.title);
            hideView(title);
            hideTitlebarSpinner();

            layout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    onClickBack(v);
                }
            });
        } 
        catch (Throwable t)
        {
            Diagnostics.e(TAG, t);
        }
    }
    
    
    @Override
    public void onDestroyView() 
    {
        Diagnostics.d(TAG, "onDestroyView() " + mId);
        
        try
        {
            // Search is closed and the adapter is released before the receiver is unregistered and
            // the base class tears down the view.
            hideSearch();
            
            if (mAdapter != null)
                mAdapter.onDestroy();
            // The next view builds its own list and adapter.
            mAdapter = null;
            mListview = null;

            doUnregisterReceiver();
            
            super.onDestroyView();
        }
        catch (Throwable t)
        {
            Diagnostics.e(TAG, t);
        }
    }
    
    
    @Override
    public void onResume() 
    {
        Diagnostics.d(TAG, "onResume() " + mId);
        super.onResume();
        
        // The adapter only exists while a view exists, so resume is forwarded only then.
        if (mAdapter != null)
            mAdapter.onResume();
        
        enableOverflow(true);
        enableRefresh(false);
        enableSearch(true);
        enableIcon(R.id.ab_favorite, true);
    }
    
    
    @Override
    public void onPause() 
    {
        Diagnostics.d(TAG, "onPause() " + mId);
        
        super.onPause();

        // Drops every queued request tagged "imagereq" from the shared RunnableManager, not only
        // those started by this fragment.
        RunnableManager.getInstance().removeRequestsWithTag("imagereq");
             
        if (mAdapter != null)
            mAdapter.onPause();
    }
  
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        try
        {
            // Configuration changes are passed on to the adapter, which exists only while a view
            // exists.
            if (mAdapter != null)
                mAdapter.onConfigurationChanged(newConfig);
            
        }
        catch (Exception e)
        {
            Diagnostics.e(TAG, e);
        }
    }
    
    
    /**
     * Applies background and text colours according to mDarkTheme. It is also called from
     * layoutFragment as soon as the list is created, so a new list starts in the current theme.
     */
    @Override
    protected void onThemeChanged()
    {
        try
        {
            View screen = getView();
            if (screen != null)
            {
                if (mDarkTheme)
                    mListview.setBackgroundColor(Color.rgb(0, 0, 0));
                else
                    mListview.setBackgroundColor(Color.rgb(230, 230, 230));
                
                TextView tv = (TextView) screen.findViewById(R.id.no_data_text);
                if (tv != null)
                {
                    if (mDarkTheme)
                        tv.setTextColor(Color.rgb(242, 242, 242));
                    else
                        tv.setTextColor(Color.rgb(24, 24, 24));
                }
                
                tv = (TextView) screen.findViewById(R.id.no_data_text2);
                if (tv != null)
                {
                    if (mDarkTheme)
                        tv.setTextColor(Color.rgb(130, 131, 132));
                    else
                        tv.setTextColor(Color.rgb(97, 97, 97));
                }
            }
        } 
        catch (Throwable t)
        {
            Diagnostics.e(TAG, t);
        }
        
        // The base class is called last, after this fragment's colours are set.
        super.onThemeChanged();
    }

    
    /**
     * Pull-to-refresh listener.
     */ 
    
    PullToRefreshBase.OnRefreshListener<TvListView> mRefreshListener = new PullToRefreshBase.OnRefreshListener<TvListView>(){
        @Override
        public void onRefresh(PullToRefreshBase<TvListView> refreshView)
        {
            mRefreshView = refreshView;
            
            if (mAdapter != null)
            {
                if (mAdapter.getFilterString() != null && mAdapter.getFilterString().length() > 0)
                    doSearch();
                else
                    doRefresh();
            }
        }
    };
    
    /**
     * Non-null only after a pull gesture. It is cleared on the main thread once onRefreshComplete
     * has run, so refreshes started any other way complete no spinner.
     */
    private PullToRefreshBase<TvListView> mRefreshView;

    /**
     * Returns the same top header layout for every mode and 0 as the default drawable.
     */
    class ListLayoutProvider extends SimpleLayoutProvider 
    {
        @Override
        public int getLayoutId(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode mode) 
        {
            return R.layout.pull_to_refresh_header_listview_top;
        }

        @Override
        public int getDefaultDrawableResId(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode mode) 
        {
            return 0;
        }
        
    }
    
    /**
     * Pull-to-refresh list whose header comes from ListLayoutProvider, used for the one list this
     * fragment builds.
     */
    class localP2RLV extends com.handmark.pulltorefresh.library.PullToRefreshListView
    {
        public localP2RLV(Context context) 
        {
            super(context);
        }
        @Override
        protected IProvideLayout getHeaderLayoutProvider(PullToRefreshBase.Mode mode) 
        {
            return new ListLayoutProvider();
        }
    }

    @Override
    protected void setReceiverFilters(IntentFilter filter) 
    {
        filter.addAction(GroupDataCache.ACTION_CATALOG_UPDATED);
        filter.addAction(ChannelExtrasCache.ACTION_CHANNEL_EXTRAS_UPDATED);
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) 
    {
        try
        {
            if (intent.getAction().equals(GroupDataCache.ACTION_CATALOG_UPDATED))
            {
                // A missing "cachetype" extra reads as 0, so such broadcasts also redraw the
                // favourite icon.
                final int extra = intent.getIntExtra("cachetype", 0);
                if (extra == 0)
                {
                    if (Diagnostics.getInstance().isEnabled(Log.INFO)) Diagnostics.e(TAG(), "onBroadcastReceived, ACTION_CATALOG_UPDATED - MYFAVORITES");
                    ImageView favIcon = (ImageView) enableIcon(R.id.ab_favorite, true);
                    if (Channel.isFavorite(mId))
                        favIcon.setImageResource(R.drawable.ic_ab_favon);
                    else
                        favIcon.setImageResource(R.drawable.ic_ab_favoff);
                }
            }
            else if (intent.getAction().equals(ChannelExtrasCache.ACTION_CHANNEL_EXTRAS_UPDATED))
            {
                if (mChannel != null)
                {
                    // A lookup result of -1 is replaced by rgb(26,26,26). The stored ad placement
                    // is kept when the lookup returns null, whereas layoutFragment resets it to
                    // "channel".
                    int color = ChannelExtrasCache.getInstance().getChannelColor(mChannel.getId(), 255);
                    if (color == -1) color = Color.rgb(26, 26, 26);
                    getTitlebarHeader().setBackgroundColor(color);
                    String placementid = ChannelExtrasCache.getInstance().getChannelAdPlacement(mChannel.getId());
                    if (placementid != null) mAdPlacementid = placementid;
                }
            }
        } 
        catch (Throwable t)
        {
            Diagnostics.e(TAG, t);
        }
    }

    @Override
    protected String onSetAdPlacementId()
    {
        // Layout has not run yet or no placement was found, so the generic "channel" placement is
        // used.
        return mAdPlacementid != null ? mAdPlacementid : "channel";
    }
    
    @Override
    protected void layoutFragment(View screen)
    {
        // With no view there is nothing to lay out, and the base layout is skipped too.
        if (screen == null) return;
        
        super.layoutFragment(screen);
        
        try
        {
            // The list view is built only on the first call for each view, and theme colors are
            // applied right after so the list starts with the current theme.
            if (mListview == null)
            {
                FrameLayout frame = (FrameLayout) screen.findViewById(R.id.view_frame);
                mListview = new localP2RLV(screen.getContext());                        
                mListview.setOnRefreshListener(mRefreshListener);
                Helper.updateListViewTheme(mListview.getRefreshableView(), false, false);
                frame.addView(mListview);
                
                onThemeChanged();
            }

            if (mChannel != null)
            {
                // Uses the one-argument colour lookup; a -1 result falls back to Color.DKGRAY.
                int color = ChannelExtrasCache.getInstance().getChannelColor(mChannel.getId());
                if (color == -1) color = Color.DKGRAY;
                getTitlebarHeader().setBackgroundColor(color);
                
                String placementid = ChannelExtrasCache.getInstance().getChannelAdPlacement(mChannel.getId());
                if (placementid != null)
                    mAdPlacementid = placementid;
                else
                    mAdPlacementid = "channel";
            }

            View back = getTitlebarHeader().findViewById(R.id.back);
            // The back view's width is set from Utils.getDIP(16.0), and the title icon is hidden.
            int width = Utils.getDIP(16.0);
            back.getLayoutParams().width = width;
            
            View icon = getTitlebarHeader().findViewById(R.id.title_icon);
            hideView(icon);
        } 
        catch (Throwable t)
        {
            Diagnostics.e(TAG, t);
        }
    }
    
    @Override
    public boolean onBackKeyPressed()
    {
        // Back first closes an open search; only when none is open does the base class handle it.
        if (hideSearch())
            return true;
        
        return super.onBackKeyPressed();
    }
    
    @Override
    protected void onSearchFilterChanged(String filter)
    {
        Diagnostics.d(TAG(), "onSearchFilterChanged, filter=" + filter);
        try
        {
            if (mAdapter != null)
            {
                // The filter must be set before doSearch, because doSearch reads it back through
                // getFilterString. A null filter ends the search and redraws from what the adapter
                // holds. An empty string is non-null and still runs a search.
                mAdapter.setFilter(filter);
                
                if (filter != null)
                    doSearch();
                else
                    updateChannelState();
            }
        }
        catch (Throwable t)
        {
            Diagnostics.e(TAG, t);
        }
    }

    private void showView(View view)
    {
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view)
    {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the logo bitmap is already cached. Otherwise it starts an async load
     * into the same view and returns the base class's result.
     */
    @Override
    protected boolean onSetChannelLogo(ImageView logo)
    {
        try 
        {
            if (mChannel != null) 
            {
                String url = "http://minutemag.s3.amazonaws.com/logos/DENSITY/CHANNELID.png";
                // The template's CHANNELID token becomes the channel id, and DENSITY becomes a
                // size token. Extra-high density is checked before extra-extra-high; every other
                // screen gets "240X60".
                url = url.replace("CHANNELID", mChannel.getId());
                
                if (com.handmark.mpp.data.Configuration.isXHighDensity()) 
                    url = url.replace("DENSITY", "320X80");
                else if (com.handmark.mpp.data.Configuration.isXXHighDensity())
                    url = url.replace("DENSITY", "480X120");
                else 
                    url = url.replace("DENSITY", "240X60");

                Bitmap bitmap = EnclosureImageCache.getInstance().getBitmap(url);
                if (bitmap != null) 
                {
                    logo.setImageBitmap(bitmap);
                    logo.setVisibility(View.VISIBLE);
                    return true;
                } 
                else 
                {
                    ImageLoader.displayImage(new ChannelLogoCallback(url, logo), logo);
                }
            }
        } 
        catch (Throwable t) 
        {
            Diagnostics.e(TAG, t);
        }
        
        return super.onSetChannelLogo(logo);
    }
    
    /**
     * Supplies the logo URL to ImageLoader and, once the base class has handled a non-null bitmap,
     * fades the view in over 300 ms.
     */
    class ChannelLogoCallback extends ImageLoader.AbsLoadImageCallback
    {
        String mUrl;
        
        public ChannelLogoCallback(String url, View v)
        {
            super(null, getActivity(), v);
            mUrl = url;
        }

        @Override
        public String getUrl() 
        {
            return mUrl;
        }
        
        @Override
        protected void onReady(Bitmap bitmap) 
        {
            super.onReady(bitmap);
            
            if (bitmap != null) 
            {
                try 
                {
                    AnimationUtils.fadeIn(view, null, 0L, 300);
                } 
                catch (Exception ex) 
                {
                    Diagnostics.e(TAG(), ex);
                }
            }
        }
    }
    
    /**
     * Chooses what the screen shows from the adapter's count. With 0 items the empty layout
     * appears: search channel "100" gets the no-matches text and icon, other channels get "No
     * items available.". With any items the empty layout is hidden. The loading view is hidden in
     * every case that gets past the early returns.
     */
    private void updateChannelState()
    {
    	if (mIsUpdating)
    		return;

        Diagnostics.d(TAG, "updateChannelState");
        View screen = getView();

        if (screen == null || mAdapter == null) 
        	return;
        
        if ((mAdapter.getCount() == 0))
        {
            Diagnostics.d(TAG, "mAdapter.getCount() == 0");
            View no_data_layout = screen.findViewById(R.id.no_data_layout);
            no_data_layout.setVisibility(View.VISIBLE);
            
            // "100" is the search channel id
            if (mAdapter.getChannelId().equals("100"))
            {
                Diagnostics.d(TAG, "mAdapter.getChannelId().equals(Group.searchChannelId)");
                showView(screen.findViewById(R.id.no_data_text2));
                showView(screen.findViewById(R.id.search_no_results_icon));
                
                TextView tv = (TextView) screen.findViewById(R.id.no_data_text);
                tv.setText("No matches found.");
                // The empty listener lets the no-data layout take taps without doing anything; the
                // other branch removes any listener.
                no_data_layout.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                    }
                });
            }
            else
            {
                hideView(screen.findViewById(R.id.no_data_text2));
                hideView(screen.findViewById(R.id.search_no_results_icon));
                TextView tv = (TextView) screen.findViewById(R.id.no_data_text);
                tv.setText("No items available.");
                no_data_layout.setOnClickListener(null);
            }
        }
        else
        {
            hideView(screen.findViewById(R.id.no_data_layout));
            // Re-attaches the pull listener whenever items are shown.
            mListview.setOnRefreshListener(mRefreshListener);
        }
        
        hideView(screen.findViewById(R.id.loading_layout));
    }
    
    private void doRefresh() 
    {
        // Returns without any state change when a request is running or the device is offline.
        if (mIsUpdating)
        {
            Diagnostics.w(TAG, "still updating " + mId);
            return;
        }
        
        if (!Utils.isNetworkConnected()) 
        {
            Diagnostics.w(TAG, "Utils.isNetworkConnected() == false");
            return;
        }
        
        // The loading view replaces the empty message only when the adapter has nothing to show;
        // existing items stay visible during the refresh.
        if (getView() != null && mAdapter != null && mAdapter.getCount() == 0) 
        {
            showView(getView().findViewById(R.id.loading_layout));
            hideView(getView().findViewById(R.id.no_data_layout));
        }
        
        mIsUpdating = true;
        
        Thread t = new Thread(new ChannelRequest(new SimpleProgressListener()
        {

            @Override
            public void onFinishedProgress(final MppServerBase ps, final int completionCode)
            {
                if (isFinishing()) 
                	return;

                // Cleared on the request thread before the results are posted, so a new request
                // may start before the UI has applied this one.
                mIsUpdating = false;

                if (mRefreshView != null)
                {
                    ChannelCaster.postRunnable(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mRefreshView != null) mRefreshView.onRefreshComplete();
                            mRefreshView = null;
                        }
                    });
                }

                // show results
                ChannelCaster.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only completion code 200 replaces the adapter's cache; any other code
                        // just redraws the current state.
                        if (completionCode == 200 && mAdapter != null) 
                        {
                            ChannelRequest req = (ChannelRequest) ps;
                            mAdapter.setCache(req.getCache());
                        }

                        updateChannelState();
                    }
                });
            }

        }, mId));
        t.start();
    }
    
    /**
     * Follows the same flow as doRefresh, except it does no network check, sends the adapter's
     * filter string, and installs results with setSearch.
     */
    private void doSearch() 
    {
        if (mIsUpdating) 
        {
            Diagnostics.w(TAG, "still updating " + mId);
            return;
        }
        
        if (getView() != null && mAdapter != null && mAdapter.getCount() == 0) 
        {
            showView(getView().findViewById(R.id.loading_layout));
            hideView(getView().findViewById(R.id.no_data_layout));
        }
        
        mIsUpdating = true;
        
        Thread t = new Thread(new SearchRequest(new SimpleProgressListener()
        {

            @Override
            public void onFinishedProgress(final MppServerBase ps, final int completionCode) 
            {
                if (isFinishing()) 
                	return;

                mIsUpdating = false;

                if (mRefreshView != null)
                {
                    ChannelCaster.postRunnable(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mRefreshView != null) mRefreshView.onRefreshComplete();
                            mRefreshView = null;
                        }
                    });
                }

                // show results
                ChannelCaster.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (completionCode == 200 && mAdapter != null) 
                        {
                            SearchRequest req = (SearchRequest) ps;
                            mAdapter.setSearch(req.getCache());
                        }

                        updateChannelState();
                    }
                });
            }

        }, mAdapter.getFilterString()));
        t.start();
    }

}
