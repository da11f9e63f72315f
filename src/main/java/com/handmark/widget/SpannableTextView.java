package com.handmark.widget;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpannableTextView extends TextView
{

  public SpannableTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * Intercept our own touch thing, so we have it first.  Only spannable
   * text is handed to the movement method.
   */
  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    // Text that is not spannable is reported as unhandled, and super.onTouchEvent is never called.
    boolean bReturn = false;
    
    CharSequence text = getText();
    if (text instanceof Spannable)
    {
      // Needs a movement method whenever the text is spannable.
      bReturn = getMovementMethod().onTouchEvent(this, (Spannable) text, e);
    }

    return bReturn;
  }
  
}
