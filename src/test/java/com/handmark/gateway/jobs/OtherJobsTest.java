/*
 * Checks app features outside the channel screens: the overflow menu, the in-app browser, the
 * advertising opt-in, launch dialogs, Go Pro offers, billing, the install referrer and upgrade
 * offers. Every test starts from freshInstall(), and most then launch through LaunchTest.launch();
 * some seed preferences, the stub server or a fake billing purchase first so a later launch takes
 * a given path. Dialogs are found through ShadowDialog, started intents through the activity and
 * application shadows, and results are read back from preferences and the app's own helper
 * classes.
 */
package com.handmark.gateway.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidhost.AppHost;
import androidhost.LaunchTest;

import com.android.vending.billing.MarketBillingService;
import com.cysario.oms.Prefs;
import com.handmark.gateway.DialogGopro;
import com.handmark.gateway.FragmentActivity;
import com.handmark.gateway.ReferrerReceiver;
import com.handmark.gateway.Start;
import com.handmark.gateway.WebViewActivity;
import com.handmark.gateway.billing.BillingUtils;
import com.handmark.gateway.billing.PurchaseDatabase;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UpgradeManager;
import com.handmark.utils.AdvertisingOptin;
import com.handmark.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    /**
     * Set by each test that launches the app; the referrer test never sets it, and back() needs it
     * set.
     */
    AppHost host;

    @Before
    public void freshInstall() throws Exception {
        new LaunchTest().freshInstall();
    }

    private static Context context() {
        // Preferences are read through the application context kept by Configuration, so reads do
        // not depend on which screen is on top.
        return Configuration.getApplicationContext();
    }

    /**
     * Registers one fake app for the given action; a null type leaves the intent typeless, as a
     * plain view of a link is.
     */
    private static void installShareTarget(String action, String type) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.example";
        app.activityInfo.name = "other.example.Main";
        Intent intent = new Intent(action);
        if (type != null)
            intent.setType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    private void back() throws Exception {
        // Finishing the top screen and settling is how these tests go back one screen.
        host.top().finish();
        host.settle();
    }

    @Test
    public void overflowItemsOfTheDrawer() throws Exception {
        installShareTarget(Intent.ACTION_SEND, "text/plain");
        host = LaunchTest.launch();
        host.pressMenu();
        // The label holds a single ellipsis character and must match exactly for the tap to land.
        assertTrue(host.tapInPopup("Share…"));
        // The next started intent is the share chooser; the text being shared sits in the intent
        // inside it.
        Intent shared = shadowOf(host.top()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(host.top().getString(R.string.text_body_share_minutemag), shared.getStringExtra(Intent.EXTRA_TEXT));
        host.pressMenu();
        assertTrue(host.tapInPopup("Help"));
        host.settle();
        assertEquals("http://support.vendor.example/forums/20851154", host.top().getIntent().getStringExtra("url"));
        // Share only records a chooser intent, so it needs no back(); each later item opens a
        // screen that back() closes before the menu is pressed again.
        back();
        host.pressMenu();
        assertTrue(host.tapInPopup("Privacy Policy"));
        host.settle();
        assertEquals("http://vendor.example/apps/news/privacy", host.top().getIntent().getStringExtra("url"));
        back();
        host.pressMenu();
        assertTrue(host.tapInPopup("About"));
        host.settle();
        assertEquals("about", host.top().getIntent().getStringExtra("fragment-type"));
        back();
        host.pressMenu();
        assertTrue(host.tapInPopup("Mobile Advertising"));
        host.settle();
        assertEquals("optin", host.top().getIntent().getStringExtra("fragment-type"));
    }

    @Test
    public void theBrowserFollowsItsHistoryAndReadability() throws Exception {
        installShareTarget(Intent.ACTION_SEND, "text/plain");
        StubServer.start();
        host = new AppHost();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "cdn.example/oms/welcome.html"));
        host.settle();
        WebView web = (WebView) host.top().findViewById(R.id.webview_instance);
        assertEquals("http://cdn.example/oms/welcome.html", shadowOf(web).getLastLoadedUrl());

        ImageView back = (ImageView) host.top().findViewById(R.id.ab_back);
        // A page start must show the stop button and a page finish hide it; can-go-back is set
        // before the finish, so the back button comes out enabled with the backward icon.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://cdn.example/oms/gopro.html", null);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.ab_stop).getVisibility());
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://cdn.example/oms/gopro.html");
        assertEquals(View.GONE, host.top().findViewById(R.id.ab_stop).getVisibility());
        assertTrue(back.isEnabled());
        assertEquals(R.drawable.ic_ab_backward, shadowOf(back.getDrawable()).getCreatedFromResId());
        // Nothing made the web view able to go forward, so the forward button stays disabled.
        assertFalse(host.top().findViewById(R.id.ab_forward).isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Sharing must use the page most recently started and finished, not the address the screen
        // was opened with.
        host.top().findViewById(R.id.ab_share).performClick();
        Intent shared = shadowOf(host.top()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://cdn.example/oms/gopro.html"));

        // Each click flips the stored readability choice and swaps which view shows: first the
        // readability view, then the plain web view again.
        host.top().findViewById(R.id.ab_readability).performClick();
        host.settle();
        assertTrue(Preferences.getReadabilityDefault(host.top()));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.webview_readability).getVisibility());
        host.top().findViewById(R.id.ab_readability).performClick();
        host.settle();
        assertFalse(Preferences.getReadabilityDefault(host.top()));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void advertisingOptInAndOut() throws Exception {
        host = LaunchTest.launch();
        // On launch the carrier's opt-in dialog shows; declining it brings up a second dialog
        // whose decline is clicked too, and after both the opt-in is off.
        Dialog optin = ShadowDialog.getLatestDialog();
        assertNotNull("the carrier asks on launch", optin.findViewById(R.id.privacylink));
        optin.findViewById(R.id.decline).performClick();
        Dialog optout = ShadowDialog.getLatestDialog();
        optout.findViewById(R.id.decline).performClick();
        host.settle();
        assertFalse(AdvertisingOptin.isOptinEnabled());

        host.pressMenu();
        assertTrue(host.tapInPopup("Mobile Advertising"));
        host.settle();
        // The settings checkbox starts unchecked to match, and clicking it must turn the opt-in
        // back on.
        CheckBox box = (CheckBox) host.top().findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        host.settle();
        assertTrue(AdvertisingOptin.isOptinEnabled());
    }

    @Test
    public void whatsNewAfterAnUpgradeAndRateItOnTheEighthLaunch() throws Exception {
        host = LaunchTest.launch();
        // No "What's New" on a fresh install; setting the "FirstLaunch281" flag makes the next
        // launch show it.
        assertNull("not on a fresh install", findDialogTitled("What's New"));
        Preferences.getDefaultSharedPreferences(context()).edit().putBoolean("FirstLaunch281", true).commit();
        host = LaunchTest.launch();
        assertNotNull(findDialogTitled("What's New"));

        // A stored count of 7 makes this launch the eighth, which brings up the rating dialog;
        // "maybe later" must reset the count to 0, and the default of -1 tells a reset apart from
        // a removed key.
        Preferences.getDefaultSharedPreferences(context()).edit().putInt("key_started_count", 7).commit();
        host = LaunchTest.launch();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.loveit));
        rate.findViewById(R.id.maybelater).performClick();
        assertEquals(0, Preferences.getDefaultSharedPreferences(context()).getInt("key_started_count", -1));
    }

    private static Dialog findDialogTitled(String title) {
        // Scans every dialog shown so far and returns the first that has a title view with this
        // exact text and is still showing, or null when none does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tv = (TextView) dialog.findViewById(R.id.title);
            if (tv != null && title.contentEquals(tv.getText()) && dialog.isShowing())
                return dialog;
        }
        return null;
    }

    @Test
    public void anOmsMessageOffersGoProWhichStaysUnpaid() throws Exception {
        host = LaunchTest.launch();
        // The first launch must have fetched the message events and stored a last-check time above
        // 0.
        assertTrue("events fetched", Prefs.getPref(context(), "pref_oms_update_last_check", 0L) > 0);
        // The initial launch is moved back eight days, 8 × 24 × 3600 × 1000 = 691,200,000 ms, so
        // the next launch shows the message offering Go Pro.
        Prefs.setPref(context(), "pref_oms_initial_launch", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        host = LaunchTest.launch();
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Go Pro", ((TextView) message.findViewById(R.id.action_button)).getText().toString());
        message.findViewById(R.id.action_button).performClick();
        host.settle();
        assertTrue(host.top() instanceof DialogGopro);
        // With no billing connection, OK leads to the cannot-connect title, and nothing is
        // recorded as purchased.
        host.top().findViewById(R.id.ok).performClick();
        assertEquals(host.top().getString(R.string.cannot_connect_title), ((TextView) host.top().findViewById(R.id.title)).getText().toString());
        assertFalse(BillingUtils.isPurchased(context()));
        back();
        // The dialog count before relaunch lets the check pass either when no new dialog appears
        // or when the newest one has no action button.
        int shown = ShadowDialog.getShownDialogs().size();
        host = LaunchTest.launch();
        assertTrue("a viewed event is not shown again", ShadowDialog.getShownDialogs().size() == shown || ShadowDialog.getLatestDialog().findViewById(R.id.action_button) == null);
    }

    @Test
    public void purchasesRestoreOnceAndAPaidUserSeesNoAds() throws Exception {
        host = LaunchTest.launch();
        assertTrue("the restore ran", BillingUtils.getInitialized(context()));
        // The restore of purchases must have run on launch, and an unpaid user gets an ad slot
        // taller than 0.
        assertTrue("the ad slot opens", host.top().findViewById(R.id.adcontainer).getLayoutParams().height > 0);

        String sku = Configuration.getProperty("go_pro_catalog_id");
        // The fake billing service records a purchase of the Go Pro item, so OK in DialogGopro
        // completes it; after a relaunch the ad slot must stay at height 0.
        MarketBillingService.recordPurchaseForTest(sku);
        host.launch(new Intent(host.top(), DialogGopro.class));
        host.settle();
        host.top().findViewById(R.id.ok).performClick();
        host.settle();
        assertTrue(BillingUtils.isPurchased(context()));
        host = LaunchTest.launch();
        assertEquals("the ad slot stays shut", 0, host.top().findViewById(R.id.adcontainer).getLayoutParams().height);
    }

    @Test
    public void theInstallReferrerIsKeptAndReported() throws Exception {
        StubServer server = StubServer.start();
        // A fixed device ID is stored so the install report has one to send.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The count of install reports before the broadcast tells a new report apart from older
        // ones.
        int before = server.installAds.size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=mail&utm_medium=letter&utm_campaign=winter"));
        // Idling the main looper delivers the broadcast to the receiver, which stores the
        // referrer's fields.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("mail", ReferrerReceiver.getSource(context()));
        assertEquals("winter", ReferrerReceiver.getCampaign(context()));
        // The referrer has no utm_term, so the term comes back as an empty string.
        assertEquals("", ReferrerReceiver.getTerm(context()));
        // The report reaches the stub server asynchronously, so the test polls up to 100 times at
        // 50 ms, about five seconds.
        for (int i = 0; i < 100 && server.installAds.size() == before; i++)
            Thread.sleep(50);
        // The newest report must carry the campaign from the referrer.
        assertTrue(server.installAds.get(server.installAds.size() - 1).contains("winter"));
    }

    @Test
    public void anUpgradeIsFoundAndOfferedOnALaterStart() throws Exception {
        // A fake app for typeless ACTION_VIEW intents lets the upgrade link resolve.
        installShareTarget(Intent.ACTION_VIEW, null);
        host = LaunchTest.launch();
        // The upgrade check runs asynchronously after launch, so the test polls up to about five
        // seconds for it.
        for (int i = 0; i < 100 && !UpgradeManager.upgradeExists(); i++)
            Thread.sleep(50);
        assertTrue("Start's check found the newer version", UpgradeManager.upgradeExists());
        // Starting Start again is the later start on which the upgrade is offered.
        host.launch(new Intent(host.top(), Start.class));
        host.settle();
        android.app.AlertDialog nag = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A newer version is available.", shadowOf(nag).getMessage().toString());
        nag.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Other started intents are skipped until the first ACTION_VIEW, which must carry the
        // upgrade address.
        Intent upgrade = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (upgrade != null && !Intent.ACTION_VIEW.equals(upgrade.getAction()))
            upgrade = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://cdn.example/app", upgrade.getDataString());
    }
}
