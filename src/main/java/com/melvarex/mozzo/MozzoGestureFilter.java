package com.melvarex.mozzo;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Turns the touch events of an activity into MozzoGestureListener calls, in screen coordinates.
 * A single tap that clicks a view is that view's and is not reported; any other single tap is
 * reported once it cannot be the first tap of a double tap. A fling
 * is a swipe in the direction of its larger velocity component.
 */
public class MozzoGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
	private Activity activity;
	private MozzoGestureListener listener;
	private GestureDetector detector;
	private ScaleGestureDetector scaleDetector;
	// Offset from window to screen coordinates of the current event.
	private float offsetX, offsetY;
	// Whether the last single tap clicked a view.
	private boolean tapClicked;

	public MozzoGestureFilter(Activity activity, MozzoGestureListener listener) {
		this.activity = activity;
		this.listener = listener;
		detector = new GestureDetector(activity, this);
		scaleDetector = new ScaleGestureDetector(activity, this);
	}

	public void onTouchEvent(MotionEvent me) {
		offsetX = me.getRawX() - me.getX();
		offsetY = me.getRawY() - me.getY();
		int action = me.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			listener.onTouchDown(me.getRawX(), me.getRawY());
		else if (action == MotionEvent.ACTION_UP)
			listener.onTouchUp();
		scaleDetector.onTouchEvent(me);
		detector.onTouchEvent(me);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		tapClicked = clicks(activity.getWindow().getDecorView(), e.getRawX(), e.getRawY());
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (!tapClicked)
			listener.onSingleTap(e.getRawX(), e.getRawY());
		return true;
	}

	/**
	 * Whether a visible view with a click listener lies under the screen point (x, y).
	 */
	private static boolean clicks(View view, float x, float y) {
		int[] place = new int[2];
		view.getLocationOnScreen(place);
		if (view.getVisibility() != View.VISIBLE || x < place[0] || y < place[1] || x >= place[0] + view.getWidth() || y >= place[1] + view.getHeight())
			return false;
		if (view.hasOnClickListeners())
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (clicks(((ViewGroup) view).getChildAt(i), x, y))
					return true;
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap(e.getRawX(), e.getRawY());
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent start, MotionEvent current, float dx, float dy) {
		if (start != null && !scaleDetector.isInProgress())
			listener.onScroll(dx, dy, start.getRawX(), start.getRawY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
		if (start == null)
			return false;
		int direction;
		if (Math.abs(velocityX) > Math.abs(velocityY))
			direction = velocityX < 0 ? 3 : 4;
		else
			direction = velocityY < 0 ? 1 : 2;
		listener.onSwipe(direction, start.getRawX(), start.getRawY(), velocityX, velocityY);
		return true;
	}

	public boolean onScale(ScaleGestureDetector detector) {
		listener.onScale(detector.getFocusX() + offsetX, detector.getFocusY() + offsetY, detector.getScaleFactor());
		return true;
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
