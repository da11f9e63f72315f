package com.handmark.gateway.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidhost.AppHost;
import androidhost.LaunchTest;

import com.handmark.gateway.ChannelDetails;
import com.handmark.mmlib.R;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    AppHost host;

    @Before
    public void navigator() throws Exception {
        new LaunchTest().freshInstall();
        host = LaunchTest.launch();
    }

    @Test
    public void openAChannelFromTheDrawer() throws Exception {
        host.top().findViewById(R.id.back).performClick();
        host.settle();
        assertTrue(host.tap("Football"));
        host.settle();
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.contains("Late goal settles the derby"));
    }

    @Test
    public void openAStory() throws Exception {
        assertTrue(host.tap("Leaders meet for climate summit"));
        host.settle();
        assertTrue(host.top() instanceof ChannelDetails);
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.contains("Leaders meet for climate summit"));
    }

    private PullToRefreshListView channelList() {
        return (PullToRefreshListView) ((ViewGroup) host.top().findViewById(R.id.view_frame)).getChildAt(0);
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }

    @Test
    public void pullToRefreshKeepsAnUnchangedChannelAndRests() throws Exception {
        PullToRefreshListView list = channelList();
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 600));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 600));
        assertTrue(list.isRefreshing());
        host.settle();
        assertFalse(list.isRefreshing());
        assertTrue(AppHost.visibleTexts(host.top()).contains("Leaders meet for climate summit"));
    }

    @Test
    public void searchListsMatchesOrSaysNone() throws Exception {
        assertTrue(host.tap("Search"));
        EditText search = (EditText) host.top().findViewById(R.id.search);
        search.setText("meteor");
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).toString(), AppHost.visibleTexts(host.top()).contains("Meteor shower peaks tonight"));
        search.setText("volcano");
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("No matches found."));
        assertTrue(host.tap("Back"));
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Leaders meet for climate summit"));
    }

    @Test
    public void theStarRemovesAndAddsTheChannel() throws Exception {
        ImageView star = (ImageView) host.top().findViewById(R.id.ab_favorite);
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
        assertEquals(0xFF1565C0, bar.getColor());
        assertTrue(host.tap("Leaders meet for climate summit"));
        host.settle();
        assertEquals(0xFF1565C0, ((ColorDrawable) host.top().findViewById(R.id.titlebar_layout).getBackground()).getColor());
    }
}
