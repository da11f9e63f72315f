package com.handmark.widget;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.handmark.mmlib.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.pulltorefresh.library.IProvideLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.utils.Preferences;

/* 
 * Simple reusable helper for the header layout providers.
 */
public class SimpleLayoutProvider implements IProvideLayout {

	/**
	 * Every mode gets the same top header layout and arrow drawable.
	 */
	@Override
	public int getLayoutId(PullToRefreshBase.Mode mode) {
		return R.layout.pull_to_refresh_header_scrollview_top;
	}

	@Override
	public int getDefaultDrawableResId(PullToRefreshBase.Mode mode) {
		return R.drawable.indicator_arrow;
	}

	@Override
	public void onFinalizeLayout(PullToRefreshBase.Mode mode, View header) {
	  // Dig out the strokes and texts and set their colors.
	  int strokeTop;
	  int strokeBot;
	  int clrText;
	  int clrSubtext;
    
	  // Theme dependent colors, theme 1 is the dark one
	  if (Preferences.getApplicationTheme(header.getContext()) == 1)
	  {
	    // Both themes use the same top stroke: white at alpha 51 out of 255.
	    strokeTop = Color.argb(51, 255, 255, 255); // dark
	    strokeBot = Color.rgb(0, 0, 0); // dark
	    clrText = Color.rgb(255, 255, 255); // dark
     	clrSubtext = Color.rgb(97, 97, 97); // dark
	  }
	  else
	  {
	    strokeTop = Color.argb(51, 255, 255, 255); // light
	    // The light theme's bottom stroke is translucent black, while the dark theme's is opaque.
	    strokeBot = Color.argb(51, 0, 0, 0); // light
	    clrText = Color.rgb(24, 24, 24); // light
	    clrSubtext = Color.rgb(130,131,132); // light
	  }
	  
	  // Sub text on bottom
	  TextView boundView = (TextView)header.findViewById(R.id.pull_to_refresh_sub_text);
	  if (boundView != null)
	    boundView.setTextColor(clrSubtext);
	  
	  // Bound text
    boundView = (TextView)header.findViewById(R.id.pull_to_refresh_text);
    // Text size changes only on large and extra large layouts; elsewhere the size from the layout
    // is kept.
    if (boundView != null) {
      // Larger text on larger layouts
      if (Configuration.isXLargeLayout())
        boundView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
      else if (Configuration.isLargeLayout())
        boundView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
      
      boundView.setTextColor(clrText);
    }

	  // Top and bottom strokes
	  header.findViewById(R.id.top_stroke).setBackgroundColor(strokeTop);
	  // Unlike the texts, the strokes have no null check, so the header layout must contain both
	  // top_stroke and bottom_stroke.
	  header.findViewById(R.id.bottom_stroke).setBackgroundColor(strokeBot);
	}

}
