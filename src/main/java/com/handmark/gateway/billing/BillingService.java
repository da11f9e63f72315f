/*
 * Wraps the store billing service for one context. It sends restore and purchase requests with
 * itself as the callback, writes each purchase state change to the PurchaseDatabase, and passes
 * every request response on to the listener.
 */
package com.handmark.gateway.billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

/**
 * Talks to the store's billing service: restores the purchases the store knows of into the
 * PurchaseDatabase, and asks for new purchases. What the store answers reaches the
 * ResponseListener.
 */
public class BillingService implements MarketBillingService.Listener {

	public interface ResponseListener {
		void onResponse(String request, int responseCode);
	}

	private Context mContext;
	private MarketBillingService mService;
	private ResponseListener mResponseListener;

	/**
	 * Must be called before any other method, because it creates the service that every call uses.
	 */
	public void setContext(Context context) {
		mContext = context;
		mService = new MarketBillingService(context);
	}

	public void setResponseListener(ResponseListener listener) {
		mResponseListener = listener;
	}

	public boolean restoreTransactions() {
		mService.restoreTransactions(this);
		// Always returns true; the outcome arrives later through onRequestResponse.
		return true;
	}

	public boolean requestPurchase(String productId) {
		// Without store support nothing is sent and the method returns false.
		if (!mService.checkBillingSupported())
			return false;
		mService.requestPurchase(productId, this);
		return true;
	}

	public void unbind() {
		mService.unbind();
	}

	@Override
	public void onPurchaseStateChanged(String productId, boolean purchased) {
		// The database is opened for this one write and closed straight after.
		PurchaseDatabase db = new PurchaseDatabase(mContext);
		db.updatePurchaseState(productId, purchased);
		db.close();
	}

	@Override
	public void onRequestResponse(String request, int responseCode) {
		// A successful restore marks billing as initialized, and every response of any kind still
		// reaches the listener.
		if ("RESTORE_TRANSACTIONS".equals(request) && responseCode == MarketBillingService.RESULT_OK)
			BillingUtils.setInitialized(mContext);
		if (mResponseListener != null)
			mResponseListener.onResponse(request, responseCode);
	}
}
