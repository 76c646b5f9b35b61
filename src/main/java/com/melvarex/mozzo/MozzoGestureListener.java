package com.melvarex.mozzo;

/**
 * Receives the gestures recognised by MozzoGestureFilter, in screen coordinates. Swipe directions
 * are 1 up, 2 down, 3 left and 4 right.
 */
public interface MozzoGestureListener {
	public void onSingleTap(float x, float y);
	public void onDoubleTap(float x, float y);
	public void onScroll(float dx, float dy, float startX, float startY);
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
	public void onScale(float focusX, float focusY, float factor);
	public void onTouchDown(float x, float y);
	public void onTouchUp();
}
