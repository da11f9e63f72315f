/*
 * Runs an MppServerBase request on RunnableManager's queue and reports the outcome to an optional
 * listener. requestUrl stores the request and then pushes a single reused runnable that processes
 * it and calls onUrlReady or onUrlError.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.server.MppServerBase;

import java.io.IOException;

public class UrlEnclosure extends EnclosureBase {
    private UrlReadyListener urlListener = null;
    private MppServerBase resultsHolder;

    public void setUrlReadyListener(final UrlReadyListener urlReadyListener) {
        urlListener = urlReadyListener;
    }

    public MppServerBase getResultsHolder() {
        return this.resultsHolder;
    }

    public void requestUrl(MppServerBase url) {
        resultsHolder = url;
        RunnableManager.getInstance().pushRequest(mUrlRunnable);
    }

    /**
     * One runnable per enclosure, reused for every request; its toString and hashCode come from
     * the current request's key.
     */
    private final Runnable mUrlRunnable = new Runnable() {
        @Override
        public String toString() {
            return resultsHolder.key();
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public void run() {
            try {
                // A false result reports error code -1; an IOException is only printed, and the
                // listener is not called.
                if (resultsHolder.Process(true)) {
                    if (urlListener != null) {
                        urlListener.onUrlReady(UrlEnclosure.this);
                    }
                } else {
                    if (urlListener != null) {
                        urlListener.onUrlError(UrlEnclosure.this, -1);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    };

    public interface UrlReadyListener {
        public void onUrlReady(UrlEnclosure iloc);

        public void onUrlError(UrlEnclosure iloc, int errorCode);
    }

}
