/*
 * Contract between the magazine view and its interactive component views: each reports its
 * component and page, handles tap, scroll, scale, swipe and touch gestures, and declares through
 * the accept methods which of them it takes.
 */
package com.melvarex.mozzo.views;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.data.MozzoPage;

public interface MozzoIACView 
{
	public MozzoIAComponent getComponent();
	public MozzoPage getPage();
	public boolean onSingleTap(float x, float y);
	public boolean onDoubleTap(float x, float y);
	public boolean onScale(float x, float y, float scale);
	public boolean onScroll(float dx, float dy, float startX, float startY);
	public boolean onTouchUp();
	public boolean onTouchDown(float x, float y);
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
	public void layout();
	public void unload();
	/**
	 * Receives progress of the in effect animation.
	 */
	public void setEffectInterpolation(float value);
	public boolean acceptSwipe();
	public boolean acceptDoubleTap();
	public boolean acceptScale();
	public boolean acceptScroll();
	public boolean acceptTouchUp();
	public boolean acceptTouchDown();
	public MozzoBitmap getMasking();
	public void setMasking(MozzoBitmap mBmp);
}
