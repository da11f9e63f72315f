/*
 * Lays out a browse list on tablets as rows of up to three card panes, built on
 * BrowseFolderAdapter. After the superclass fills mItems, updateAvailableItems replaces the flat
 * entries with LayoutContainer rows. getView binds each row's items into the pane1 to pane3 views,
 * which keep a ViewHolder tag. Clicking a pane opens its channel or bookmark, and a bookmark
 * pane's star toggles that channel as a favourite. The row width comes from setColumns, or else
 * from the orientation.
 */
package com.handmark.gateway.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.server.FavoritesRequest;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.utils.Preferences;

import java.util.ArrayList;

public class TabletBrowseFolderAdapter extends BrowseFolderAdapter {

	@Override
	public String TAG() {
		return "TabletBrowseFolderAdapter";
	}

	/**
	 * Panes per row; -1 means use the orientation default.
	 */
	private int mColumns = -1;

	public TabletBrowseFolderAdapter(int cachetype, String folderid) {
		super(cachetype, folderid);
	}

	/**
	 * Rows are not selectable as list items; clicks are handled by each pane's own listener.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Rebuilds the rows for the new width. The filter path re-applies the current filter string
	 * instead of rebuilding directly.
	 */
	public void setColumns(int columns) {
		mColumns = columns;
		if (this.isFilterEnabled()) {
			setFilter(getFilterString());
		} else {
			updateAvailableItems();
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Packs items into rows. A new row starts once the current one reaches mColumns, or 2 in
	 * portrait and 3 in landscape when mColumns is not set. Example: 5 items in portrait give rows
	 * of 2, 2 and 1.
	 */
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> sourceItems) {
		ArrayList<Object> tempItems = new ArrayList<Object>();
		LayoutContainer curLayout = null;

		mIsPortrait = Configuration.isPortrait();

		for (Object item : sourceItems) {
			if (curLayout == null) {
				curLayout = new LayoutContainer();
				curLayout.layoutId = R.layout.browse_layout;
				tempItems.add(curLayout);
			}

			curLayout.mItems.add(item);

			if (mColumns > 0) {
				if (curLayout.mItems.size() >= mColumns) {
					curLayout = null;
				}
			} else {
				if (mIsPortrait) {
					if (curLayout.mItems.size() >= 2) {
						curLayout = null;
					}
				} else {
					if (curLayout.mItems.size() >= 3) {
						curLayout = null;
					}
				}
			}
		}

		return tempItems;
	}

	@Override
	public void updateAvailableItems() {
		super.updateAvailableItems();

		ArrayList<Object> tempItems = buildItemsArray(mItems);
		// Clearing before addAll is required because the rows are built from mItems itself.
		mItems.clear();
		if (tempItems != null) {
			mItems.addAll(tempItems);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object mItem = getItem(position);
		Context context = parent.getContext();
		View view = null;

		if (mItem instanceof LayoutContainer) {
			LayoutContainer layoutContainer = (LayoutContainer) mItem;
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				convertView = vi.inflate(layoutContainer.layoutId, null);
			}

			view = convertView;

			int count = layoutContainer.mItems.size();

			// reset all panes..
			for (int i = 0; i < 3; i++) {
				View pane = null;
				if (i == 0) {
					pane = convertView.findViewById(R.id.pane1);
				} else if (i == 1) {
					pane = convertView.findViewById(R.id.pane2);
				} else if (i == 2) {
					pane = convertView.findViewById(R.id.pane3);
				}

				if (pane != null) {
					if (i < count) {
						Object item = layoutContainer.mItems.get(i);
						pane.setVisibility(View.VISIBLE);
						// clearPane runs first because it creates the ViewHolder that the next
						// lines need.
						clearPane(pane, i);
						ViewHolder vh = (ViewHolder) pane.getTag();
						vh.nItem = item;
						layoutPane(pane);
					} else {
						// Unused panes inside the row width stay INVISIBLE to keep the card
						// widths, and panes beyond it are GONE. Example: with mColumns 2 and one
						// item, pane2 is INVISIBLE and pane3 is GONE.
						if (mColumns > 0) {
							if (i >= mColumns) {
								pane.setVisibility(View.GONE);
							} else {
								pane.setVisibility(View.INVISIBLE);
							}
						} else {
							if (mIsPortrait && i == 2) {
								pane.setVisibility(View.GONE);
							} else {
								pane.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
		} else {
			view = super.getView(position, convertView, parent);
		}
		return view;
	}

	class LayoutContainer {
		int layoutId;
		ArrayList<Object> mItems = new ArrayList<Object>();
	}

	View.OnClickListener mOnClickPane = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewHolder vh = (ViewHolder) v.getTag();

			if (vh != null) {
				String channelid = null;
				String bookmarkid = null;

				// A bookmark's channel id takes priority over its own id.
				if (vh.nItem instanceof Bookmark) {
					bookmarkid = ((Bookmark) vh.nItem).getId();
					channelid = ((Bookmark) vh.nItem).getChannelId();
				} else if (vh.nItem instanceof Channel) {
					channelid = ((Channel) vh.nItem).getId();
				}

				// Opens the channel only if the cache resolves it, and opens the bookmark only
				// when there is no channel id. The context must be an AccountSetup.
				if (channelid != null && channelid.length() > 0) {
					Channel channel = GroupDataCache.resolveChannel(channelid);
					if (channel != null) {
						((AccountSetup) v.getContext()).showChannel(channelid, false);
					}
				} else if (bookmarkid != null) {
					((AccountSetup) v.getContext()).showBrowse(bookmarkid);
				}
			}
		}
	};

	protected void layoutPane(View pane) {
		ViewHolder vh = (ViewHolder) pane.getTag();
		if (vh == null) {
			Diagnostics.e(TAG(), "layoutPane, vh == null");
		}

		String title = null;
		String iconUrl = null;
		String channelid = null;
		// Text size in dip: 28 by default, 19 on large devices.
		int textsize = 28;

		if (mIsLargeDevice) {
			textsize = 19;
		}

		if (vh.nItem instanceof Bookmark) {
			Bookmark bItem = (Bookmark) vh.nItem;
			title = bItem.getTitle();

			// The icon URL template has CHANNELID and DENSITY placeholders; DENSITY is filled in
			// further down.
			iconUrl = "http://cdn.example/icons/DENSITY/CHANNELID.png".replace("CHANNELID", bItem.getChannelId());
			channelid = bItem.getChannelId();

			final ImageView favIcon = (ImageView) pane.findViewById(R.id.favorite);
			if (Channel.isFavorite(bItem.getChannelId())) {
				favIcon.setImageResource(R.drawable.favon);
			} else {
				favIcon.setImageResource(R.drawable.favoff);
			}

			final String favoriteId = bItem.getChannelId();
			favIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The local favourites preference is updated first, then the server request
					// runs on a new thread to keep network work off the UI thread.
					boolean bIsRemoveRequest = Channel.isFavorite(favoriteId);
					if (bIsRemoveRequest) {
						Preferences.removeFavoriteChannel(v.getContext(), favoriteId);
					} else {
						Preferences.addFavoriteChannel(v.getContext(), favoriteId);
					}

					new Thread(new FavoritesRequest(null, favoriteId, bIsRemoveRequest)).start();
				}
			});
		} else if (vh.nItem instanceof Channel) {
			Channel c = (Channel) vh.nItem;
			title = c.getTitle();
			iconUrl = "http://cdn.example/icons/DENSITY/CHANNELID.png".replace("CHANNELID", c.getId());
			channelid = c.getId();
		}

		TextView tv = (TextView) pane.findViewById(R.id.text);

		if (bDarkTheme) {
			tv.setTextColor(Color.rgb(242, 242, 242));
		} else {
			tv.setTextColor(Color.rgb(24, 24, 24));
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize);
		tv.setText(title);

		ImageView ivIcon = (ImageView) pane.findViewById(R.id.icon);

		// An empty channel id gets the fixed all-magazines icon instead of a download.
		if (channelid.length() == 0) {
			ImageLoader.removeView(ivIcon);
			ivIcon.setImageResource(R.drawable.ic_allmags);
		} else {
			// Picks the icon size for the screen density: 96X96 for xhigh, 144X144 for xxhigh,
			// 72X72 otherwise.
			if (Configuration.isXHighDensity()) {
				iconUrl = iconUrl.replace("DENSITY", "96X96");
			} else if (Configuration.isXXHighDensity()) {
				iconUrl = iconUrl.replace("DENSITY", "144X144");
			} else {
				iconUrl = iconUrl.replace("DENSITY", "72X72");
			}

			Bitmap bitmap = EnclosureImageCache.getInstance().getBitmap(iconUrl);

			// On a cache hit the bitmap is set directly; otherwise a load starts and a placeholder
			// shows until it arrives.
			if (bitmap != null) {
				ImageLoader.removeView(ivIcon);
				ivIcon.setImageBitmap(bitmap);
			} else {
				ImageLoader.displayImage(iconUrl, (Activity) pane.getContext(), ivIcon);
				ivIcon.setImageResource(R.drawable.ic_ph_mag);
			}
		}

		pane.setVisibility(View.VISIBLE);
	}

	protected ViewHolder createViewHolder() {
		return new ViewHolder();
	}

	/**
	 * Returns true only when this call created the pane's ViewHolder and click listener. It also
	 * reapplies the theme colours and clears the old icon so a recycled pane does not show stale
	 * content.
	 */
	protected boolean clearPane(View pane, int paneIndex) {
		boolean bCreatedViewholder = false;

		if (pane == null) {
			return bCreatedViewholder;
		}

		ViewHolder vh = (ViewHolder) pane.getTag();

		if (vh == null) {
			vh = createViewHolder();
			bCreatedViewholder = true;
			vh.index = paneIndex;
			vh.icon = (ImageView) pane.findViewById(R.id.icon);
			vh.text = (TextView) pane.findViewById(R.id.text);
			pane.setOnClickListener(mOnClickPane);
			pane.setTag(vh);
		}

		if (bDarkTheme) {
			if (vh.text != null) {
				vh.text.setTextColor(Color.rgb(242, 242, 242));
			}
			pane.setBackgroundResource(R.drawable.bg_card_dark);
		} else {
			if (vh.text != null) {
				vh.text.setTextColor(Color.rgb(24, 24, 24));
			}
			pane.setBackgroundResource(R.drawable.bg_card_light);
		}

		vh.icon.setImageBitmap(null);

		return bCreatedViewholder;
	}

	class ViewHolder {
		int index;
		TextView text;
		ImageView icon;
		Object nItem;
	}

}
