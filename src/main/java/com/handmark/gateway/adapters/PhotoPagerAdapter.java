/*
 * A ViewPager adapter that shows a list of photo URLs one per page, each with an optional HTML
 * caption. instantiateItem inflates a page and returns the URL as the page key; the page view is
 * tagged with that same URL, so isViewFromObject, destroyItem and the caption toggles all find
 * pages by URL. Bitmaps load through ImageLoader via ImageCallback, and GIFs are shown in a
 * WebView. setPrimaryItem records the current position and container, which toggleCaptions and
 * sharePhoto later rely on; until it runs, mContainer is null and mCurIndex is -1. The optional
 * activity and fragment get progress on/off calls around each load.
 */
package com.handmark.gateway.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.BaseActivity;
import com.handmark.gateway.fragments.BaseFragment;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.view.animation.AnimationUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoPagerAdapter extends PagerAdapter {

	protected String TAG() {
		return "PhotoPagerAdapter";
	}

	private BaseActivity mActivity;
	private BaseFragment mFragment;
	private ViewGroup mContainer;
	/**
	 * Either empty, or index-aligned with mItems; only the array constructor fills it.
	 */
	private final ArrayList<String> mCaptions = new ArrayList<String>();
	private final ArrayList<String> mItems = new ArrayList<String>();
	private boolean bCropImage = false;
	private boolean bCaptionsVisible = true;
	/**
	 * Set by setPrimaryItem; -1 means no page has been made primary yet.
	 */
	private int mCurIndex = -1;

	public int getCurrentPosition() {
		return mCurIndex;
	}

	public boolean isCaptionsVisible() {
		return bCaptionsVisible;
	}

	/**
	 * Animates the current page's caption and sets the neighbouring pages' captions directly,
	 * since the pager may keep pages on both sides alive.
	 */
	public void toggleCaptions() {
		if (mContainer == null) {
			return;
		}

		bCaptionsVisible = !bCaptionsVisible;

		String url = mItems.get(mCurIndex);
		View view = mContainer.findViewWithTag(url);

		if (view != null) {
			view = view.findViewById(R.id.caption);
			if (bCaptionsVisible) {
				AnimationUtils.slideInUp(view, null, 0);
			} else {
				AnimationUtils.slideOutDown(view, null, 0);
			}

			int nVisibility = View.VISIBLE;
			if (!bCaptionsVisible) {
				nVisibility = View.GONE;
			}

			// Out-of-range neighbours, such as index -1 on the first page, are ignored by the
			// helper.
			toggleCaptions(nVisibility, mCurIndex - 1);
			toggleCaptions(nVisibility, mCurIndex + 1);
		}
	}

	private void toggleCaptions(int nVisibility, int index) {
		if (index < 0 || index >= mItems.size()) {
			return;
		}

		String url = mItems.get(index);
		View view = mContainer.findViewWithTag(url);
		if (view != null) {
			view.findViewById(R.id.caption).setVisibility(nVisibility);
		}
	}

	public String[] getUrlArray() {
		String[] arr = new String[mItems.size()];
		int i = 0;
		for (String item : mItems) {
			arr[i++] = item;
		}
		return arr;
	}

	/**
	 * Returns null rather than an empty array when no captions were kept.
	 */
	public String[] getCaptionArray() {
		String[] arr = null;
		if (mCaptions.size() > 0) {
			arr = new String[mCaptions.size()];
			int i = 0;
			for (String item : mCaptions) {
				arr[i++] = item;
			}
		}
		return arr;
	}

	private void addUrl(String url) {
		mItems.add(url);
	}

	public PhotoPagerAdapter(String url) {
		if (url != null && url.length() > 0) {
			addUrl(url);
		}
	}

	/**
	 * Null and empty URLs are dropped. Captions are kept only if the raw caption array has the
	 * same length as the raw URL array; each follows its URL, and a null one is kept as "".
	 */
	public PhotoPagerAdapter(String[] urls, String[] captions) {
		if (urls != null) {
			for (String url : urls) {
				if (url != null && url.length() > 0) {
					addUrl(url);
				}
			}

			// Example: urls {"a", "", "b"} with captions {"x", "y", null} keeps URLs a and b and
			// captions "x" and "", so the two lists stay aligned by position.
			if (captions != null && captions.length == urls.length) {
				for (int i = 0; i < captions.length; i++) {
					if (urls[i] != null && urls[i].length() > 0) {
						mCaptions.add(captions[i] != null ? captions[i] : "");
					}
				}
			}
		}
	}

	public void setActivity(BaseActivity activity) {
		mActivity = activity;
	}

	public void setFragment(BaseFragment fragment) {
		mFragment = fragment;
	}

	/**
	 * Detaches every page view and clears the bitmaps of any PhotoView pages. Any exception is
	 * logged so the references below are still released.
	 */
	public void onDestroy() {
		try {
			for (int i = 0; i < this.getCount(); ++i) {
				destroyItem(mContainer, i, null);
			}
		} catch (Exception e) {
			Diagnostics.e(TAG(), e);
		}

		mContainer = null;
		mActivity = null;
		mFragment = null;
	}

	public void setCropImage(boolean bCrop) {
		bCropImage = bCrop;
	}

	public void sharePhoto(Context context) {
		try {
			// Shares the current photo's URL as plain text. The resolveActivity check stops
			// startActivity from being called when no app can handle the intent.
			if (mCurIndex != -1) {
				Intent mIntent = new Intent(Intent.ACTION_SEND);
				mIntent.setType("text/plain");
				mIntent.putExtra(Intent.EXTRA_TEXT, mItems.get(mCurIndex));

				if (mIntent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(Intent.createChooser(mIntent, "Share"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object item) {
		// The key returned by instantiateItem is the URL, so a page matches when its tag equals
		// that URL.
		Object tag = view.getTag();
		return (tag != null) ? tag.equals(item) : false;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object objEntry) {
		if (container == null) {
			return;
		}

		String url = mItems.get(position);
		Diagnostics.w(TAG(), "destroyItem, position= " + position);
		View view = container.findViewWithTag(url);
		if (view != null) {
			PhotoView iv = (PhotoView) view.findViewById(R.id.image);
			if (iv != null) {
				// Drops the bitmap reference before the view is removed.
				iv.setImageBitmap(null);
			}
		}

		if (view != null) {
			container.removeView(view);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this often; the early return skips the repeated lookups and animations
		// when the page has not changed.
		if (position == mCurIndex) {
			return;
		}

		mContainer = container;

		mCurIndex = position;
		Activity activity = (Activity) container.getContext();
		View prev_item = activity.findViewById(R.id.prev_item);
		View next_item = activity.findViewById(R.id.next_item);

		// Fades the prev/next arrows: out at the ends, back in elsewhere if they are gone.
		// Example: with 3 items at position 2, next fades out and prev fades in.
		if (position == 0) {
			if (prev_item != null && prev_item.getVisibility() == View.VISIBLE) {
				AnimationUtils.fadeOut(prev_item, null, 0, 500);
			}
		}

		if (position == mItems.size() - 1) {
			if (next_item != null && next_item.getVisibility() == View.VISIBLE) {
				AnimationUtils.fadeOut(next_item, null, 0, 500);
			}
		}

		if (position > 0) {
			if (prev_item != null && prev_item.getVisibility() == View.GONE) {
				AnimationUtils.fadeIn(prev_item, null, 0, 500);
			}
		}

		if (position < mItems.size() - 1) {
			if (next_item != null && next_item.getVisibility() == View.GONE) {
				AnimationUtils.fadeIn(next_item, null, 0, 500);
			}
		}

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Returns null for a null container or an out-of-range position.
		if (container == null || position >= mItems.size()) {
			return null;
		}

		String url = mItems.get(position);
		if (mActivity != null) {
			// Turns progress on; ImageCallback.onReady or onError turns it off, and the GIF branch
			// turns it off at once.
			mActivity.showUpdateProgress(true);
		}

		if (mFragment != null) {
			mFragment.showUpdateProgress(true);
		}

		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View layout = inflater.inflate(R.layout.photo_viewer_item, null);
		ImageView iv = (ImageView) layout.findViewById(R.id.image);

		WebView webView = (WebView) layout.findViewById(R.id.webview);

		if (url.toLowerCase().endsWith("gif")) {
			iv.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);

			// Percent and hash signs are escaped because loadData reads the data as URL-encoded.
			String data = "<body><center><img width=100%25\" src=\"" + url.replace("%", "%25").replace("#", "%23") + "\" /></center></body></html>";
			webView.loadData(data, "text/html", null);

			if (mActivity != null) {
				mActivity.showUpdateProgress(false);
			}

			if (mFragment != null) {
				mFragment.showUpdateProgress(false);
			}
		} else {
			iv.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);

			ImageLoader.displayImage(new ImageCallback(url, iv), iv);
		}

		// In crop mode captions are never set, and on extra-large layouts the scale type is left
		// as it is.
		if (bCropImage) {
			if (!Configuration.isXLargeLayout()) {
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} else {
			try {
				if (mCaptions.size() > 0) {
					TextView tv = (TextView) layout.findViewById(R.id.caption);
					tv.setText(Html.fromHtml(mCaptions.get(position)));
					tv.setVisibility(bCaptionsVisible ? View.VISIBLE : View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		container.addView(layout);
		// The tag must be the same string that is returned, or isViewFromObject and every
		// findViewWithTag lookup would miss this page.
		layout.setTag(url);
		return url;
	}

	/**
	 * Loads one page's bitmap, bounded by the screen size, into the page's image view.
	 */
	class ImageCallback extends ImageLoader.AbsLoadImageCallback {

		String url;

		public ImageCallback(String url, View v) {
			super(null, (Activity) v.getContext(), v);
			this.url = url;
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public Rect getScaledRect() {
			return new Rect(0, 0, Configuration.getScreenWidth(), Configuration.getScreenHeight());
		}

		@Override
		public void stub() {
		}

		@Override
		protected void onExisting(Bitmap bitmap) {
			// Cached and freshly loaded bitmaps take the same path.
			onReady(bitmap);
		}

		@Override
		protected void onReady(Bitmap bitmap) {
			try {
				// Assumes the image view in photo_viewer_item is a PhotoView.
				PhotoView iv = (PhotoView) view;
				if (iv != null) {
					iv.setImageBitmap(bitmap);
				}

				if (mActivity != null) {
					mActivity.showUpdateProgress(false);
				}

				if (mFragment != null) {
					mFragment.showUpdateProgress(false);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Utils.tryMemoryRecovery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onError(int errorcode) {
			if (mActivity != null) {
				mActivity.showUpdateProgress(false);
			}

			if (mFragment != null) {
				mFragment.showUpdateProgress(false);
			}
		}
	}
}
