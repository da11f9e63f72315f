package com.handmark.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A ClickableSpan that we can tag with a value.
 */
public abstract class SimpleClickableSpan extends ClickableSpan
{

	Object mTag;

	public SimpleClickableSpan(Object t)
	{
		mTag = t;
	}

	public Object getTag()
	{
		return mTag;
	}

	/**
	 * Empty, so linked text is drawn with the surrounding paint and gets no link color or
	 * underline.
	 */
	public void updateDrawState (TextPaint ds)
	{
	}
	
}
