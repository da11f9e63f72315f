package androidhost;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The start command (see README): starts the stub server, then runs the app as Android would, from
 * the manifest's launcher, printing each screen and saving its screenshot under target/screens/
 * (Robolectric's native graphics: -Drobolectric.graphicsMode=NATIVE in surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        StubServer.start();
        AppHost.freshProcess();
        AppHost host = new AppHost();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.launch(launcher);
        host.settle();
        host.show("1");
    }
}
