/*
 * Single-method callback that receives the sending View and four int arguments.
 */
package com.handmark.widget;

import android.view.View;

public interface OnScrollChangedListener {
	public void onScrollChanged(View sender, int l, int t, int oldl, int oldt);
}
