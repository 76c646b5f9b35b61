package com.melvarex.mozzo;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touch events of an activity into MozzoGestureListener calls, in screen coordinates.
 * A single tap is reported only once it cannot be the first tap of a double tap; a fling is a
 * swipe in the direction of its larger velocity component.
 */
public class MozzoGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
	private MozzoGestureListener listener;
	private GestureDetector detector;
	private ScaleGestureDetector scaleDetector;
	// Offset from window to screen coordinates of the current event.
	private float offsetX, offsetY;

	public MozzoGestureFilter(Activity activity, MozzoGestureListener listener) {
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
	public boolean onSingleTapConfirmed(MotionEvent e) {
		listener.onSingleTap(e.getRawX(), e.getRawY());
		return true;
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
