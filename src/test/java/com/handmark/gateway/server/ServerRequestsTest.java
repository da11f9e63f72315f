/*
 * Runs the app's server request classes directly against the stub server, with no screens
 * involved. Before each test the stub server starts and AppHost.freshProcess() resets process
 * state. Each request is built with a null first argument and started with run() on the test
 * thread, after which the test reads its error flag, response code or data, and the caches it
 * fills: UserCache for users and GroupDataCache for the catalog and favorites. Tests of requests
 * tied to a user call newAnonymousUser() first.
 */
package com.handmark.gateway.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.LoadImageCallback;
import com.handmark.mpp.data.MppCurrentUser;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppSetUser;
import com.handmark.mpp.server.ResizeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
        androidhost.AppHost.freshProcess();
    }

    private static MppCurrentUser newAnonymousUser() {
        // Creating the anonymous user must succeed; the response text is the failure message, and
        // the user is read back from UserCache.
        MppNewUser request = new MppNewUser(null, false, false);
        request.run();
        assertFalse(request.getResponeString(), request.isResponeError());
        return UserCache.getInstance().getCurrentUser();
    }

    private static List<String> favoriteIds() {
        List<String> ids = new ArrayList<String>();
        for (Channel channel : GroupDataCache.getInstance().getChannelList())
            ids.add(channel.getId());
        return ids;
    }

    @Test
    public void newUserIsAnonymousAndSaved() {
        MppCurrentUser user = newAnonymousUser();
        assertTrue(user.isAnonymous());
        String name = user.getUser();
        // Resetting the cache forces the user to be loaded again, and the same name must come
        // back, showing the user was saved.
        UserCache.reset();
        assertEquals(name, UserCache.getInstance().getCurrentUser().getUser());
    }

    private static MppSetUser login(String name, String password) {
        MppSetUser request = new MppSetUser(null);
        request.setUsername(name);
        request.setPassword(password);
        request.setLoginMode();
        request.run();
        return request;
    }

    @Test
    public void accountsCreateAndSignIn() {
        MppCurrentUser anonymous = newAnonymousUser();
        String anonymousName = anonymous.getUser();
        MppSetUser create = new MppSetUser(null);
        // The account name is "reader" plus the anonymous name without its first character, so
        // each run gets a name not used before.
        create.setUsername("reader" + anonymousName.substring(1));
        create.setPassword("s3cret");
        create.setEmailaddress("reader@mail.example");
        create.run();
        assertFalse(create.getResponeString(), create.isResponeError());
        assertEquals("reader" + anonymousName.substring(1), UserCache.getInstance().getCurrentUser().getUser());

        // A wrong password must fail with "invalid password"; the right one signs in as a named,
        // not anonymous, user.
        MppSetUser wrong = login("reader" + anonymousName.substring(1), "guess");
        assertTrue(wrong.isResponeError());
        assertTrue(wrong.getResponeString().contains("invalid password"));

        MppSetUser right = login("reader" + anonymousName.substring(1), "s3cret");
        assertFalse(right.getResponeString(), right.isResponeError());
        assertFalse(UserCache.getInstance().getCurrentUser().isAnonymous());

        // A new anonymous user then tries to create the same name again, which must fail with
        // "already in use".
        newAnonymousUser();
        MppSetUser taken = new MppSetUser(null);
        taken.setUsername("reader" + anonymousName.substring(1));
        taken.setPassword("other");
        taken.setEmailaddress("other@mail.example");
        taken.run();
        assertTrue(taken.isResponeError());
        assertTrue(taken.getResponeString().contains("already in use"));
    }

    @Test
    public void browserFillsTheCatalogAndBroadcasts() {
        MppBrowser browser = new MppBrowser(null);
        browser.run();
        assertFalse(browser.isResponeError());
        // The browser request fills the catalog, and its first broadcast must announce the catalog
        // update.
        assertEquals("News", GroupDataCache.getCatalog().getChildBookmarks("G000").get(0).getTitle());
        assertEquals("Tennis", GroupDataCache.getCatalog().getChannelById("211").getTitle());
        assertEquals(GroupDataCache.ACTION_CATALOG_UPDATED,
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void favoritesFollowAddAndDelete() {
        newAnonymousUser();
        // With no channel the request fetches the favorites; with a channel, false adds it at the
        // end and true deletes it, as the lists after each step show.
        new FavoritesRequest(null).run();
        assertEquals(List.of("101", "201"), favoriteIds());
        new FavoritesRequest(null, "301", false).run();
        assertEquals(List.of("101", "201", "301"), favoriteIds());
        new FavoritesRequest(null, "101", true).run();
        assertEquals(List.of("201", "301"), favoriteIds());
    }

    @Test
    public void channelItemsThenNotModified() throws Exception {
        newAnonymousUser();
        ChannelRequest first = new ChannelRequest(null, "102");
        first.run();
        // The first fetch gets 200 with two items; the second for the unchanged channel gets 304.
        assertEquals(200, first.getResponseCode());
        assertEquals(2, first.getCache().size());
        assertEquals("Shares rise on strong earnings", first.getCache().getItem("1021").getTitle());
        ChannelRequest second = new ChannelRequest(null, "102");
        second.run();
        assertEquals(304, second.getResponseCode());

        ChannelRequest cut = new ChannelRequest(null, "102");
        // A cut-off RSS body is parsed without the network and must end as an error with a code
        // other than 200; the full fetch after it must still get 200 rather than 304, so the
        // failed parse left nothing marking the channel unchanged.
        cut.data = "<rss><channel><item><title>Shares".getBytes();
        cut.ProcessResponse();
        assertTrue(cut.isResponeError());
        assertNotEquals(200, cut.getResponseCode());
        ChannelRequest again = new ChannelRequest(null, "102");
        again.run();
        assertEquals("a cut body does not block the next fetch", 200, again.getResponseCode());
    }

    @Test
    public void searchMatchesTitlesAndText() {
        newAnonymousUser();
        // "meteor" must match exactly one item, 3012, and "volcano" none, leaving an empty cache.
        SearchRequest found = new SearchRequest(null, "meteor");
        found.run();
        assertEquals(1, found.getCache().size());
        assertNotNull(found.getCache().getItem("3012"));
        SearchRequest none = new SearchRequest(null, "volcano");
        none.run();
        assertEquals(0, none.getCache().size());
    }

    @Test
    public void theResizeServiceGetsTheWholeImageAddress() throws Exception {
        // Both addresses, with and without a query string, must decode to a 32 by 32 image; the
        // address is the failure message so a failure shows which one broke.
        for (String url : new String[] { "http://images.example/stories/probe.png", "http://images.example/stories/probe.png?w=8&h=8" }) {
            ResizeImage resize = new ResizeImage(url, 32, 32);
            resize.run();
            assertNotNull(url, resize.data);
            Bitmap scaled = BitmapFactory.decodeByteArray(resize.data, 0, resize.data.length);
            assertEquals(url, 32, scaled.getWidth());
            assertEquals(url, 32, scaled.getHeight());
        }
    }

    @Test
    public void scaledImageComesBackAtTheAskedSize() throws Exception {
        final Bitmap[] result = new Bitmap[1];
        // The latch is released on ready or on error, and an existing bitmap goes through ready,
        // so the wait ends on any outcome and a null result means an error.
        final CountDownLatch done = new CountDownLatch(1);
        GatewayApp.kernel.loadImage(new LoadImageCallback() {
            public String getUrl() { return "http://images.example/stories/probe.png"; }
            public Rect getScaledRect() { return new Rect(0, 0, 64, 64); }
            public void ready(Bitmap b) { result[0] = b; done.countDown(); }
            public void error(int code) { done.countDown(); }
            public void existing(Bitmap b) { ready(b); }
        });
        // Loading runs off the test thread, so the test waits up to 20 seconds and then checks for
        // the asked 64 by 64 size.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNotNull(result[0]);
        assertEquals(64, result[0].getWidth());
        assertEquals(64, result[0].getHeight());
        // Idling the main looper runs work the loader posted there.
        ShadowLooper.idleMainLooper();
    }
}
