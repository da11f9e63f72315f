package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ViewPager, under the name the app's layouts and code use.
 */
public class TvViewPager extends ViewPager
{
	public TvViewPager(Context context)
	{
		super(context);
	}

	public TvViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
