/*
 * Robolectric tests for shared UI pieces: image loading, view animations, pull-to-refresh, the
 * quick-action popover, a top-aligned image view and span clicks. Each test begins with
 * freshProcess and a fully set-up Activity. Tests that depend on posted work or timed animations
 * run the main looper by hand with ShadowLooper, so every assertion placed before an idle call
 * sees the state before any posted work has run. Touches are synthetic MotionEvents dispatched
 * straight to the view under test.
 */
package com.handmark.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mmlib.R;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.quickaction.ThemedActionItem;
import com.handmark.view.animation.AnimationUtils;
import com.handmark.view.animation.SimpleAnimationListener;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiBuildingBlocksTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        androidhost.AppHost.freshProcess();
        // setup() drives the activity through create, start and resume, so views can be set as its
        // content and laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Encodes a blank square PNG with the given side length. The image test uses sides 10 and 20
     * so it can tell from the width which image reached the view.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Records whether onReady ran and then hands the bitmap to the base class. The test reads the
     * outcome from the view's drawable.
     */
    class Callback extends ImageLoader.AbsLoadImageCallback {
        boolean delivered;

        Callback(String url, View view) {
            // Uses the outer test's activity, so a Callback can only be built after setUp has run.
            super(url, activity, view);
        }

        @Override
        protected void onReady(Bitmap bitmap) {
            delivered = true;
            super.onReady(bitmap);
        }
    }

    @Test
    public void imageLoaderShowsTheNewestLoadOfAView() {
        // Seeds the image cache under both URLs before any load is asked for.
        EnclosureImageCache.getInstance().addImage("http://images.example/old.png", png(10));
        EnclosureImageCache.getInstance().addImage("http://images.example/new.png", png(20));
        ImageView view = new ImageView(activity);
        Callback older = new Callback("http://images.example/old.png", view);
        Callback newer = new Callback("http://images.example/new.png", view);
        // Two loads target the same view. Only the later one may be delivered.
        ImageLoader.displayImage(older, view);
        ImageLoader.displayImage(newer, view);
        assertFalse("delivery is posted, not inline", newer.delivered);
        ShadowLooper.idleMainLooper();
        assertFalse(older.delivered);
        assertTrue(newer.delivered);
        // Width 20 identifies new.png, the image of the newer load.
        assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        Callback removed = new Callback("http://images.example/old.png", view);
        ImageLoader.displayImage(removed, view);
        // The view is removed while its delivery is still waiting in the looper, so that delivery
        // must be dropped.
        ImageLoader.removeView(view);
        ShadowLooper.idleMainLooper();
        assertFalse(removed.delivered);
    }

    @Test
    public void animationsLeaveInViewsVisibleAndOutViewsGone() {
        View view = new View(activity);
        activity.setContentView(view);
        // A one-element array lets the anonymous listener write a result. The -1 shows that
        // onAnimationEnd never ran.
        final int[] seenAtEnd = { -1 };
        AnimationUtils.slideOutDown(view, new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                seenAtEnd[0] = view.getVisibility();
            }
        }, 0L);
        // Advancing the looper by one second lets the zero-delay slide-out finish and fire its end
        // callback.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, seenAtEnd[0]);

        AnimationUtils.fadeIn(view, null, 0L, 300);
        // The view is checked without idling the looper, so fadeIn must make the view visible as
        // it starts, not when the 300 ms fade ends.
        assertEquals(View.VISIBLE, view.getVisibility());

        AnimationUtils.quickFadeOut(view, null, 0);
        // A fade-out is followed at once by a fade-in. After the clock runs, the view must still
        // be visible, so the later call overrides the hide the fade-out would apply.
        AnimationUtils.quickFadeIn(view, null, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("a newer animation replaces the pending hide", View.VISIBLE, view.getVisibility());
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 100. Only y varies, giving vertical pulls, with both down time and event
        // time set to the current uptime.
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }

    @Test
    public void pullingTheListRefreshesAndCompletionRests() {
        PullToRefreshListView list = new PullToRefreshListView(activity);
        activity.setContentView(list);
        // Idling once lets the list attach and lay out before touches arrive.
        ShadowLooper.idleMainLooper();
        final int[] refreshes = { 0 };
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<TvListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<TvListView> refreshView) {
                refreshes[0]++;
            }
        });
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        // From a touch at y=10, moves to 60 and then 600 give a pull of 590 px, far enough to
        // start one refresh on release.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 600));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 600));
        assertEquals(1, refreshes[0]);
        assertTrue(list.isRefreshing());
        // While refreshing, the header stays visible; once onRefreshComplete runs, it must be gone
        // again.
        assertEquals(View.VISIBLE, list.getHeaderLayout().getVisibility());

        list.onRefreshComplete();
        assertFalse(list.isRefreshing());
        assertEquals(View.GONE, list.getHeaderLayout().getVisibility());

        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        // From y=10 to 31 is a 21 px pull, which must be too short to start a refresh, so the
        // count stays at 1.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 31));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 31));
        assertEquals("a short pull does not refresh", 1, refreshes[0]);
    }

    @Test
    public void aPopoverShownAgainListsItsItemsOnceAndGrowsLeftFromTheAnchorsRightEdge() {
        View anchor = new View(activity);
        FrameLayout frame = new FrameLayout(activity);
        // The anchor is 300 px wide, so its right edge is 300 px right of its left edge.
        frame.addView(anchor, new FrameLayout.LayoutParams(300, 40));
        activity.setContentView(frame);
        ShadowLooper.idleMainLooper();
        QuickActionPopover popover = new QuickActionPopover(anchor);
        popover.addActionItem(new ThemedActionItem("Help"));
        popover.addActionItem(new ThemedActionItem("About"));
        popover.setAnimStyle(QuickActionPopover.ANIM_GROW_FROM_RIGHT);
        // Sets a required width of 100 px for the popover; the height is 0.
        popover.setRequiredDimensions(100, 0);
        // Showing, dismissing and showing again must not add the two items to the list a second
        // time.
        popover.show();
        popover.dismiss();
        popover.show();
        // Robolectric records the last popup window shown, which gives access to the popover's
        // content.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, ((ViewGroup) content.findViewById(R.id.tracks)).getChildCount());
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        // With grow-from-right, the popover's right edge lines up with the anchor's right edge.
        // For example, an anchor at x=0 gives x = 0 + 300 − 100 = 200.
        assertEquals(at[0] + 300 - 100, ((WindowManager.LayoutParams) content.getRootView().getLayoutParams()).x);
    }

    @Test
    public void aTopAlignedImageFillsTheWidthOfItsFirstLayout() {
        CenterTopImageView image = new CenterTopImageView(activity);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // A 100×50 bitmap laid out 200 px wide must be scaled by 200 / 100 = 2 to fill the width;
        // the value is read from the matrix below.
        image.layout(0, 0, 200, 300);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void tapOnASpanRunsItsOnClick() {
        final boolean[] clicked = { false };
        SpannableString text = new SpannableString("Forgot your password?");
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicked[0] = true;
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView view = new TextView(activity);
        view.setText(text);
        view.setMovementMethod(SpannableLinkMovementMethod.getInstance());
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 2, 0));
        // Idling the looper after the up event lets a click that is posted, rather than run
        // inline, run before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(clicked[0]);
    }
}
