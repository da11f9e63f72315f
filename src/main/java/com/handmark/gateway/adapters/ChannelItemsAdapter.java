/*
 * Turns a channel's cached items, or search results while a filter is active, into list rows that
 * each hold one to four item panes, with the count per row set by device size and orientation.
 * updateAvailableItems and onFilterItems drop items whose "contained" property is "1" and pass the
 * rest to buildItemsArray, which packs them into LayoutContainer rows. getView inflates a row's
 * layout and binds each pane by calling clearPane, which creates the pane's ViewHolder on first
 * use, and then layoutPane, which fits the title and shows either an image or a synopsis. Clicking
 * a pane hands the matching cache to ChannelItemsCache.setInstance and opens ChannelDetails with
 * that item.
 */
package com.handmark.gateway.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.gateway.ChannelCaster;
import com.handmark.gateway.ChannelDetails;
import com.handmark.gateway.data.ChannelItemsCache;
import com.handmark.mmlib.R;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.utils.Preferences;
import com.handmark.view.animation.AnimationUtils;

import java.util.ArrayList;

public class ChannelItemsAdapter extends AbsBaseAdapter implements AbsListView.RecyclerListener {
    @Override
    public String TAG() {
        return "ChannelItemsAdapter";
    }

    private String mChannelId;
    /**
     * Feed items shown when no filter is active; setCache replaces it and rebuilds the rows at
     * once.
     */
    private ChannelItemsCache mCache;
    /**
     * Search results used while a filter is active; onClearFilter drops it.
     */
    private ChannelItemsCache mSearch;
    /**
     * Width in pixels used to size panes; it is read again on every configuration change because
     * rotation changes it.
     */
    private int mScreenWidth = Configuration.getScreenWidth();

    public ChannelItemsAdapter(String channelid) {
        mChannelId = channelid;
    }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    public void setCache(ChannelItemsCache cache) {
        mCache = cache;
        updateAvailableItems();
        notifyDataSetChanged();
    }

    /**
     * Stores the new results and reapplies the current filter string so the shown rows follow
     * them.
     */
    public void setSearch(ChannelItemsCache cache) {
        mSearch = cache;
        setFilter(getFilterString());
    }

    public String getChannelId() {
        // While a filter is on, this returns the same id the click handler sends for search
        // results.
        return (isFilterEnabled()) ? "100" : mChannelId;
    }

    @Override
    public void setListView(ListView listview) {
        super.setListView(listview);

        // Registers this adapter so rows moved to the scrap heap drop their bitmaps through
        // onMovedToScrapHeap.
        listview.setRecyclerListener(this);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        try {
            // Clears the pane image so a scrapped row holds no bitmap; any Throwable is logged and
            // not passed on to the list.
            ImageView iv = (ImageView)view.findViewById(R.id.image);
            if (iv != null) {
                iv.setImageBitmap(null);
            }
        } catch (Throwable e) {
            Diagnostics.e(TAG(), e);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mScreenWidth = Configuration.getScreenWidth();

        // The number of items per row depends on orientation, so the rows are rebuilt from
        // whichever source is in use.
        if (isFilterEnabled()) {
            setFilter(getFilterString());
        } else {
            updateAvailableItems();
            notifyDataSetChanged();
        }
    }

    @Override
    protected ArrayList<Object> onFilterItems(String filter) {
        ArrayList<Object> items = new ArrayList<Object>();
        if (mSearch != null) {
            int count = mSearch.size();
            for (int i = 0; i < count; i++) {
                BaseItem item = mSearch.getItem(i);
                // The filter text is not matched here: every search result is kept unless it is
                // marked as contained.
                if (!item.getProperty("contained").equals("1")) {
                    items.add(item);
                }
            }
        }
        return buildItemsArray(items);
    }

    @Override
    protected void onClearFilter() {
        mSearch = null;
    }

    /**
     * Packs the flat item list into rows, starting a new LayoutContainer whenever curLayout is
     * null and closing it once it reaches the limit for the device. For example, a large tablet in
     * landscape allows three per row, so seven items give rows of 3, 3 and 1. On a phone in
     * portrait each item gets its own row. It also refreshes mIsPortrait, which getView and
     * layoutPane read afterwards.
     */
    protected ArrayList<Object> buildItemsArray(ArrayList<Object> sourceItems) {
        ArrayList<Object> tempItems = new ArrayList<Object>();
        LayoutContainer curLayout = null;

        mIsPortrait = Configuration.isPortrait();

        for (int i = 0; i < sourceItems.size(); i++) {
            if (curLayout == null) {
                int layoutid = R.layout.news_layout;
                // The compact layout is chosen only when the device allows it and the user
                // preference is on.
                if (mIsCompactPossible && Preferences.getCompactView(ChannelCaster.getContext())) {
                    layoutid = R.layout.news_layout_compact;
                }

                curLayout = new LayoutContainer();
                curLayout.layoutId = layoutid;
                tempItems.add(curLayout);
            }

            Object item = sourceItems.get(i);
            curLayout.mItems.add(item);

            // Row limits: xlarge 3 in portrait and 4 in landscape, large 2 and 3, other tablets 3,
            // phones 1 in portrait and 2 in landscape.
            if (mIsTabletDevice) {
                if (mIsXLargeDevice) {
                    if (mIsPortrait) {
                        if (curLayout.mItems.size() >= 3)
                            curLayout = null;
                    } else {
                        if (curLayout.mItems.size() >= 4)
                            curLayout = null;
                    }
                } else if (mIsLargeDevice) {
                    if (mIsPortrait) {
                        if (curLayout.mItems.size() >= 2)
                            curLayout = null;
                    } else {
                        if (curLayout.mItems.size() >= 3)
                            curLayout = null;
                    }
                } else {
                    if (curLayout.mItems.size() >= 3)
                        curLayout = null;
                }
            } else {
                if (mIsPortrait) {
                    // phone - portrait mode - single column
                    if (true) {
                        curLayout = null;
                    }
                } else {
                    // phone landscape mode - two panes
                    if (curLayout.mItems.size() >= 2) {
                        curLayout = null;
                    }
                }
            }
        }

        return tempItems;
    }

    @Override
    public void updateAvailableItems() {
        Diagnostics.d(TAG(), "update Available items:" + mChannelId);
        // mItems is first filled with the flat items and then replaced with the rows.
        // buildItemsArray returns a new list, so clearing mItems afterwards does not empty the
        // result.
        mItems.clear();
        if (mCache != null) {
            int count = mCache.size();
            for (int i = 0; i < count; i++) {
                BaseItem item = mCache.getItem(i);
                if (!item.getProperty("contained").equals("1")) {
                    mItems.add(item);
                }
            }
        }

        Diagnostics.d(TAG(), "update Available items:" + mItems.size());
        ArrayList<Object> tempItems = buildItemsArray(mItems);
        mItems.clear();
        if (tempItems != null) {
            mItems.addAll(tempItems);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Whole rows are not selectable; clicks go to the listener that clearPane sets on each
        // pane.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Object item = getItem(position);
        final Context context = parent.getContext();

        if (item instanceof LayoutContainer) {
            LayoutContainer layoutContainer = (LayoutContainer) item;
            int count = layoutContainer.mItems.size();

            // The row's id is set to its layout resource id, so a recycled view is reused only
            // when it was inflated from the same layout, for example not a compact row for a
            // normal one.
            if (convertView == null || convertView.getId() != layoutContainer.layoutId) {
                convertView = LayoutInflater.from(context).inflate(layoutContainer.layoutId, null);
                convertView.setId(layoutContainer.layoutId);
            }

            View pane;
            // Looks up at most four panes; a layout without a given pane returns null and that
            // slot is skipped.
            for (int i = 0; i < 4; i++) {
                pane = null;

                if (i == 0)
                    pane = convertView.findViewById(R.id.pane1);
                else if (i == 1)
                    pane = convertView.findViewById(R.id.pane2);
                else if (i == 2)
                    pane = convertView.findViewById(R.id.pane3);
                else if (i == 3)
                    pane = convertView.findViewById(R.id.pane4);

                if (pane != null) {
                    if (i < count) {
                        item = layoutContainer.mItems.get(i);
                        pane.setVisibility(View.VISIBLE);
                        // clearPane must run before the tag is read, because it creates and
                        // attaches the ViewHolder the first time a pane is bound.
                        clearPane(pane);

                        ViewHolder vh = (ViewHolder) pane.getTag();
                        vh.nItem = item;
                        layoutPane(pane);
                    } else {
                        // Spare panes are either INVISIBLE, keeping their space so the filled
                        // panes keep column width, or GONE. For example, on a large tablet in
                        // portrait a row with one item leaves pane2 invisible and pane3 and pane4
                        // gone.
                        if (mIsTabletDevice) {
                            if (mIsXLargeDevice) {
                                if (mIsPortrait && i == 3)
                                    pane.setVisibility(View.GONE);
                                else
                                    pane.setVisibility(View.INVISIBLE);
                            } else if (mIsLargeDevice) {
                                if (mIsPortrait && i >= 2)
                                    pane.setVisibility(View.GONE);
                                else
                                    pane.setVisibility(View.INVISIBLE);
                            } else {
                                pane.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (!mIsPortrait && i < 2) {
                                pane.setVisibility(View.INVISIBLE);
                            } else {
                                pane.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            view = convertView;
        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }

    /**
     * One list row: the items it shows and the layout resource used to inflate it.
     */
    static class LayoutContainer {
        ArrayList<Object> mItems = new ArrayList<Object>();
        int layoutId;
    }

    /**
     * Per-pane holder, stored as the tag of both the pane and its image view, so image callbacks
     * can reach the bound item from the image view alone.
     */
    static class ViewHolder {
        View root;
        Object nItem;
        ImageView image;
        TextView title;
        TextView text;
    }

    protected void layoutPane(View pane) {
        ViewHolder vh = (ViewHolder)pane.getTag();
        if (vh == null) {
            Diagnostics.e(TAG(), "layoutPane, vh == null");
            return;
        }

        // Phone portrait defaults: one column, 8dip margin, and title sizes of 16 to 20dip.
        int columns = 1;
        int margin = Utils.getDIP(8);
        int smallSize = 16;
        int largeSize = 20;

        if (mIsXLargeDevice) {
            columns = (mIsPortrait) ? 3 : 4;
            margin = Utils.getDIP(16);
            smallSize = 18;
            largeSize = 22;
        } else if (mIsLargeDevice) {
            columns = (mIsPortrait) ? 2 : 3;
            margin = Utils.getDIP(16);
            smallSize = 16;
            largeSize = 20;
        } else if (!mIsPortrait) {
            // phone landscape rows hold two panes
            columns = 2;
        }

        // Pane width is the screen share per column minus a margin for every column. For example,
        // a width of 1280 with four columns and a margin of 32 pixels gives 320 - 128 = 192.
        // Compact mode takes 80 more pixels for the side image.
        int panewidth = mScreenWidth / columns - (columns * margin);
        if (mIsCompactPossible && Preferences.getCompactView(ChannelCaster.getContext())) {
            panewidth -= 80;
        }

        BaseItem nItem = (BaseItem)vh.nItem;

        //set news title
        String title = Html.fromHtml(nItem.getTitle()).toString();
        // Resets to the large size because a recycled title may still carry a size shrunk for an
        // earlier item.
        vh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largeSize);
        int returnedSize = calcTextSize(vh.title, title, largeSize, smallSize, panewidth);
        if (returnedSize != largeSize) {
            vh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, returnedSize);
        }

        String url = nItem.getImageUrl();
        // A compact pane without an image has less height, so its title is limited to two lines.
        if (mIsCompactPossible
                && Preferences.getCompactView(pane.getContext())
                && url.length() == 0) {
            vh.title.setMaxLines(2);
        } else {
            vh.title.setMaxLines(3);
        }
        vh.title.setText(title);

        if (mIsCompactPossible && Preferences.getCompactView(pane.getContext())) {
            if (url.length() > 0) {
                pane.getLayoutParams().height = Utils.getDIP(80);
            } else {
                pane.getLayoutParams().height = Utils.getDIP(60);
            }
        }

        if (url.length() > 0) {
            // Images are requested at 350dip capped at 720 pixels, and the cache key includes the
            // size, so each size of a URL is cached on its own.
            int size = Math.min(Utils.getDIP(350), 720);

            Rect rc = new Rect(0, 0, size, size);
            Bitmap bitmap = EnclosureImageCache.getInstance().getBitmap(url + "_" + size + "_" + size);
            vh.image.setVisibility(View.VISIBLE);

            if (bitmap != null) {
                ImageLoader.removeView(vh.image);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Wide or square images are cropped to fill the pane; taller ones use MATRIX
                // scaling.
                if (w >= h) {
                    vh.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    vh.image.setScaleType(ImageView.ScaleType.MATRIX);
                }
                vh.image.setImageBitmap(bitmap);
            } else if (Utils.isNetworkConnected())
                ImageLoader.displayImage(new NewsImageCallback(url, vh.image, rc), vh.image);
            // A pane shows either an image or the synopsis text, never both.
            if (vh.text != null) vh.text.setVisibility(View.GONE);
        } else {
            ImageLoader.removeView(vh.image);
            vh.image.setVisibility(View.GONE);

            String synopsis = nItem.getProperty("synopsis");
            if (vh.text != null) {
                vh.text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                vh.text.setMaxLines(8);
            }

            // The synopsis is made from the story text on first bind, cut to 500 characters, and
            // saved on the item, so later binds skip the HTML parse.
            if (synopsis.length() == 0) {
                synopsis = Html.fromHtml(nItem.getStoryText()).toString();
                if (synopsis.length() > 500)
                    synopsis = synopsis.substring(0, 500);
                nItem.setProperty("synopsis", synopsis);
            }

            if (vh.text != null) {
                if (synopsis.length() > 0) {
                    vh.text.setText(synopsis);
                    vh.text.setVisibility(View.VISIBLE);
                } else {
                    vh.text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shrinks the font one dip at a time until the title wraps to three lines or fewer at the
     * given width, stopping at smallSize even if it still needs more. For example, with sizes 20
     * and 16 it tries 19, 18 and 17, and returns 16 at most. Each step sets the TextView size so
     * the paint measures the next layout at that size, and the TextView is left at the returned
     * size.
     */
    private int calcTextSize(TextView tv, String title, int startSize, int smallSize, int tvwidth) {
        StaticLayout sl = new StaticLayout(title, tv.getPaint(),
                tvwidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        if (sl.getLineCount() > 3 && startSize > smallSize) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, startSize - 1);
            startSize = calcTextSize(tv, title, startSize - 1, smallSize, tvwidth);
        }
        return startSize;
    }

    /**
     * Hook that lets subclasses supply their own holder type.
     */
    protected ViewHolder createViewHolder() {
        return new ViewHolder();
    }

    /**
     * Returns true only when it had to build the holder, which also wires the click listener once
     * per pane. The title and image views must exist; the text view may be missing.
     */
    protected boolean clearPane(View pane) {
        boolean bCreatedViewholder = false;

        if (pane != null) {
            ViewHolder vh = (ViewHolder)pane.getTag();
            if (vh == null) {
                vh = createViewHolder();
                bCreatedViewholder = true;
                vh.title = (TextView)pane.findViewById(R.id.title);
                vh.text = (TextView)pane.findViewById(R.id.text);
                vh.image = (ImageView)pane.findViewById(R.id.image);
                vh.image.setTag(vh);
                vh.root = pane;

                pane.setOnClickListener(onClickListener);
                pane.setTag(vh);
            }

            // Colours and card background are applied on every bind, so recycled panes follow the
            // current theme.
            if (bDarkTheme) {
                vh.title.setTextColor(Color.rgb(242, 242, 242));
                if (vh.text != null) {
                    vh.text.setTextColor(Color.rgb(193, 193, 193));
                    vh.text.setLinkTextColor(Color.rgb(193, 193, 193));
                }
                pane.setBackgroundResource(R.drawable.bg_card_dark);
            } else {
                vh.title.setTextColor(Color.rgb(26, 26, 26));
                if (vh.text != null) {
                    vh.text.setTextColor(Color.rgb(128, 128, 128));
                    vh.text.setLinkTextColor(Color.rgb(128, 128, 128));
                }
                pane.setBackgroundResource(R.drawable.bg_card_light);
            }

            vh.image.setImageBitmap(null);
        }

        return bCreatedViewholder;
    }

    /**
     * Gives the item bound to a pane, or null with a logged error if the pane was never set up.
     */
    protected Object getItemTag(View v) {
        Object o = null;
        ViewHolder vh = (ViewHolder)v.getTag();
        if (vh == null) {
            Diagnostics.e(TAG(), "getItemTag, vh == null");
        } else {
            o = vh.nItem;
        }
        return o;
    }

    protected void onNewsImageReady(View imageview) {
        // Fades the loaded image in over 300 ms.
        if (imageview != null)
            AnimationUtils.fadeIn(imageview, null, 0, 300);
    }

    // Event Handlers

    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // A context that is not an Activity throws ClassCastException, which the catch
                // below logs.
                Activity activity = (Activity) v.getContext();

                if (activity != null) {
                    Object item = getItemTag(v);

                    if (item instanceof BaseItem) {
                        BaseItem nItem = (BaseItem) item;

                        Intent intent = new Intent(activity, ChannelDetails.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("newsitem", nItem);
                        intent.putExtra("newsitem", bundle);

                        // With no filter string the feed cache and channel id go with the intent;
                        // otherwise the search cache and the search channel id do.
                        if(getFilterString() == null) {
                            intent.putExtra("channelid", mChannelId);
                            ChannelItemsCache.setInstance(mCache);
                        }
                        else {
                            intent.putExtra("channelid", "100");
                            ChannelItemsCache.setInstance(mSearch);
                        }
                        activity.startActivity(intent);
                    }
                }
            } catch (Exception e) {
                Diagnostics.e(TAG(), e);
            }
        }
    };

    /**
     * Loads a pane image and binds it, or removes the item's images when the load fails.
     */
    class NewsImageCallback extends ImageCallback {
        public NewsImageCallback(String url, View v, Rect rc) {
            super(url, v, rc);
        }

        @Override
        protected void onError(int errorcode) {
            final View iv = view;
            // The image view's tag is the pane ViewHolder set in clearPane.
            ViewHolder vh = (ViewHolder)iv.getTag();
            if (vh.nItem instanceof BaseItem) {
                ((BaseItem)vh.nItem).removeAllImages();
                // Once the item has no images, the rebind posted here hides the image view and
                // refreshes the list, so the next bind takes the synopsis path.
                ChannelCaster.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        iv.setVisibility(View.GONE);
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        protected void onReady(Bitmap bitmap) {
            try {
                // Uses the same crop rule as the cached-bitmap path in layoutPane.
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                ImageView iv = (ImageView)view;
                if (w >= h) iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                else iv.setScaleType(ImageView.ScaleType.MATRIX);
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
                onNewsImageReady(view);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Out of memory while binding is caught and passed to the app-wide memory
                // recovery, not to the caller.
                GatewayApp.tryMemoryRecovery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
