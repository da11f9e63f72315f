package com.handmark.mpp.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.handmark.mpp.GatewayApp;

import java.util.WeakHashMap;

/**
 * Loads images into views through GatewayApp.kernel. Each view has at most one pending load: a
 * newer call for the view, or removeView, cancels the older one. Results come on the UI thread,
 * posted, never inline, and only to the load still bound to its view. View tags are left to the
 * callers.
 */
public class ImageLoader {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final WeakHashMap<View, AbsLoadImageCallback> sPending = new WeakHashMap<View, AbsLoadImageCallback>();

    /** Loads the callback's url, scaled to its rect if it gives one. */
    public static void displayImage(AbsLoadImageCallback callback, View view) {
        bind(view, callback);
        GatewayApp.kernel.loadImage(callback);
    }

    /** Loads the url at full size, from memory, the SD card or the network, into the view. */
    public static void displayImage(String url, Activity activity, ImageView view) {
        AbsLoadImageCallback callback = new AbsLoadImageCallback(url, activity, view) {
        };
        bind(view, callback);
        GatewayApp.kernel.loadCachedImage(callback);
    }

    /** Forgets and cancels the view's pending load. */
    public static void removeView(View view) {
        AbsLoadImageCallback old;
        synchronized (sPending) {
            old = sPending.remove(view);
        }
        if (old != null)
            old.cancel();
    }

    private static void bind(View view, AbsLoadImageCallback callback) {
        AbsLoadImageCallback old;
        synchronized (sPending) {
            old = sPending.put(view, callback);
        }
        if (old != null && old != callback)
            old.cancel();
    }

    public static abstract class AbsLoadImageCallback extends LoadImageCallback {
        private final String mUrl;
        private final Activity mActivity;
        protected View view;

        public AbsLoadImageCallback(String url, Activity activity, View view) {
            mUrl = url;
            mActivity = activity;
            this.view = view;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public final void ready(final Bitmap bitmap) {
            deliver(new Runnable() {
                public void run() { onReady(bitmap); }
            });
        }

        @Override
        public final void error(final int code) {
            deliver(new Runnable() {
                public void run() { onError(code); }
            });
        }

        @Override
        public final void existing(final Bitmap bitmap) {
            deliver(new Runnable() {
                public void run() { onExisting(bitmap); }
            });
        }

        private void deliver(final Runnable result) {
            sHandler.post(new Runnable() {
                public void run() {
                    synchronized (sPending) {
                        if (isCanceled() || sPending.get(view) != AbsLoadImageCallback.this)
                            return;
                        sPending.remove(view);
                    }
                    if (mActivity != null && mActivity.isFinishing())
                        return;
                    result.run();
                }
            });
        }

        /** Puts the bitmap into the view when it is an ImageView and shows it. */
        protected void onReady(Bitmap bitmap) {
            if (view instanceof ImageView && bitmap != null) {
                ((ImageView) view).setImageBitmap(bitmap);
                view.setVisibility(View.VISIBLE);
            }
        }

        protected void onExisting(Bitmap bitmap) {
            onReady(bitmap);
        }

        protected void onError(int code) {
        }
    }
}
