/*
 * Detail screen for a channel's news items, built on BaseViewContollerContainer with a
 * NewsDetailController driving the shared news_items_detail layout. Creation locks narrow screens
 * to portrait and looks up a per-channel ad placement from the intent's channelid. Destruction
 * tears down the controller and, for users without a purchase, notifies the interstitial ad
 * helper.
 */
package com.handmark.gateway;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.handmark.gateway.billing.BillingUtils;
import com.handmark.gateway.data.ChannelExtrasCache;
import com.handmark.gateway.viewcontroller.NewsDetailController;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.Configuration;
import com.cysario.adlib.AdInterstitial;

@SuppressLint("SetJavaScriptEnabled")
public class ChannelDetails extends BaseViewContollerContainer {
	private String mAdPlacementid = null;
	
	@Override 
	protected String TAG() { 
		return "ChannelDetails"; 
	} 

	@Override
	public void onCreateBefore(Bundle savedInstanceState) {        
        setContentView(R.layout.news_items_detail);	// shared by mViewController 
        super.onCreateBefore(savedInstanceState);

        // lock smaller screens to portrait
        if (Configuration.getSwDp() < 500) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // create NewsDetailController as mViewController
        mViewController = new NewsDetailController(this);
        // Needs the content set above, since findViewById returns null before it exists.
        mViewController.setRootView(findViewById(R.id.detail_container));
        mViewController.onCreateBefore(savedInstanceState);
		String channelid = getIntent().getStringExtra("channelid");
		if (channelid != null) {
			String adPlacementid = ChannelExtrasCache.getInstance().getChannelAdPlacement(channelid);
			if (adPlacementid != null) {
				mAdPlacementid = adPlacementid;
			}
		}
	}
	
	@Override
	protected String onSetAdPlacementId() {
		// A missing channelid or a missing placement falls back to "details".
		return (mAdPlacementid != null) ? mAdPlacementid : "details";
	}	
	
    @Override
    public void onDestroy() {
		if(mViewController != null) {
			mViewController.onDestroy();
			// The parent's onDestroy then has no controller left to destroy again.
			mViewController = null;
		}
		// Purchased users skip the interstitial notification.
		if (!BillingUtils.isPurchased(this)) {
            AdInterstitial.onScreenChange(this, null);
        }
        super.onDestroy();
    }
}
