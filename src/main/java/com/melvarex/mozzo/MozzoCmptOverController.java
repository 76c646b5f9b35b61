package com.melvarex.mozzo;

import android.view.View;

/**
 * A component laid over the reader by MozzoReaderController. Its gesture handlers return true when
 * they consume the gesture.
 */
public interface MozzoCmptOverController {
	public void layout(MozzoReaderController controller);
	public void measure(MozzoReaderController controller, int width, int height);
	public void destroy();
	public View getView();
	public boolean onSingleTap(float x, float y);
	public boolean onDoubleTap(float x, float y);
	public boolean onScroll(float dx, float dy, float startX, float startY);
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
	public boolean onScale(float focusX, float focusY, float factor);
}
