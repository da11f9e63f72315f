package com.handmark.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

import com.handmark.mpp.debug.Diagnostics;

/**
 * TV specific ListView with scaling capabilities. 
 */
public class TvListView extends ListView
{
  private static final String TAG = "TvListView";
  
  private OnScaleTriggerListener mTriggerListener;
  
  private ScaleGestureDetector mScaleDetector;
  /**
   * Pinch scale for the current gesture, set back to 1 on up or cancel.
   */
  private float mScaleFactor = 1.f;
  private boolean mTriggerHit = false;
  /**
   * These defaults are kept unless the listener supplies a minimum in (0, 1) or a maximum above 1.
   */
  private float mMinTrigger = 0.5f;
  private float mMaxTrigger = 1.5f;

  public TvListView(Context context)
  {
    super(context, null);
  }

  public TvListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  /**
   * Attach a trigger listener.
   * @param listener the listener.
   */
  public void setOnScaleTriggerListener(OnScaleTriggerListener listener)
  {
    mTriggerListener = listener;
  }
  
  /*
   * Swallows and logs exceptions thrown while laying out the children.
   * (non-Javadoc)
   * @see android.widget.AdapterView#layoutChildren()
   */
  protected void layoutChildren()
  {
    try
    {
      super.layoutChildren();
    }
    catch (IllegalStateException e)
    {
      Diagnostics.w(TAG, e);
    }
    catch (Exception e)
    {
      Diagnostics.w(TAG, e);
    }
  }
  
  /**
   * React to the events to drive our scale factor.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    boolean bReturn = false;
    
    try
    {
      // Conditionally fire off the scale gesture detector
      if (mTriggerListener != null)
      {
        // Gather a few things from the listener
        if (mScaleDetector == null)
        {
          // Limits are read only once, when the detector is created, so later changes in the
          // listener are not picked up.
          float min = mTriggerListener.getMinTrigger();
          if (min < 1.f && min > 0.f)
            mMinTrigger = min;
          float max = mTriggerListener.getMaxTrigger();
          if (max > 1.f)
            mMaxTrigger = max;
          mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }
          
        // Gather all the input from the input guys
        mScaleDetector.onTouchEvent(ev);
      }
      
      // Reset the scale and the state
      final int action = ev.getAction();
      switch (action & MotionEvent.ACTION_MASK)
      {
        case (MotionEvent.ACTION_UP) :
        case (MotionEvent.ACTION_CANCEL) :
          // Clearing the flag after the gesture lets the next pinch fire the trigger again.
          mScaleFactor = 1.f;
          mTriggerHit = false;
          break;
      }
      
      // Forward the event
      bReturn = super.onTouchEvent(ev);
    }
    catch (Exception e)
    {
      // Any exception from the detector, the listener or the list is logged, and the event is
      // reported as unhandled.
      Diagnostics.e(TAG, e);
    }
    
    return bReturn;
  }
  
  /**
   * Does the scaling.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
      mScaleFactor *= detector.getScaleFactor();
      // With limits 0.5 and 1.5, a running factor of 1.2 times a step of 1.4 gives 1.68, which is
      // clamped to 1.5. That equals the max, so the trigger fires.
      mScaleFactor = Math.max(mMinTrigger, Math.min(mScaleFactor, mMaxTrigger));
      Diagnostics.d(TAG, "onScale mScaleFactor=" + mScaleFactor);
      
      // Fire the listener
      if (!mTriggerHit)
      {
        // Exact float equality works here because the clamp assigns the limit value itself.
        if (mScaleFactor == mMinTrigger)
        {
          Diagnostics.d(TAG, "onScale mTriggerHit");
          mTriggerHit = true;
        }
        else if (mScaleFactor == mMaxTrigger)
        {
          Diagnostics.d(TAG, "onScale mTriggerHit");
          mTriggerHit = true;
        }
        
        // Fire now
        if (mTriggerHit && mTriggerListener != null)
        {
          // Fires at most once per gesture; mTriggerHit blocks further calls until up or cancel.
          mTriggerListener.onTrigger(mScaleFactor);
        }
      }
      
      return true;
    }
  }
  
}
