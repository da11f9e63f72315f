/*
 * A WebView that latches whether a touch-down has happened since the last resetIsTouched(), so
 * callers can poll it.
 */
package com.handmark.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class OLWebView extends WebView {
	boolean isTouched = false;

	public OLWebView(Context context) {
		super(context, null);
	}

	public OLWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case (MotionEvent.ACTION_DOWN):
			// Only the flag is set; the event still reaches the WebView unchanged.
			isTouched = true;
			break;
		}

		return super.onTouchEvent(ev);
	}

	public void resetIsTouched() {
		isTouched = false;
	}

	public boolean isTouched() {
		return isTouched;
	}

}
