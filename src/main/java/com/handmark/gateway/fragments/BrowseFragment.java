/*
 * Shows a browsable catalog as a list of folder entries, with a horizontal gallery of categories
 * above it when no bookmark id is given. layoutFragment builds the gallery and list views, and
 * onCreateView then attaches the adapters. Each gallery selection builds a new folder adapter for
 * the list, and each list click opens a channel or a nested browse through the hosting
 * AccountSetup. The fragment id, cache type and bookmark id are saved in the instance bundle and
 * read back in onCreate. Resume, pause, configuration and destroy events are passed on to both
 * adapters, and the title bar popover offers the same categories as the gallery.
 */
package com.handmark.gateway.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.adapters.BrowseFolderAdapter;
import com.handmark.gateway.adapters.CatalogCategoriesAdapter;
import com.handmark.gateway.adapters.TabletBrowseFolderAdapter;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.PopupWindow;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.quickaction.ThemedActionItem;
import com.handmark.utils.Helper;
import com.handmark.widget.TvListView;

public class BrowseFragment extends BaseFragment {
	private static final String TAG = "BrowseFragment";
	private TvListView mListview;
	private Gallery mGallery;
	private CatalogCategoriesAdapter mTopAdapter;
	private BrowseFolderAdapter mFolderAdapter;
	/**
	 * Used only together with mBookmarkid, as the cache for the bookmark lookup and for the folder
	 * adapter in list-only mode.
	 */
	private int mCacheType;
	/**
	 * Null (default constructor) means gallery mode; non-null means a plain list for this bookmark
	 * with no gallery.
	 */
	private String mBookmarkid;
	/**
	 * The suffix that getFragmentName puts after the "BrowseFragment" prefix.
	 */
	private String fragmentId;
	
	/**
	 * Leaves mBookmarkid null, so this instance shows the category gallery under the id
	 * "allmagazines".
	 */
	public BrowseFragment() {
		Diagnostics.d(TAG(), "BrowseFragment ctor ");
		setIdFromName( "allmagazines" );
	}
	
	public BrowseFragment( int cachetype, String bookmarkid ) {
		Diagnostics.d(TAG(), "BrowseFragment bookmarkid=" + bookmarkid);
		setIdFromName( bookmarkid );
		mCacheType = cachetype;
		mBookmarkid = bookmarkid;
	}
	
	/**
	 * Strips the prefix that getFragmentName adds, so names round-trip:
	 * "BrowseFragmentallmagazines" becomes "allmagazines", and getFragmentName() rebuilds the full
	 * name. A null id leaves fragmentId unchanged.
	 */
	public void setIdFromName( String id )
	{
		if (id!=null) {
			if (id.startsWith("BrowseFragment")) {
				fragmentId = id.substring( "BrowseFragment".length() );
			}
			else {
				fragmentId = id;
			}
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		Diagnostics.d( "BrowseFragment", "onCreate() " + fragmentId );
		super.onCreate( savedInstanceState );
		// On restore, the id, cache type and bookmark id are read back from the bundle.
		if (savedInstanceState!=null) {
			Diagnostics.w( "BrowseFragment", "created w/ non null bundle " + savedInstanceState );
			fragmentId = savedInstanceState.getString( "id" );
			mCacheType = savedInstanceState.getInt( "cachetype" );
			mBookmarkid = savedInstanceState.getString( "bookmarkid" );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// These keys must match the ones read back in onCreate.
		outState.putString( "id", fragmentId );
		outState.putInt( "cachetype", mCacheType );
		outState.putString( "bookmarkid", mBookmarkid );
		super.onSaveInstanceState( outState );
	}
	
	static public String getFragmentName( String id )
	{
		// Plain string concatenation, so a null id gives "BrowseFragmentnull".
		return "BrowseFragment" + id;
	}
	
	public String getFragmentName()
	{
		return getFragmentName(fragmentId);
	}

	public String TAG() {
		return TAG;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Diagnostics.v( "BrowseFragment", "onCreateView " + fragmentId );
		try {
			// layoutFragment must run before the adapter setup below, because it creates mGallery
			// and mListview.
			theView = inflater.inflate( R.layout.browse_fragment, container, false );
			layoutFragment( theView );

			enableOverflow( true );
			enableRefresh( false );
			enableSearch( false );
			enableIcon( R.id.ab_favorite, false );
			
			// mGallery exists only in gallery mode.
			if (mGallery != null) {
				mTopAdapter = new CatalogCategoriesAdapter();
				mGallery.setAdapter( mTopAdapter );
				mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View v, int position, long itemId) {
						
						try {
							mTopAdapter.setSelectedItemPosition( parent, position );
							Bookmark bookmark = (Bookmark) mTopAdapter.getItem( position );
							setTitlebarText( bookmark.getTitle() );
							// A featured category loads the FEATURED cache from the root. Any
							// other category loads the CATALOG cache with its own id. The folder
							// adapter is rebuilt on every selection, and the previous one released.
							if (mFolderAdapter != null)
								mFolderAdapter.onDestroy();
							if (mIsTabletDevice) {
								if (bookmark.isFeatured() )
									mFolderAdapter = new TabletBrowseFolderAdapter(GroupDataCache.FEATURED, Group.rootGroupID);
								else
									mFolderAdapter = new TabletBrowseFolderAdapter(GroupDataCache.CATALOG, bookmark.getId());
							}
							else {
								if (bookmark.isFeatured() )
									mFolderAdapter = new BrowseFolderAdapter(GroupDataCache.FEATURED, Group.rootGroupID);
								else
									mFolderAdapter = new BrowseFolderAdapter(GroupDataCache.CATALOG, bookmark.getId());								
							}
							mFolderAdapter.setListView( mListview );
							// The loading layout is hidden only when the new adapter already has
							// rows; otherwise it stays visible.
							if (mFolderAdapter.getCount() > 0)
								theView.findViewById( R.id.loading_layout ).setVisibility( View.GONE );
		
						} catch (Throwable e) {
							Diagnostics.e( TAG, e );
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// The selection listener set above builds the folder adapter for this default
				// category.
				int defaultindex = mTopAdapter.getDefaultItemIndex();
				mGallery.setSelection( defaultindex );
			}
			if (mListview != null) {
				if (mBookmarkid != null) {
					// If the cache has no such bookmark, no adapter is built and the list stays
					// empty.
					Bookmark bookmark = GroupDataCache.getInstance( mCacheType ).getBookmarkById( mBookmarkid );
					if (bookmark != null) {
						setTitlebarText( bookmark.getTitle() );
						if (mIsTabletDevice)
							mFolderAdapter = new TabletBrowseFolderAdapter( mCacheType, mBookmarkid );
						else
							mFolderAdapter = new BrowseFolderAdapter( mCacheType, mBookmarkid );
						mFolderAdapter.setListView( mListview );
						if (mFolderAdapter.getCount() > 0)
							theView.findViewById( R.id.loading_layout ).setVisibility( View.GONE );
					}
				}
				
				// The row view's tag decides the action. A Bookmark supplies a channel id and its
				// own id, and a Channel supplies only a channel id. The hosting context is cast to
				// AccountSetup.
				mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick( AdapterView<?> parent, View v, int position, long id)
					{
						String channelid = null;
						String bookmarkid = null;
						Object item = v.getTag();
						if (item instanceof Bookmark) {
							bookmarkid = ((Bookmark)item).getId(); 
							channelid = ((Bookmark)item).getChannelId();
						}
						else if (item instanceof Channel) {
							channelid = ((Channel)item).getId();
						}
						// A non-empty channel id takes priority. If resolveChannel returns null,
						// nothing opens, and there is no fallback to browsing the bookmark.
						if (channelid!=null && channelid.length()>0) {
							Channel channel = GroupDataCache.resolveChannel( channelid );			
							if (channel!=null) {
								((AccountSetup)v.getContext()).showChannel( channelid, false );
							}
						}
						else if (bookmarkid!=null) {
							((AccountSetup)v.getContext()).showBrowse( bookmarkid );
						}
					}

				});
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		// Returned even when setup threw part way, so the view may be partly wired, or null if
		// inflation failed.
		return theView;
	}

	@Override 
	public void onDestroyView() 
	{
		Diagnostics.d( "BrowseFragment", "onDestroyView() " + fragmentId );
		try {
			if (mTopAdapter!=null)
				mTopAdapter.onDestroy();
			if (mFolderAdapter!=null)
				mFolderAdapter.onDestroy();
			// Adapters and the receiver are released before super tears the view down; the next
			// view builds its own gallery and list.
			doUnregisterReceiver();
			mGallery = null;
			// Clearing mListview lets layoutFragment build a fresh gallery and list for the next
			// view.
			mListview = null;
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() 
	{
		Diagnostics.d( "BrowseFragment", "onResume() " + fragmentId );
		super.onResume();

		try {
			if (mTopAdapter != null) {
				mTopAdapter.onResume();
			}
			if (mFolderAdapter != null) {
				mFolderAdapter.onResume();
			}
			// Restyles the shared title bar header: back button width 46 dip, logo hidden, icon
			// and title shown, dark gray background.
			getTitlebarHeader().findViewById( R.id.back ).getLayoutParams().width = Utils.getDIP(46);
			getTitlebarHeader().findViewById( R.id.title_logo ).setVisibility( View.GONE );
			getTitlebarHeader().findViewById( R.id.title_icon ).setVisibility( View.VISIBLE );
			getTitlebarHeader().findViewById( R.id.title ).setVisibility( View.VISIBLE );
			getTitlebarHeader().setBackgroundColor( Color.DKGRAY);
		} catch (Throwable e) {
			Diagnostics.e( TAG, e );
		}
		// Outside the try block, so the action bar flags are reapplied even if restyling the
		// header throws.
		enableOverflow( true );
		enableRefresh( false );
		enableSearch( false );
		enableIcon( R.id.ab_favorite, false );
	}

	@Override
	public void onPause() 
	{
		Diagnostics.d( "BrowseFragment", "onPause() " + fragmentId );
        super.onPause();
		try {
		    // Its dismiss listener also sets titlePopup back to null.
		    if (titlePopup != null)
		    	titlePopup.dismiss(); 
			if (mTopAdapter != null) {
				mTopAdapter.onPause();
			}
			if (mFolderAdapter != null) {
				mFolderAdapter.onPause();
			}
		} catch ( Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged( newConfig );
		try {
			if (mGallery!=null) {
				// Gallery height is half the screen width, capped on large screens
				int height = com.handmark.mpp.data.Configuration.getScreenWidth() * 125 / 250;
				// Example: a screen width of 1280 gives 1280*125/250 = 640, which xlarge portrait
				// caps at Utils.getDIP(320). Devices that are neither large nor xlarge keep the
				// full half width. The same sizing is in layoutFragment, so the two must be
				// changed together.
				if (mIsXLargeDevice) {
					if (mIsPortrait) {
						if (height>Utils.getDIP( 320))
							height = Utils.getDIP( 320);
					}
					else {
						if (height>Utils.getDIP( 260))
							height = Utils.getDIP( 260);
					}					
				}
				else if (mIsLargeDevice) {
					if (mIsPortrait) {
						if (height>Utils.getDIP( 260))
							height = Utils.getDIP( 260);
					}
					else {
						if (height>Utils.getDIP( 180))
							height = Utils.getDIP( 180);
					}					
				}
				// Changes the height in the gallery's existing layout params, which layoutFragment
				// set when it added the gallery.
				mGallery.getLayoutParams().height = height;
			}

			if (titlePopup != null)
				titlePopup.onConfigurationChanged(newConfig);
			if (mFolderAdapter!=null)
				mFolderAdapter.onConfigurationChanged(newConfig);
			if (mTopAdapter!=null)
				mTopAdapter.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	@Override
	protected void onThemeChanged() 
	{
		try {
			View screen = getView();
			if (screen!=null) {
				if (mListview!=null) {
					// Tablets use a solid list background, black for the dark theme and light gray
					// otherwise. Phones use Helper's list theming instead.
					if (mIsTabletDevice) {
						if (mDarkTheme)
							mListview.setBackgroundColor( Color.rgb( 0, 0, 0 ));
						else
							mListview.setBackgroundColor( Color.rgb( 0xE6, 0xE6, 0xE6 ));
					}
					else
						Helper.updateListViewTheme( mListview, false, true );
				}
				
				// The no-data text is near white on the dark theme and near black on the light
				// one.
				TextView tv = (TextView)screen.findViewById( R.id.no_data_text );
				if (tv!=null) {
					if (mDarkTheme)
						tv.setTextColor( Color.rgb(0xf2, 0xf2, 0xf2));
					else
						tv.setTextColor( Color.rgb(0x18, 0x18, 0x18));
				}
			}
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		super.onThemeChanged();
	}

	@Override
	protected String onSetAdPlacementId()
	{
		return "browser";
	}

	@Override
	protected void setReceiverFilters( IntentFilter filter )
	{
		// The only broadcast action this fragment's receiver filters on.
		filter.addAction( GroupDataCache.ACTION_CATALOG_UPDATED );
	}
	
	@Override
	protected void onBroadcastReceived( Context context, Intent intent ) 
	{
		if (intent!=null) {
			String action = intent.getAction();
			if (action.equals( GroupDataCache.ACTION_CATALOG_UPDATED )) {
			}
		}
	}

	@Override
	protected void layoutFragment( View screen )
	{
		if (screen!=null) {
			super.layoutFragment( screen );
			try {
				// Builds the views once for each view, while mListview is still null. A bookmark id means a
				// plain list; no bookmark id adds the category gallery above the list.
				if (mListview==null) {
					FrameLayout frame = (FrameLayout)screen.findViewById( R.id.view_frame );
					LinearLayout layout = new LinearLayout( screen.getContext() );
					layout.setOrientation( LinearLayout.VERTICAL );
					frame.addView( layout );
					if (mBookmarkid==null) {
						mGallery = new Gallery( screen.getContext() );
						mGallery.setBackgroundColor( Color.BLACK);
						mGallery.setSpacing( Utils.getDIP( 8 ));
						// Gallery height is half the screen width, capped on large screens
						int height = com.handmark.mpp.data.Configuration.getScreenWidth() * 125 / 250;
						if (mIsXLargeDevice) {
							if (mIsPortrait) {
								if (height>Utils.getDIP( 320))
									height = Utils.getDIP( 320);
							}
							else {
								if (height>Utils.getDIP( 260))
									height = Utils.getDIP( 260);
							}					
						}
						else if (mIsLargeDevice) {
							if (mIsPortrait) {
								if (height>Utils.getDIP( 260))
									height = Utils.getDIP( 260);
							}
							else {
								if (height>Utils.getDIP( 180))
									height = Utils.getDIP( 180);
							}					
						}
						// The gallery gets a fixed height and a 16 dip margin above and below it.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height );
						params.topMargin = Utils.getDIP( 16 );
						params.bottomMargin = Utils.getDIP( 16 );
						layout.addView( mGallery, params );
					}
					mListview = new TvListView( screen.getContext() );
					if (mIsTabletDevice)
						Helper.updateListViewTheme( mListview, false, false );
					// Weight 1 lets the list take all the height left under the gallery.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1 );
					layout.addView( mListview, params);

					// Applies the theme colors to the list just created.
					onThemeChanged();
				}
			} catch (Throwable e) {
				Diagnostics.e( TAG, e );
			}
		}
	}

	/**
	 * The open title popover, or null when none is showing.
	 */
	private QuickActionPopover titlePopup = null;

	@Override
	public boolean onBackKeyPressed() 
	{
		// The back key first closes search if it is open, and is otherwise passed to the base
		// class.
		if (hideSearch())
			return true;
		return super.onBackKeyPressed();
	}

	@Override
	public boolean onSearchKeyPressed() 
	{
		// The search key is never handled here.
		return false;
	}

	@Override
	protected void onSetChannelIcon( ImageView iv )
	{
		iv.setImageResource( R.drawable.ic_allmags );
		iv.setVisibility( View.VISIBLE );		
	}

	@Override
	protected void updateTitleLayout( final View layout )
	{
		// The title is clickable, with a spinner, only when mTopAdapter exists, that is, in
		// gallery mode once onCreateView has run.
		boolean bSetOnClick = true;
		if (layout != null) {
			if (mTopAdapter == null)
				bSetOnClick = false;

			if (bSetOnClick) {
				showTitlebarSpinner();
				layout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						try {
							showTitlePopup( v );
						}
						catch (Exception e) {
							Diagnostics.e( TAG, e );
						}
					}
				});
			}
			else
				hideTitlebarSpinner();
		}
	}

	protected void showTitlePopup( View v )
	{
		if (v != null) {
			try {
				titlePopup = new QuickActionPopover( v, R.layout.quickaction_popup_day );
				// The width comes from onAddTitlePopupItems, which also fills in the items; 0 is
				// passed as the second dimension.
				titlePopup.setRequiredDimensions( onAddTitlePopupItems(titlePopup), 0 );
				titlePopup.setAnimStyle( QuickActionPopover.ANIM_GROW_FROM_LEFT );
				titlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {
						titlePopup = null;
					}
				});
				// Shown only if at least one category was added.
				if (titlePopup.getActionItemCount()>0)
					titlePopup.show();
			} catch (Exception e) {
				Diagnostics.e( TAG, e );
			}
		}
	}

	protected int onAddTitlePopupItems( final QuickActionPopover qa )
	{
		final int width = Utils.getDIP( 200 );
		try {
			// Adds one item per gallery category and tags it with its Bookmark, so the click
			// handler can find the gallery position again. If the loop throws, the items added so
			// far stay in the popover.
			for (int i = 0; i < mTopAdapter.getCount(); i++) {
				final Bookmark bookmark = (Bookmark) mTopAdapter.getItem( i );
				final ThemedActionItem menuitem = new ThemedActionItem( bookmark.getTitle() );
				menuitem.setTag( bookmark );
				qa.addActionItem( menuitem );
				menuitem.setOnClickListener(new View.OnClickListener() {
 
					public void onClick(View v) {
						// Moving the gallery selection fires onItemSelected, which sets the title
						// and rebuilds the folder adapter for that category.
						mGallery.setSelection( mTopAdapter.getItemPosition( v.getTag() ) );
						qa.dismiss();
					}
				});
			}
		} catch (Throwable e) {
			Diagnostics.e( TAG, e );
		}
		// A fixed 200 dip width is returned even when adding items failed.
		return width;
	}
}
