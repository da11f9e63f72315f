/*
 * Pages through a story's photos with a ViewPager fed by a PhotoPagerAdapter built from the
 * intent's URL and caption arrays. Prev and next move one page, the caption toggle and share
 * button go to the adapter, and the adapter is told when the activity is destroyed.
 */
package com.handmark.gateway;

import android.os.Bundle;
import android.support.v4.view.TvViewPager;
import android.view.View;

import com.handmark.mmlib.R;
import com.handmark.gateway.adapters.PhotoPagerAdapter;

/**
 * Full-screen photos of a story, paged, with captions that can be hidden and a share button.
 */
public class PhotoDetails extends BaseActivity {
	private PhotoPagerAdapter mAdapter;

	public PhotoDetails() {
		super();
		// The layout id is set in the constructor, so it is in place before any lifecycle callback
		// runs.
		setActivityLayoutId(R.layout.photo_details_activity);
	}

	@Override
	protected String TAG() {
		return "PhotoDetails";
	}

	@Override
	protected void onCreateAfter(Bundle savedInstanceState) {
		String[] urls = getIntent().getStringArrayExtra("image-url-array");
		String[] captions = getIntent().getStringArrayExtra("image-caption-array");
		final TvViewPager pager = (TvViewPager) findViewById(R.id.view_pager);
		mAdapter = new PhotoPagerAdapter(urls, captions);
		mAdapter.setActivity(this);
		pager.setAdapter(mAdapter);
		// image-position, default 0, picks the page shown first.
		pager.setCurrentItem(getIntent().getIntExtra("image-position", 0));
		findViewById(R.id.prev_item).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ViewPager clamps the index, so prev on the first page and next on the last page
				// do nothing.
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		findViewById(R.id.next_item).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
		findViewById(R.id.toggle_caption).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAdapter.toggleCaptions();
			}
		});
		findViewById(R.id.ab_share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAdapter.sharePhoto(PhotoDetails.this);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// mAdapter is set only in onCreateAfter, so it may still be null here.
		if (mAdapter != null)
			mAdapter.onDestroy();
		super.onDestroy();
	}
}
