/*
 * Shows the pro upgrade offer and wires the buy button to a BillingService purchase request, with
 * this activity as the response listener. Store answers come back through onResponse. A recorded
 * purchase or a user cancel closes the screen, and any error replaces the text and disables the
 * buy button. The billing service is unbound when the activity is destroyed.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.handmark.mmlib.R;
import com.handmark.gateway.billing.BillingService;
import com.handmark.gateway.billing.BillingUtils;
import com.handmark.mpp.data.Configuration;

/**
 * Offers the pro upgrade (go_pro_catalog_id) and asks the store for it; shows what the store
 * answers and closes on cancel or once the purchase is recorded.
 */
public class DialogGopro extends Activity implements BillingService.ResponseListener {
	private BillingService mBillingService;
	private TextView mTitle;
	private TextView mMessage;
	private Button mBuy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_gopro);
		mTitle = (TextView) findViewById(R.id.title);
		mMessage = (TextView) findViewById(R.id.message);
		mBuy = (Button) findViewById(R.id.ok);
		mTitle.setText(R.string.billing_pro);
		mMessage.setText(R.string.choose_one);
		// The context must be set before the listener or any request, because setContext creates
		// the underlying store service.
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		mBillingService.setResponseListener(this);
		mBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// requestPurchase runs only when store billing is supported; either failure shows
				// the not-supported text.
				if (!BillingUtils.isGoogleBillingSupported() || !mBillingService.requestPurchase(Configuration.getProperty("go_pro_catalog_id"))) {
					showMessage(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
				} else if (mBuy.isEnabled()) {
					mMessage.setText(R.string.processing);
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Every error also disables the buy button, so after a failure the user can only cancel.
	 */
	private void showMessage(int title, int message) {
		mTitle.setText(title);
		mMessage.setText(message);
		mBuy.setEnabled(false);
	}

	@Override
	public void onResponse(String request, int responseCode) {
		// An OK response closes the screen only once the purchase is recorded; otherwise the
		// screen stays open for a later response.
		if (responseCode == MarketBillingService.RESULT_OK) {
			if (BillingUtils.isPurchased(this))
				finish();
		} else if (responseCode == MarketBillingService.RESULT_USER_CANCELED) {
			finish();
		} else if (responseCode == MarketBillingService.RESULT_BILLING_UNAVAILABLE) {
			showMessage(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
		} else {
			// Any other code is shown as a connection failure.
			showMessage(R.string.cannot_connect_title, R.string.cannot_connect_message);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the store service binding before the activity goes.
		mBillingService.unbind();
		super.onDestroy();
	}
}
