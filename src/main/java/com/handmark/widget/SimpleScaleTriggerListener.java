package com.handmark.widget;

/**
 * A simple trigger listener implementation.
 */
public class SimpleScaleTriggerListener implements OnScaleTriggerListener
{

  /*
   * (non-Javadoc)
   * @see com.handmark.widget.OnScaleTriggerListener#getMinTrigger()
   */
  @Override
  public float getMinTrigger()
  {
    // Zero is outside the accepted range (0, 1), so TvListView keeps its default minimum.
    return 0;
  }
  
  /*
   * (non-Javadoc)
   * @see com.handmark.widget.OnScaleTriggerListener#getMaxTrigger()
   */
  @Override
  public float getMaxTrigger()
  {
    // Zero is not above 1, so TvListView keeps its default maximum.
    return 0;
  }
  
  /*
   * (non-Javadoc)
   * @see com.handmark.widget.OnScaleTriggerListener#onTrigger(float)
   */
  @Override
  public void onTrigger(float factor)
  {
    
  }

}
