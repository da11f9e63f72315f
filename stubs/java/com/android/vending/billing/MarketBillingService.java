// Stand-in for the app store's in-app billing service, which cannot be had here. It answers as a
// store would for a user who has paid nothing: a restore reports no purchases, and a purchase
// request is refused (service unavailable). Only a test's own call to recordPurchaseForTest makes
// it report that purchase, to a restore or to a request for that product.
package com.android.vending.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public interface Listener {
        void onPurchaseStateChanged(String productId, boolean purchased);

        void onRequestResponse(String request, int responseCode);
    }

    private static final List<String> sRecordedPurchases = new ArrayList<String>();

    /** For tests only: the store will report this product as bought by this user. */
    public static synchronized void recordPurchaseForTest(String productId) {
        sRecordedPurchases.add(productId);
    }

    public MarketBillingService(Context context) {
    }

    public boolean checkBillingSupported() {
        return true;
    }

    public void restoreTransactions(Listener listener) {
        List<String> purchases;
        synchronized (MarketBillingService.class) {
            purchases = new ArrayList<String>(sRecordedPurchases);
        }
        for (String productId : purchases)
            listener.onPurchaseStateChanged(productId, true);
        listener.onRequestResponse("RESTORE_TRANSACTIONS", RESULT_OK);
    }

    public void requestPurchase(String productId, Listener listener) {
        boolean paid;
        synchronized (MarketBillingService.class) {
            paid = sRecordedPurchases.contains(productId);
        }
        if (paid)
            listener.onPurchaseStateChanged(productId, true);
        listener.onRequestResponse("REQUEST_PURCHASE", paid ? RESULT_OK : RESULT_SERVICE_UNAVAILABLE);
    }

    public void unbind() {
    }
}
