/*
 * Builds the navigation menu list: an "allmagazines" entry, a FAVORITES section header, and then
 * the favourite channels, or a NoFavesItem placeholder when the catalog has no channels.
 * updateAvailableItems runs in the constructor and again when a catalog update for MYFAVORITES is
 * broadcast. getView renders each of the three item types and loads channel icons from the image
 * cache or through ImageLoader. selectChannel records an id and a position, which getView uses
 * together to highlight one row.
 */
package com.handmark.gateway.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.ChannelCaster;
import com.handmark.gateway.data.ChannelExtrasCache;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.utils.Preferences;
import com.handmark.utils.SectionHeader;

import java.util.ArrayList;

public class MenuItemsAdapter extends AbsBaseAdapter {

    @Override
    public String TAG() {
        return "MenuItemsAdapter";
    }

    /**
     * Id passed to the last selectChannel call; the highlight needs it to match the row at
     * mSelectedPosition.
     */
    private String mSelectedChannel;
    /**
     * -1 means no row is highlighted, either before any selection or when the id was not found.
     */
    private int mSelectedPosition = -1;

    public MenuItemsAdapter() {
        updateAvailableItems();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    protected void setReceiverFilters(IntentFilter filter) {
        filter.addAction(GroupDataCache.ACTION_CATALOG_UPDATED);
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        // Only MYFAVORITES (0), which is also the value when the extra is missing, rebuilds the menu.
        // ChannelExtrasCache is refreshed on every catalog update.
        if (intent.getAction().equals(GroupDataCache.ACTION_CATALOG_UPDATED)) {
            int cacheType = intent.getIntExtra("cachetype", 0);
            if (cacheType == GroupDataCache.MYFAVORITES) {
                // Logging is done only when INFO is enabled, although it goes out at error level.
                if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
                    Diagnostics.e(TAG(), "onBroadcastReceived, ACTION_CATALOG_UPDATED - MYFAVORITES");
                }
                updateAvailableItems();
                notifyDataSetChanged();
            }
            ChannelExtrasCache.refresh();
        }
    }

    /**
     * The first entry is always "allmagazines", so this returns the first favourite channel's id,
     * or "" when there is none.
     */
    public String getDefaultChannelId() {
        String channelid = "";
        for (Object item : mItems) {
            if (item instanceof Channel) {
                if (!((Channel) item).getId().equals("allmagazines")) {
                    channelid = ((Channel) item).getId();
                    break;
                }
            }
        }
        return channelid;
    }

    /**
     * A null id changes nothing. The position comes from a linear scan of the current items and
     * stays -1 if no channel has that id.
     */
    public void selectChannel(String channelid) {
        if (channelid != null) {
            mSelectedChannel = channelid;
            mSelectedPosition = -1;
            for (int i = 0; i < getCount(); i++) {
                Object item = getItem(i);
                if (item instanceof Channel) {
                    Channel channel = (Channel)item;
                    if (channel.getId().equals(channelid)) {
                        mSelectedPosition = i;
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The order is fixed: "allmagazines" at position 0 and the header at position 1, with channels
     * after them.
     */
    @Override
    public void updateAvailableItems() {
        // Build Channels Items
        mItems.clear();

        // Add All Magazines Link
        Channel browser = new Channel();
        browser.setId("allmagazines");
        browser.setTitle("Discover more content");
        mItems.add(browser);

        // Add Section Header
        mItems.add(new SectionHeader("FAVORITES"));

        GroupDataCache gCache = GroupDataCache.getInstance();
        ArrayList<Channel> channels = gCache.getChannelList();
        if (channels.size() > 0) {
            String favorites = Preferences.getFavoriteChannels(ChannelCaster.getContext());
            // The preference holds comma-separated ids in display order. Ids the catalog does not
            // know are skipped, so "a,x,b" with x unknown gives two rows.
            if (favorites.length() > 0) {
                String[] fIDs = favorites.split(",");
                for (String id : fIDs) {
                    Channel c = gCache.getChannelById(id);
                    if (c != null) mItems.add(c);
                }
            } else {
                // With no saved favourites, every catalog channel is added and their ids are saved
                // joined by commas under "favorites-list", for example channels p and q give
                // "p,q".
                StringBuilder sb = new StringBuilder();
                for (Channel c : channels) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(c.getId());
                    mItems.add(c);
                }
                Preferences.setSimplePref("favorites-list", sb.toString());
            }
        } else {
            mItems.add(new NoFavesItem());
        }
    }

    /**
     * Returns false only for a null view; any other click is reported as handled.
     */
    public boolean handleClick(View view, int position) {
        if (view == null) {
            Diagnostics.e(TAG(), "handleClick, view == null");
            return false;
        }

        return true;
    }

    /**
     * Placeholder row whose button opens the browse screen, but only when the list sits inside
     * AccountSetup.
     */
    class NoFavesItem {
        public View getView(View convertView, final ViewGroup parent) {
            // Reuses a view only when it was inflated from the same layout, checked by the id set
            // below.
            if (convertView == null || convertView.getId() != R.layout.no_faves_item) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_faves_item, null);
                convertView.setId(R.layout.no_faves_item);
            }

            TextView tv = (TextView)convertView.findViewById(R.id.text);
            tv.setTextColor(Color.rgb(130, 131, 132));

            TextView addFavorite = (TextView)convertView.findViewById(R.id.addFavorite);
            addFavorite.setBackgroundResource(R.drawable.list_selector_holo_light);
            addFavorite.setTextColor(Color.rgb(130, 131, 132));
            addFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parent.getContext() instanceof AccountSetup) {
                        ((AccountSetup)parent.getContext()).showBrowse();
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        Object item = getItem(position);
        // Only channel rows can be clicked; the header and the placeholder cannot.
        return item instanceof Channel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        View view;

        if (item instanceof SectionHeader) {
            view = ((SectionHeader)item).getView(convertView, parent, bDarkTheme);
        } else if (item instanceof NoFavesItem) {
            view = ((NoFavesItem)item).getView(convertView, parent);
        } else if (item instanceof Channel) {
            if (convertView == null || convertView.getId() != R.layout.menu_list_item) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_item, null);
                convertView.setId(R.layout.menu_list_item);
            }

            Channel c = (Channel)item;
            TextView tv = (TextView)convertView.findViewById(R.id.text);
            tv.setText(c.getTitle());

            ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
            int padding = Utils.getDIP(4);
            icon.setPadding(padding, padding, padding, padding);
            ImageView separator = (ImageView)convertView.findViewById(R.id.separator);

            // The "allmagazines" entry uses a bundled icon with no separator and extra top
            // padding: 8dip on tablets and 4dip on phones.
            if (c.getId().equals("allmagazines")) {
                ImageLoader.removeView(icon);
                icon.setImageResource(R.drawable.ic_allmags);
                separator.setVisibility(View.GONE);
                convertView.setPadding(0, Utils.getDIP(mIsTabletDevice ? 8 : 4), 0, 0);
            } else {
                separator.setVisibility(View.VISIBLE);
                // The icon URL is built by putting the channel id and a density folder into a
                // template: 96X96 for xhigh, 144X144 for xxhigh, and 72X72 otherwise.
                String url = "http://icons.example/icons/DENSITY/CHANNELID.png".replace("CHANNELID", c.getId());
                if (Configuration.isXHighDensity())
                    url = url.replace("DENSITY", "96X96");
                else if (Configuration.isXXHighDensity())
                    url = url.replace("DENSITY", "144X144");
                else
                    url = url.replace("DENSITY", "72X72");
                // A cache hit is shown at once; otherwise a load starts and the placeholder
                // drawable shows meanwhile.
                Bitmap bitmap = EnclosureImageCache.getInstance().getBitmap(url);
                if (bitmap != null) {
                    ImageLoader.removeView(icon);
                    icon.setImageBitmap(bitmap);
                } else {
                    ImageLoader.displayImage(url, (Activity) parent.getContext(), icon);
                    icon.setImageResource(R.drawable.ic_ph_mag);
                }
            }

            // Zero is transparent. A row is tinted only when both its position and its id match
            // the selection, so a stale position after a rebuild does not light up another
            // channel.
            int color = 0;
            if (position == mSelectedPosition) {
                if (c.getId().equals(mSelectedChannel)) {
                    color = Color.argb(26, 255, 255, 255);
                }
            }
            convertView.setBackgroundColor(color);
            // Tags the row with its Channel so click handlers can read it from the view.
            convertView.setTag(item);
            view = convertView;
        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }
}
