/*
 * Drives single activities directly with Robolectric.buildActivity instead of through the
 * launcher. The three activities are Start's startup against the stub server, PhotoDetails paging
 * and VideoActivity's preroll. Each test begins with AppHost.freshProcess, and only the Start test
 * needs the stub server.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.VideoView;

import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @org.junit.Before
    public void freshProcess() throws Exception {
        androidhost.AppHost.freshProcess();
    }

    @Test
    public void startCreatesTheUserLoadsFavouritesAndOpensTheMainScreen() throws Exception {
        StubServer.start();

        // setup() runs create, start and resume, so startup is already under way when
        // startupInProcess is checked.
        org.robolectric.android.controller.ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        assertTrue(Start.startupInProcess());
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds in all. Each pass idles the
        // main looper so work posted to the main thread runs. The loop exits as soon as Start is
        // finishing.
        for (int i = 0; i < 400 && !start.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(start.isFinishing());
        assertTrue(UserCache.getInstance().getCurrentUser().isAnonymous());
        // Resetting the cache and reading the user again proves that the anonymous user was
        // persisted, not just held in memory.
        UserCache.reset();
        assertTrue("the user was saved", UserCache.getInstance().getCurrentUser().isAnonymous());
        assertEquals(2, GroupDataCache.getInstance().getChannelList().size());
        // The pref is read with a default of true, so false means Start wrote it during startup.
        assertFalse(Preferences.getSimplePref("initial-launch", true));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AccountSetup.class.getName(), next.getComponent().getClassName());
        // Taking the controller through pause, stop and destroy must end startup, so
        // startupInProcess turns false.
        controller.pause().stop().destroy();
        assertFalse(Start.startupInProcess());
    }

    @Test
    public void photoDetailsOpensOnThePositionAndPages() {
        // Three images with position 1 means the pager opens on the second image. One next_item
        // click then moves it to index 2, the last image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetails.class)
                .putExtra("image-url-array", new String[] { "http://images.example/stories/harbour.png", "http://images.example/stories/market.png", "http://images.example/stories/summit.png" })
                .putExtra("image-caption-array", new String[] { "Harbour", "Market", "Summit" })
                .putExtra("image-position", 1)
                .putExtra("channelid", "101");
        PhotoDetails photos = Robolectric.buildActivity(PhotoDetails.class, intent).setup().get();
        ViewPager pager = (ViewPager) photos.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        photos.findViewById(R.id.next_item).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void videoPlaysThePrerollThenTheContent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("content-url", "http://cdn.example/video/floods.mp4")
                .putExtra("preroll-url", "http://cdn.example/video/preroll.mp4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView view = (VideoView) video.findViewById(R.id.videoview);
        assertEquals("http://cdn.example/video/preroll.mp4", shadowOf(view).getVideoURIString());
        // Calling the completion listener directly stands for the preroll finishing, after which
        // the view must be switched to the content URL.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals("http://cdn.example/video/floods.mp4", shadowOf(view).getVideoURIString());
    }
}
