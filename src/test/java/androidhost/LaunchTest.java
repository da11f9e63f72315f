/*
 * Runs the app from the package's launcher intent against the stub server, then checks which
 * activities were started, in what order, and what the top screen shows. Before each test,
 * freshInstall starts the stub server and resets the process state. The public static launch()
 * builds an AppHost, fires the launcher intent and settles before returning, so other tests can
 * reuse it. classes() turns host.launched into simple class names, so a whole launch sequence can
 * be compared as one list.
 */
package androidhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.handmark.gateway.Start;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void freshInstall() throws Exception {
        // The server is started before freshProcess, so every test, including the no-network one,
        // begins with a running server and no app state left over from an earlier test.
        StubServer.start();
        AppHost.freshProcess();
    }

    public static AppHost launch() throws Exception {
        AppHost host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest's launcher entry, so the first activity is
        // whichever one the manifest declares, not one named in this test.
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host.settle();
        return host;
    }

    private static List<String> classes(AppHost host) {
        List<String> names = new ArrayList<>();
        for (Activity a : host.launched)
            names.add(a.getClass().getSimpleName());
        return names;
    }

    @Test
    public void firstLaunchCreatesTheUserAndShowsTheDefaultChannel() throws Exception {
        AppHost host = launch();
        // On a fresh install, AccountSetup hands over to Start, and Start opens AccountSetup again
        // once setup finishes.
        assertEquals(List.of("AccountSetup", "Start", "AccountSetup"), classes(host));
        assertTrue(host.top() instanceof AccountSetup);
        assertTrue(UserCache.getInstance().getCurrentUser().isAnonymous());
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.contains("Leaders meet for climate summit"));

        // Drawer positions 0, 2 and 3 are checked by title; position 1 is not asserted.
        ListView drawer = (ListView) host.top().findViewById(R.id.navitems_listview);
        assertEquals("Discover more content", ((Channel) drawer.getAdapter().getItem(0)).getTitle());
        assertEquals("World", ((Channel) drawer.getAdapter().getItem(2)).getTitle());
        assertEquals("Football", ((Channel) drawer.getAdapter().getItem(3)).getTitle());
        // Non-empty bookmarks under "G000" show that the catalog download finished during launch.
        assertFalse("the catalog loaded", GroupDataCache.getCatalog().getChildBookmarks("G000").isEmpty());

        // Relaunch: the user is kept, no Start, the last channel is shown.
        AppHost again = launch();
        // freshProcess runs only in @Before, so this second launch sees the user and channel saved
        // by the first one.
        assertEquals(List.of("AccountSetup"), classes(again));
        assertTrue(AppHost.visibleTexts(again.top()).contains("Leaders meet for climate summit"));
    }

    @Test
    public void withoutANetworkStartSaysSoAndGoesNoFurther() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, Start shows the networkunavailable string and stops there,
        // which is why the list below ends at Start.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost host = launch();
        assertEquals(List.of("AccountSetup", "Start"), classes(host));
        assertTrue(host.top() instanceof Start);
        assertTrue(AppHost.visibleTexts(host.top()).contains(host.top().getString(R.string.networkunavailable)));
    }
}
