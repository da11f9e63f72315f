/*
 * Drives the channel screens end to end under Robolectric, starting each test from the navigator
 * that NavigatorJobs opens after a fresh install. Every step goes through the shared host: the
 * test taps visible text or clicks a view, then calls host.settle() so queued work and screen
 * changes finish before the next step or assertion. touch() builds the raw gestures fed to the
 * pull-to-refresh views, and openStory() moves to a channel when asked and opens one story.
 * Results are read from the texts on screen, preferences, the channel cache and the intents the
 * shadows record.
 */
package com.handmark.gateway.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidhost.AppHost;

import com.handmark.gateway.ChannelDetails;
import com.handmark.gateway.PhotoDetails;
import com.handmark.gateway.VideoActivity;
import com.handmark.gateway.WebViewActivity;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.utils.Preferences;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest extends NavigatorJobs {

    @Test
    public void openAChannelFromTheDrawer() throws Exception {
        // Back on the navigator's first screen brings up the channel list, where a channel is
        // picked by its visible title.
        host.top().findViewById(R.id.back).performClick();
        host.settle();
        assertTrue(host.tap("Football"));
        host.settle();
        List<String> texts = AppHost.visibleTexts(host.top());
        // Passing the list's text as the failure message shows everything that was on screen when
        // the story title is missing.
        assertTrue(texts.toString(), texts.contains("Late goal settles the derby"));

        // Offline, the channels come back from their files.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) host.top().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With a null active network the connectivity manager reports no connection, so the next
        // channel opens while offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.top().findViewById(R.id.back).performClick();
        host.settle();
        assertTrue(host.tap("World"));
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Leaders meet for climate summit"));
    }

    @Test
    public void openAStory() throws Exception {
        assertTrue(host.tap("Leaders meet for climate summit"));
        host.settle();
        // ChannelDetails is the screen a tapped story opens, and the title must show there too.
        assertTrue(host.top() instanceof ChannelDetails);
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.contains("Leaders meet for climate summit"));
    }

    @Test
    public void turningTheDeviceKeepsTheStoriesAndTheAd() throws Exception {
        // After the turn the story must still be listed, and the ad's parent must be 54 dip tall,
        // converted to pixels by Utils.getDIP, so the new layout keeps the ad slot's size.
        host.rotate();
        host.settle();
        assertTrue(texts().toString(), texts().contains("Leaders meet for climate summit"));
        View ad = host.top().findViewById(R.id.adview);
        assertEquals(com.handmark.mpp.util.Utils.getDIP(54), ((View) ad.getParent()).getLayoutParams().height);
    }

    private PullToRefreshListView channelList() {
        // The channel list is taken as the first child of view_frame; the cast fails if another
        // view sits there first.
        return (PullToRefreshListView) ((ViewGroup) host.top().findViewById(R.id.view_frame)).getChildAt(0);
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, x stays at 100 and meta state at
        // 0, so only y differs between the events of one gesture.
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }

    @Test
    public void pullToRefreshKeepsAnUnchangedChannelAndRests() throws Exception {
        PullToRefreshListView list = channelList();
        // The down at y 10 and a short move to 60 start the drag; the move to 600 then pulls 590
        // pixels past the start, and the release must leave the list refreshing.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 600));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 600));
        assertTrue(list.isRefreshing());
        // Settling lets the refresh finish, so the list must be back at rest and still show the
        // same story because the channel did not change.
        host.settle();
        assertFalse(list.isRefreshing());
        assertTrue(AppHost.visibleTexts(host.top()).contains("Leaders meet for climate summit"));
    }

    @Test
    public void searchListsMatchesOrSaysNone() throws Exception {
        assertTrue(host.tap("Search"));
        EditText search = (EditText) host.top().findViewById(R.id.search);
        // Results follow the typed text; settle waits for them before the screen is read.
        search.setText("meteor");
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).toString(), AppHost.visibleTexts(host.top()).contains("Meteor shower peaks tonight"));
        search.setText("volcano");
        host.settle();
        // A query with no match shows the "No matches found." line rather than an empty list.
        assertTrue(AppHost.visibleTexts(host.top()).contains("No matches found."));
        // Tapping "Back" leaves search and returns to the channel's stories.
        assertTrue(host.tap("Back"));
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Leaders meet for climate summit"));
    }

    @Test
    public void theStarRemovesAndAddsTheChannel() throws Exception {
        ImageView star = (ImageView) host.top().findViewById(R.id.ab_favorite);
        // Channel 101 starts as a favorite, so the first click removes it: the favorite check is
        // false, the cache no longer holds it and the star shows the off icon; the second click
        // restores all three, with the title back as "World".
        star.performClick();
        host.settle();
        assertFalse(Channel.isFavorite("101"));
        assertEquals(null, GroupDataCache.getInstance().getChannelById("101"));
        assertEquals(R.drawable.ic_ab_favoff, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        host.settle();
        assertTrue(Channel.isFavorite("101"));
        assertEquals("World", GroupDataCache.getInstance().getChannelById("101").getTitle());
        assertEquals(R.drawable.ic_ab_favon, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theChannelColoursTheTitleBar() throws Exception {
        ColorDrawable bar = (ColorDrawable) host.top().findViewById(R.id.titlebar_layout).getBackground();
        // The title bar takes an opaque colour from the channel, and the story screen opened from
        // it must show the same colour.
        assertEquals(0xFF1565C0, bar.getColor());
        assertTrue(host.tap("Leaders meet for climate summit"));
        host.settle();
        assertEquals(0xFF1565C0, ((ColorDrawable) host.top().findViewById(R.id.titlebar_layout).getBackground()).getColor());
    }

    /**
     * With a null channel the helper stays on the current channel; otherwise it goes back to the
     * channel list first and opens that channel, and the story title doubles as the failure
     * message.
     */
    private void openStory(String channel, String title) throws Exception {
        if (channel != null) {
            host.top().findViewById(R.id.back).performClick();
            host.settle();
            assertTrue(host.tap(channel));
            host.settle();
        }
        assertTrue(title, host.tap(title));
        host.settle();
        assertTrue(host.top() instanceof ChannelDetails);
    }

    @Test
    public void shareAStoryAndCycleTheFontSize() throws Exception {
        // A fake app that accepts ACTION_SEND of text/plain is registered so sharing has a target
        // to offer.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "mail.example";
        share.activityInfo.name = "mail.example.Compose";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, share);
        openStory(null, "Leaders meet for climate summit");
        assertTrue(host.tap("Share"));
        // Share starts a chooser, and the send intent the story built rides inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(host.top()).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Only the start of the text is checked, as the story's link comes first and more text may
        // follow.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://cdn.example/world/1011.html"));

        // One tap on "Aa" must move the size to 18 both in the stored preference and in the web
        // view's settings, so the page and the next launch agree.
        assertTrue(host.tap("Aa"));
        assertEquals(18, Preferences.getDefaultSharedPreferences(host.top()).getInt("default-font-size", 0));
        assertEquals(18, ((WebView) host.top().findViewById(R.id.webview_instance)).getSettings().getDefaultFontSize());
    }

    /** A page's script dialogs and storage request are answered at once, so its script goes on. */
    private static void pageScriptIsAnswered(WebView page) {
        // Each dialog is driven through the page's WebChromeClient with its own result object,
        // whose receiver records how the client answered.
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        final boolean[] confirmed = { false };
        // An alert must be confirmed; the receiver copies the result, so confirmed[0] turns true
        // only on a confirm.
        chrome.onJsAlert(page, "http://cdn.example/", "Hello", new JsResult(result -> confirmed[0] = result.getResult()));
        assertTrue(confirmed[0]);
        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(page, "http://cdn.example/", "Sure?", confirm);
        // Confirm and prompt dialogs are both cancelled rather than shown, so the page gets a
        // refusal and runs on.
        assertTrue(shadowOf(confirm).wasCancelled());
        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(page, "http://cdn.example/", "Name?", "", prompt);
        assertTrue(shadowOf(prompt).wasCancelled());
        final long[] quota = { -1 };
        // The request carries a current quota of 5 and an estimated size of 20 << 20, which is
        // 20,971,520 bytes; the updater must get back 5, so the current quota is kept and not
        // raised to the estimate.
        chrome.onExceededDatabaseQuota("http://cdn.example/", "db", 5, 20 << 20, 0, q -> quota[0] = q);
        assertEquals(5, quota[0]);
    }

    @Test
    public void readMoreAndLinksOpenTheBrowser() throws Exception {
        openStory(null, "Leaders meet for climate summit");
        // "Read the full story" opens WebViewActivity with the story's address in the "url" extra.
        assertTrue(host.tap("Read the full story"));
        host.settle();
        assertTrue(host.top() instanceof WebViewActivity);
        assertEquals("http://cdn.example/world/1011.html", host.top().getIntent().getStringExtra("url"));
        pageScriptIsAnswered((WebView) host.top().findViewById(R.id.webview_instance));
        // Finishing the browser returns to the story, whose own web view is then checked.
        host.top().finish();
        host.settle();

        WebView story = (WebView) host.top().findViewById(R.id.webview_instance);
        pageScriptIsAnswered(story);
        final boolean[] located = { true };
        // located starts true, so the assertion passes only if the client calls back and refuses;
        // a prompt left unanswered also fails it.
        shadowOf(story).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://cdn.example", (origin, allow, retain) -> located[0] = allow);
        assertFalse("the article view never shares the location", located[0]);
        // A touch down on the story comes first, as a user's tap on a link would; the link load
        // must then open a new WebViewActivity for that address.
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        shadowOf(story).getWebViewClient().shouldOverrideUrlLoading(story, "http://cdn.example/more.html");
        host.settle();
        assertTrue(host.top() instanceof WebViewActivity);
        assertEquals("http://cdn.example/more.html", host.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void aGalleryStoryPagesThroughItsItems() throws Exception {
        openStory(null, "Photos: the week in pictures");
        // The counter reads "1 of 2" on the first item; setCurrentItem is zero-based, so item 1 is
        // the second and gives "2 of 2".
        assertTrue(AppHost.visibleTexts(host.top()).toString(), AppHost.visibleTexts(host.top()).contains("1 of 2"));
        ((android.support.v4.view.ViewPager) host.top().findViewById(R.id.view_pager)).setCurrentItem(1);
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("2 of 2"));
    }

    @Test
    public void theStoryImageOpensPhotosAndAVideoPlays() throws Exception {
        openStory(null, "Leaders meet for climate summit");
        // Clicking the story image opens PhotoDetails, whose "image-url-array" extra must hold the
        // story image first.
        host.top().findViewById(R.id.preview_image).performClick();
        host.settle();
        assertTrue(host.top() instanceof PhotoDetails);
        assertEquals("http://images.example/stories/summit.png", host.top().getIntent().getStringArrayExtra("image-url-array")[0]);
        // The first finish closes the photos and the second closes the story, so the next
        // openStory taps from the channel list.
        host.top().finish();
        host.settle();
        host.top().finish();
        host.settle();

        openStory(null, "Video: floods recede in the valley");
        host.top().findViewById(R.id.preview_image).performClick();
        host.settle();
        assertTrue(host.top() instanceof VideoActivity);
        assertEquals("http://cdn.example/video/floods.mp4", host.top().getIntent().getStringExtra("content-url"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h360dp")
    public void storiesScrollAndPullToTheNextAndPrevious() throws Exception {
        // The test runs on a 320 by 360 dp screen set by its config qualifiers.
        openStory(null, "Leaders meet for climate summit");
        PullToRefreshScrollView story = (PullToRefreshScrollView) host.top().findViewById(R.id.scrollview);
        View titlebar = host.top().findViewById(R.id.titlebar_layout);
        // Scrolling from 20 to 10000 is a downward move; the scroll view clamps the offset to its
        // real bottom.
        story.getRefreshableView().scrollTo(0, 20);
        story.getRefreshableView().scrollTo(0, 10000);
        host.settle();
        assertEquals("the title bar hides on scroll down", View.GONE, titlebar.getVisibility());
        // Going from 9000 back to 0 is an upward move, which must bring the title bar back.
        story.getRefreshableView().scrollTo(0, 9000);
        story.getRefreshableView().scrollTo(0, 0);
        host.settle();
        assertEquals("and comes back on scroll up", View.VISIBLE, titlebar.getVisibility());

        // From the bottom, the finger goes down at 250, moves to 200 and then to -300, an upward
        // pull of 550 pixels past the end, which must open the next story.
        story.getRefreshableView().scrollTo(0, 10000);
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250));
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -300));
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -300));
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Photos: the week in pictures"));

        // The scroll view is looked up again after the move to the next story, so the next gesture
        // goes to the view now on screen.
        story = (PullToRefreshScrollView) host.top().findViewById(R.id.scrollview);
        story.getRefreshableView().scrollTo(0, 0);
        // At the top a downward pull from 10 to 700, 690 pixels, must return to the earlier story.
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60));
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 700));
        story.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 700));
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Leaders meet for climate summit"));
    }

    @Test
    public void compactViewFromTheOverflow() throws Exception {
        // Full rows show the synopsis line, which compact rows must then drop.
        assertTrue(AppHost.visibleTexts(host.top()).toString().contains("The week's events in pictures."));
        // Tapping the current channel in the list closes it and stays on that channel.
        assertTrue("the drawer closes on its channel", host.tap("World"));
        host.settle();
        host.pressMenu();
        // The overflow menu is a popup window, so the label is found in its content view and the
        // click goes to the label's parent row.
        View item = AppHost.findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Compact View");
        ((View) item.getParent()).performClick();
        host.settle();
        assertTrue(Preferences.getCompactView(host.top()));
        assertFalse("compact rows have no synopsis", AppHost.visibleTexts(host.top()).toString().contains("The week's events in pictures."));
        assertTrue(AppHost.visibleTexts(host.top()).contains("Photos: the week in pictures"));
    }
}
