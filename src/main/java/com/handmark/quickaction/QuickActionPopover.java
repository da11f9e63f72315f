/*
 * Shows a popup of action rows anchored to a view. Callers add ActionItems or one replacement view
 * and set options, then call show(). show() fills the tracks container, measures and clamps the
 * root to the screen, chooses x from the anchor and the animation style, and places the popup
 * above or below the anchor by free space. It then shifts the position by the screen offset of the
 * anchor's top ancestor. The last window shown is stored in gWindow, so the static dismissPopover
 * can close it. onConfigurationChanged re-caps the scroller height.
 */
package com.handmark.quickaction;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.handmark.mmlib.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

public class QuickActionPopover extends CustomPopupWindow
{
	public final static int ANIM_GROW_FROM_LEFT = 1;
	public final static int ANIM_GROW_FROM_RIGHT = 2;
	public final static int ANIM_GROW_FROM_CENTER = 3;
	public final static int ANIM_REFLECT = 4;
	public final static int ANIM_AUTO = 5;

	protected final View root;
	protected final Context context;
	protected final LayoutInflater inflater;
	protected ViewGroup mTrack;
	protected ScrollView scroller;

	protected boolean alignBottom = false;
	protected View singleActionView = null;
	protected int requiredWidth = 0;
	protected int requiredHeight = 0;
	protected int animStyle;

	Rect anchorRect;
	int rootWidth;
	int rootHeight;
	int xPos;
	/**
	 * A value of -1 means no vertical position yet. show() computes one only while the value is
	 * -1, so a second show() of the same popover keeps the first yPos.
	 */
	int yPos = -1;

	protected ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();

	/**
	 * Static: it closes whichever window show() recorded last, which may belong to a different
	 * instance.
	 */
	public static void dismissPopover()
	{
		if (gWindow != null)
		{
			gWindow.dismiss();
		}
	}
	
	/**
	 * Values above 0 override the measured size in show(), and requiredWidth also becomes the
	 * width of each row in createActionList.
	 */
	public void setRequiredDimensions(int width, int height)
	{
		requiredWidth = width;
		requiredHeight = height;
	}

	public QuickActionPopover(View anchor)
	{
		this(anchor, R.layout.quickaction_popup_day);
	}

	public QuickActionPopover(View anchor, int layoutId)
	{
		super(anchor);

		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = (ViewGroup) inflater.inflate(layoutId, null);

		setContentView(root);

		// The layout must contain R.id.scroller, because show() reads the scroller's layout params
		// without a null check.
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		scroller = (ScrollView) root.findViewById(R.id.scroller);

		animStyle = ANIM_AUTO;
	}

	public void setAnimStyle(int animStyle)
	{
		this.animStyle = animStyle;
	}
	
	public void setAlignBottom()
	{
		alignBottom = true;
	}

	public void addActionItem(ActionItem action)
	{
		actionList.add(action);
	}
	
	public int getActionItemCount()
	{
		return actionList.size();
	}

	public void setSingleActionView(View view)
	{
		singleActionView = view;
	}

	/**
	 * The cap is the screen height minus 96dip, so on a 800px screen where 96dip is 144px the cap
	 * is 656. An over-cap height is clamped directly; otherwise the root is remeasured and
	 * clamped, and the scroller takes the result.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (root != null)
		{
			int screenHeight = com.handmark.mpp.data.Configuration.getScreenHeight();
			int maxHeight = screenHeight - Utils.getDIP(96);

			if (rootHeight > maxHeight)
			{
				rootHeight = maxHeight;
				View v = root.findViewById(R.id.scroller);
				if (v != null)
				{
					v.getLayoutParams().height = rootHeight;
				}
			}
			else
			{
				root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rootHeight = root.getMeasuredHeight();

				if (rootHeight > maxHeight)
				{
					rootHeight = maxHeight;
				}

				View v = root.findViewById(R.id.scroller);
				if (v != null)
				{
					v.getLayoutParams().height = rootHeight;
				}
			}
		}
	}

	public void show()
	{
		preShow();

		// determine rect of anchor
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// anchorRect is in screen coordinates, taken from getLocationOnScreen plus the anchor's
		// size.
		anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		createActionList();

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		rootHeight = root.getMeasuredHeight();
		rootWidth = root.getMeasuredWidth();

		int screenWidth = com.handmark.mpp.data.Configuration.getScreenWidth();
		int screenHeight = com.handmark.mpp.data.Configuration.getScreenHeight();

		int maxHeight = screenHeight - Utils.getDIP(96);

		if (rootHeight > maxHeight)
		{
			rootHeight = maxHeight;
			View v = root.findViewById(R.id.scroller);
			if (v != null)
			{
				v.getLayoutParams().height = rootHeight;
			}
		}

		if (rootWidth > screenWidth)
			rootWidth = screenWidth;
		if (rootHeight > screenHeight)
			rootHeight = screenHeight;

		// The required sizes are applied after the screen clamps, so they can exceed the screen.
		if (requiredWidth > 0)
			rootWidth = requiredWidth;
		if (requiredHeight > 0)
			rootHeight = requiredHeight;

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth)
		{
			xPos = anchorRect.right - rootWidth;
		}
		else
		{
			// An anchor wider than the popup lets the style choose left, right or centered
			// alignment within the anchor.
			if (anchor.getWidth() > rootWidth)
			{
				if (animStyle == ANIM_GROW_FROM_LEFT)
					xPos = anchorRect.left;
				else if (animStyle == ANIM_GROW_FROM_RIGHT)
					xPos = anchorRect.right - rootWidth;
				else
					xPos = anchorRect.centerX() - (rootWidth / 2);
			}
			else
			{
				if (animStyle == ANIM_GROW_FROM_RIGHT)
				{
					xPos = anchorRect.right - rootWidth;
				}
				else
				{
					// ANIM_GROW_FROM_LEFT and AUTO use this
					xPos = anchorRect.left;
				}
			}
		}

		// determine whether to show above or below anchor view
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// The popup goes above when there is more room above than below; a tie puts it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		// alignBottom puts the popup's bottom at the anchor's bottom. If that top would be 0 or
		// less, yPos stays -1, dyTop is not positive, and the branch below pins yPos at 15.
		if (alignBottom)
		{
			dyTop = anchorRect.bottom - rootHeight;

			if (dyTop > 0)
				yPos = dyTop;
			onTop = true;
		}

		if (yPos == -1)
		{
			if (onTop)
			{
				// When there is not enough room above, the popup is pinned 15px from the top; when
				// placed below, it overlaps the anchor's bottom by 15px.
				if (rootHeight > dyTop)
				{
					yPos = 15;
				}
				else
				{
					yPos = anchorRect.top - rootHeight;
				}
			}
			else
			{
				yPos = anchorRect.bottom - 15;
			}
		}

		if (requiredHeight > 0)
		{
			if (null != scroller)
				scroller.getLayoutParams().height = requiredHeight;
		}

		// When the scroller would run past the screen, it shrinks so the popup ends 24dip above
		// the bottom: a screen 800 high with yPos 600 and 24dip of 36px gives a height of 164.
		if (yPos + scroller.getLayoutParams().height > screenHeight)
		{
			int height = screenHeight - yPos - Utils.getDIP(24);
			scroller.getLayoutParams().height = height;
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		View saveParent = null;
		View parent = (View) anchor.getParent();
		// Climbs to the topmost ancestor that is still a View, which is the root of the anchor's
		// window.
		while (parent != null)
		{
			// if we're on the screen, this is still a candidate for 
			// absolute coordinates
			saveParent = parent;

			// if I can go up further, then continue
			ViewParent v = parent.getParent();
			if (v instanceof View)
			{
				parent = (View) v;
			}
			else
			{
				// quit because we've hit the window
				parent = null;
			}
		}

		// if we have a parent other than the top of the window, 
		// adjust the popup x/y with the parent's position. xPos and yPos keep screen
		// coordinates, so a later show does not subtract the offset again.
		location[0] = location[1] = 0;
		if (saveParent != null)
		{
			saveParent.getLocationOnScreen(location);
		}

		// The popup is shown at the stored screen position minus the top ancestor's screen offset:
		// an ancestor at (0, 50) turns yPos 300 into 250.
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos - location[0], yPos - location[1]);
		gWindow = window;
	}

	/**
	 * AUTO splits the screen into quarters by the anchor's center. On a 480-wide screen, x ≤ 120
	 * grows from the left, 121..359 from the center, and 360 and up from the right. A style value
	 * outside the five constants leaves the animation unchanged.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop)
	{
		switch (animStyle)
		{
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			if (requestedX <= screenWidth / 4)
			{
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			}
			else if (requestedX > screenWidth / 4 && requestedX < screenWidth / 4 * 3)
			{
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			}
			else
			{
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	private void createActionList()
	{
		// Rows of an earlier show are dropped first. A single view replaces the whole action list.
		mTrack.removeAllViews();
		if (singleActionView != null)
		{
			mTrack.addView(singleActionView);
			mTrack.requestLayout();
			return;
		}
		// Items whose getView returns null are skipped; with requiredWidth set, every row is
		// forced to that width.
		for (ActionItem item : actionList)
		{
			View view = item.getView(this, mTrack);

			if (view != null)
			{
				if (requiredWidth > 0)
					mTrack.addView(view, new ViewGroup.LayoutParams(requiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				else
					mTrack.addView(view);
			}
		}
	}
}
