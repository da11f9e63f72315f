/*
 * Scales its drawable uniformly to the view's width, anchored at the top-left, by rewriting the
 * image matrix whenever the frame is set.
 */
package com.handmark.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.handmark.mpp.debug.Diagnostics;

public class CenterTopImageView extends ImageView
{
	private static final String TAG = "CenterTopImageView";
	
	public CenterTopImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CenterTopImageView(Context context)
	{
		super(context, null);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b)
	{
		Matrix mMatrix = getImageMatrix();
		if (mMatrix != null)
		{
			if (getDrawable() != null)
			{
				// The new frame's width; getWidth() still holds the previous one here.
				float scaleSize = (float)(r - l)/getDrawable().getIntrinsicWidth();
				// The pivot (0,0) keeps the top edge fixed. For example, a 240-wide drawable in a
				// 480-wide frame gets scale 2, and any extra height extends below.
				mMatrix.setScale(scaleSize, scaleSize, 0, 0);
				setImageMatrix(mMatrix);
			}
			else
			{
				Diagnostics.w(TAG, "getDrawable()==null");
			}
		}
		else
		{
			Diagnostics.w(TAG, "matrix==null");
		}
		return super.setFrame(l, t, r, b);
	}

}
