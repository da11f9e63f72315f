package com.handmark.widget;

/**
 * Callback for when trigger has been reached.
 */
public interface OnScaleTriggerListener {
  
  /**
   * The trigger that will fire this callback when hit.
   * @return float the trigger value
   */
  public float getMinTrigger();
  
  /**
   * The trigger that will fire this callback when hit.
   * @return float the trigger value
   */
  public float getMaxTrigger();
  
  /**
   * Called when trigger has hit.
   * @param factor the scale factor for the trigger hit
   */
  public void onTrigger(float factor);
}
