package com.handmark.view.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.handmark.mmlib.R;

import java.util.WeakHashMap;

/**
 * Shows and hides views with the app's animations. A view shown ("in", fade in) is VISIBLE at once;
 * a view hidden ("out", fade out) is GONE when its animation ends. The end is timed on the main
 * looper, so it comes even for a view that is not drawn, and the final visibility is set before the
 * caller's onAnimationEnd runs. A newer animation of the same view replaces the pending end.
 */
public final class AnimationUtils
{
	private static final long QUICK_FADE = 150;
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final WeakHashMap<View, Runnable> sPendingEnds = new WeakHashMap<View, Runnable>();

	private AnimationUtils()
	{
	}

	private static void animate(final View view, int animId, final boolean show, final AnimationListener listener, long delay, long duration)
	{
		final Animation animation = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animId);
		if (duration >= 0)
			animation.setDuration(duration);
		animation.setStartOffset(delay);
		Runnable end = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (sPendingEnds)
				{
					sPendingEnds.remove(view);
				}
				if (!show)
					view.setVisibility(View.GONE);
				if (listener != null)
					listener.onAnimationEnd(animation);
			}
		};
		synchronized (sPendingEnds)
		{
			Runnable previous = sPendingEnds.put(view, end);
			if (previous != null)
				sHandler.removeCallbacks(previous);
		}
		view.clearAnimation();
		if (show)
			view.setVisibility(View.VISIBLE);
		if (listener != null)
			listener.onAnimationStart(animation);
		view.startAnimation(animation);
		sHandler.postDelayed(end, delay + animation.getDuration());
	}

	public static void slideInUp(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.slide_in_from_bottom, true, listener, delay, -1);
	}

	public static void slideOutDown(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.slide_out_to_bottom, false, listener, delay, -1);
	}

	public static void slideInDown(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.slide_in_from_top, true, listener, delay, -1);
	}

	public static void slideOutUp(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.slide_out_to_top, false, listener, delay, -1);
	}

	public static void slideInFromRight(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.slide_in_right, true, listener, delay, -1);
	}

	public static void slideOutToRight(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.slide_out_right, false, listener, delay, -1);
	}

	public static void fadeIn(View view, AnimationListener listener, long delay, long duration)
	{
		animate(view, R.anim.alpha_in_slow, true, listener, delay, duration);
	}

	public static void fadeOut(View view, AnimationListener listener, long delay, long duration)
	{
		animate(view, R.anim.alpha_out, false, listener, delay, duration);
	}

	public static void quickFadeIn(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.alpha_in_fast, true, listener, delay, QUICK_FADE);
	}

	public static void quickFadeOut(View view, AnimationListener listener, long delay)
	{
		animate(view, R.anim.alpha_out_fast, false, listener, delay, QUICK_FADE);
	}

	/** The next page slides in from the right over the current one, which then goes. */
	public static void showForwardAnimation(View in, View out)
	{
		animate(in, R.anim.slide_in_right, true, null, 0, -1);
		animate(out, R.anim.alpha_out_fast, false, null, 0, -1);
	}

	/** The current page slides out to the right, uncovering the previous one. */
	public static void showBackwardAnimation(View in, View out)
	{
		animate(in, R.anim.alpha_in_fast, true, null, 0, -1);
		animate(out, R.anim.slide_out_right, false, null, 0, -1);
	}
}
