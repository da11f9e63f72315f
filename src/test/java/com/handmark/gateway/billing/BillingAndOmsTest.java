/*
 * Tests in-app billing restore, the go-pro purchase dialog and the OMS message controller. The
 * restore test first checks an unpaid user, then records a purchase in the market billing stub and
 * restores again. The OMS test starts the stub server, waits for a fetch by watching the
 * last-check pref, and checks that the fetched override message shows once. It also checks that a
 * resume within the refresh delay does not fetch again.
 */
package com.handmark.gateway.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.cysario.oms.OmsController;
import com.cysario.oms.Prefs;
import com.handmark.gateway.DialogGopro;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BillingAndOmsTest {
    @org.junit.Before
    public void freshProcess() throws Exception {
        androidhost.AppHost.freshProcess();
    }

    private static Context context() {
        // Every billing read and write in these tests goes through this application context.
        return Configuration.getApplicationContext();
    }

    @Test
    public void restoreThenARecordedPurchase() {
        // The SKU is taken from the properties, so the recorded purchase matches the product
        // billing checks.
        String sku = Configuration.getProperty("go_pro_catalog_id");
        BillingService service = new BillingService();
        service.setContext(context());
        service.restoreTransactions();
        // A restore with no purchases still marks billing as initialized.
        assertTrue(BillingUtils.getInitialized(context()));
        assertFalse("an unpaid user stays unpaid", BillingUtils.isPurchased(context()));

        // After the purchase is recorded, the second restoreTransactions must report the user as
        // purchased.
        MarketBillingService.recordPurchaseForTest(sku);
        service.restoreTransactions();
        assertTrue(BillingUtils.isPurchased(context()));
    }

    @Test
    public void goProShowsTheStoresRefusalAndStaysUnpaid() {
        DialogGopro dialog = Robolectric.buildActivity(DialogGopro.class).setup().get();
        ((Button) dialog.findViewById(R.id.ok)).performClick();
        assertEquals(dialog.getString(R.string.cannot_connect_title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertFalse(BillingUtils.isPurchased(dialog));
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, until pref_oms_update_last_check
     * is non-zero, which marks a completed fetch. A final idle runs any main-thread work still
     * queued when the loop stops.
     */
    private static void waitForFetch(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && Prefs.getPref(activity, "pref_oms_update_last_check", 0L) == 0L; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void overrideMessageShowsOnceAndFetchesWaitForTheDelay() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OmsController oms = new OmsController(activity);
        oms.setAppName("omstest");
        oms.setPro(false);
        oms.setServerEnvironment(2);
        // With nothing fetched yet, the first resume shows no message; waitForFetch then waits for
        // the fetch to complete.
        assertFalse("nothing fetched yet", oms.resume());
        waitForFetch(activity);
        long firstCheck = Prefs.getPref(activity, "pref_oms_update_last_check", 0L);
        assertTrue(firstCheck > 0);

        // The second resume shows the fetched message as a dialog, whose web view, button text and
        // button wrapper are checked below.
        assertTrue(oms.resume());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("http://cdn.example/oms/gopro.html", shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Go Pro now", ((Button) shown.findViewById(R.id.action_button)).getText().toString());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.action_button_wrapper).getVisibility());

        assertFalse("a viewed message is not shown again", oms.resume());
        // An unchanged last-check timestamp proves that a resume within the refresh delay starts
        // no new fetch.
        assertEquals("no new fetch within the refresh delay", firstCheck, Prefs.getPref(activity, "pref_oms_update_last_check", 0L));
    }
}
