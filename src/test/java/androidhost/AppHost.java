package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, played here for Robolectric: the activity manager. It launches an intent, then
 * each activity the app starts (delivering results back), pauses what is covered, destroys what
 * finishes and resumes what comes back on top, running the main looper and waiting for the app's
 * background requests between steps. No app logic lives here.
 */
public class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Object[]> pendingResults = new ArrayList<>();
    /** Every activity launched, in order. */
    public final List<Activity> launched = new ArrayList<>();

    /** The app's statics that a new process starts without: contexts, settings, caches and flags of an earlier test. */
    static final String[][] PROCESS_STATE = { { "com.handmark.mpp.data.Configuration", "mAppContext" }, { "com.handmark.mpp.data.Configuration", "config_properties" },
        { "com.handmark.utils.Preferences", "mSharedPrefs" }, { "com.handmark.mpp.data.AppSettings", "mSharedPrefs" },
        { "com.handmark.mpp.data.AppSettings", "mInstance" }, { "com.handmark.gateway.billing.BillingUtils", "mSharedPrefs" },
        { "com.handmark.gateway.data.ChannelExtrasCache", "_SingleInstance" }, { "com.handmark.gateway.data.ChannelItemsCache", "_SingleInstance" },
        { "com.handmark.mpp.data.UserCache", "_SingleInstance" }, { "com.handmark.mpp.data.UpgradeManager", "instance" },
        { "com.handmark.gateway.Start", "sStartupInProcess" }, { "com.handmark.mpp.data.Configuration", "mYSwDp" },
        { "com.handmark.mpp.data.Configuration", "mIsSmall" }, { "com.handmark.mpp.data.Configuration", "mIsNormal" },
        { "com.handmark.mpp.data.Configuration", "mIsLarge" }, { "com.handmark.mpp.data.Configuration", "mIsXLarge" },
        { "com.handmark.mpp.data.Configuration", "mInstallId" }, { "com.handmark.mpp.util.Installation", "sID" }, { "com.android.vending.billing.MarketBillingService", "sRecordedPurchases" } };

    /**
     * Robolectric gives each test a new Application but keeps the app's classes loaded; this puts
     * their statics back as a new process has them (flags false, lists empty, the rest null).
     */
    public static void freshProcess() throws Exception {
        for (String[] field : PROCESS_STATE) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            if (f.getType() == boolean.class)
                f.setBoolean(null, false);
            else if (java.util.Collection.class.isAssignableFrom(f.getType()))
                ((java.util.Collection<?>) f.get(null)).clear();
            else
                f.set(null, null);
        }
        com.handmark.mpp.data.GroupDataCache.destroyCaches();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public void launch(Intent intent) {
        Activity parent = top();
        if (parent != null && !parent.isFinishing())
            stack.get(stack.size() - 1).pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) load(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        // As Android does, an activity that finishes in onCreate is not started or resumed.
        controller.create();
        boolean finishedInCreate = controller.get().isFinishing();
        if (!finishedInCreate)
            controller.start().postCreate(null).resume().visible();
        launched.add(controller.get());
        System.out.println("[host] started " + cls.getName() + (finishedInCreate ? " (finished in onCreate)" : ""));
        if (parent != null && !parent.isFinishing())
            stack.get(stack.indexOf(controllerOf(parent))).stop();
    }

    /** Turns the device, as the display would: the top activity is recreated unless its manifest entry handles the change. */
    public void rotate() {
        RuntimeEnvironment.setQualifiers(top().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ? "+land" : "+port");
        controllerOf(top()).configurationChange().visible();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : stack)
            if (c.get() == activity)
                return c;
        return null;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, AppHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until nothing happens for a while: looper tasks, background requests, starts, finishes. */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        long quietSinceUptime = android.os.SystemClock.uptimeMillis();
        while (System.currentTimeMillis() < deadline && (System.currentTimeMillis() - quietSince < 1500
                || android.os.SystemClock.uptimeMillis() - quietSinceUptime < 3000)) {
            // The app's clock moves with the host's: delayed tasks and animations come due.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawFrame();
            if (step()) {
                quietSince = System.currentTimeMillis();
                quietSinceUptime = android.os.SystemClock.uptimeMillis();
            }
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private Bitmap frame;

    /** Draws a frame of the top window, as the display would: views that move as they draw (drawers, scrollers) go on. */
    private void drawFrame() {
        if (top() == null)
            return;
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0)
            return;
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
    }

    private boolean step() {
        boolean changed = false;
        Activity any = top() != null ? top() : null;
        IntentForResult started;
        while (any != null && (started = shadowOf(any).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("[host] outside the app: " + intent);
                continue;
            }
            if (started.requestCode >= 0)
                pendingResults.add(new Object[] { top(), intent });
            launch(intent);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing())
                continue;
            boolean wasTop = i == stack.size() - 1;
            if (wasTop && controller.get().getWindow().getDecorView().getParent() != null)
                controller.pause().stop();
            controller.destroy();
            stack.remove(i);
            deliverResult(activity);
            if (wasTop && top() != null && !top().isFinishing()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                below.restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    private void deliverResult(Activity finished) {
        for (Object[] pending : new ArrayList<>(pendingResults)) {
            Intent intent = (Intent) pending[1];
            if (!intent.getComponent().getClassName().equals(finished.getClass().getName()))
                continue;
            pendingResults.remove(pending);
            Activity parent = (Activity) pending[0];
            if (parent != null && controllerOf(parent) != null && !parent.isFinishing())
                shadowOf(parent).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /** The texts a person sees on the activity's screen, in order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps the visible text, as a person would: the nearest clickable view holding it. */
    public boolean tap(String text) {
        return tap(top().getWindow().getDecorView(), text);
    }

    /** Taps the text in the popup window shown last (overflow menus). */
    public boolean tapInPopup(String text) {
        return tap(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    private boolean tap(View root, String text) {
        View view = find(root, text);
        while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof android.widget.AdapterView))
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null)
            return false;
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            return list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        return view.performClick();
    }

    /** Presses the device's Menu key on the top screen: the window opens its options panel. */
    public void pressMenu() {
        top().openOptionsMenu();
    }

    /** The visible text view showing the text ("Word…" matches a text starting with "Word"), under the given view. */
    public static View findText(View view, String text) {
        return find(view, text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.endsWith("…") && ((TextView) view).getText().toString().startsWith(text.substring(0, text.length() - 1))))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Draws the activity's window into a PNG (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the top screen and saves its screenshot under target/screens/. */
    public void show(String step) throws Exception {
        Activity activity = top();
        System.out.println("[screen " + step + "] " + (activity == null ? "(none)" : activity.getClass().getName()));
        if (activity == null)
            return;
        for (String text : visibleTexts(activity))
            System.out.println("    " + text.replace('\n', ' '));
        screenshot(activity, new File("target/screens/" + step + "-" + activity.getClass().getSimpleName() + ".png"));
    }
}
