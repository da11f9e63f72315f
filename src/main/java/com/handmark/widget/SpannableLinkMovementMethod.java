package com.handmark.widget;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * One shared LinkMovementMethod: a tap on a ClickableSpan of the text runs the span's onClick.
 */
public class SpannableLinkMovementMethod extends LinkMovementMethod
{
	private static SpannableLinkMovementMethod sInstance;

	public static MovementMethod getInstance()
	{
		if (sInstance == null)
			sInstance = new SpannableLinkMovementMethod();
		return sInstance;
	}
}
