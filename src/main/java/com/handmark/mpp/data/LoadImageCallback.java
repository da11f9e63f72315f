/*
 * Abstract hook a client supplies to Kernel: the url, an optional scaled size, and the ready,
 * error and stub outcomes, plus a cancel flag checked from worker threads.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.Rect;

abstract public class LoadImageCallback {
	private boolean cancelled;
	
	abstract public String getUrl();
	abstract public void ready(Bitmap b);
	abstract public void error(int i);
	abstract public void existing(Bitmap b);
	
	public Rect getScaledRect() { return null; }

	public void stub() {}//for now do nothing
	
	public boolean requestScaledImage() { return false; }
	
	/**
	 * Synchronized so a flag set on the UI thread is seen by the worker checking isCanceled.
	 */
	public synchronized void cancel() {
		cancelled = true;
	}

	public synchronized boolean isCanceled() {
		return cancelled;
	}
}
