/*
 * Styles a ListView to match the stored application theme. The background, selector and divider
 * take their dark variant only when the theme is APP_THEME_DARK, and their light variant for any
 * other value.
 */
package com.handmark.utils;

import android.graphics.Color;
import android.widget.ListView;

import com.handmark.mmlib.R;

public class Helper
{

  public static void updateListViewTheme(ListView lv, boolean show_divider, boolean clear_background)
  {
    if (lv != null)
    {
      lv.setCacheColorHint(0x00000000);
    	if (Preferences.getApplicationTheme(lv.getContext()) == Preferences.APP_THEME_DARK)
    	{
    		// A true clear_background paints a solid color, while false removes the background
    		// drawable.
    		if (clear_background)
      		lv.setBackgroundColor(Color.rgb(0x18, 0x18, 0x18));
    		else
    			lv.setBackgroundDrawable(null);
    		lv.setSelector(R.drawable.list_selector_holo_light);
    		// Shown dividers are 2 pixels high; hiding them sets the height to 0 instead of
    		// removing the drawable.
    		if (show_divider)
    		{
	      	lv.setDivider(lv.getResources().getDrawable(R.drawable.tv_items_divider_dk));
	      	lv.setDividerHeight(2);
    		}
    		else
    			lv.setDividerHeight(0);
    	}
    	else
    	{
    		if (clear_background)
      		lv.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
    		else
    			lv.setBackgroundDrawable(null);
    		lv.setSelector(R.drawable.list_selector_holo_dark);
    		if (show_divider)
      	{
	      	lv.setDivider(lv.getResources().getDrawable(R.drawable.tv_items_divider_lt));
	      	lv.setDividerHeight(2);
      	}
      	else
    			lv.setDividerHeight(0);
    	}
    }
  }

}
