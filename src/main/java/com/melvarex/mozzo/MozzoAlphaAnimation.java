package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fade of goToPage: flipAlpha goes from 0 to 255 while the zoom goes from zoomFrom to zoomTo and
 * the shifts go back to 0. The page itself is switched by MozzoMagView.onAnimationEnd.
 */
public class MozzoAlphaAnimation extends Animation {
	private MozzoMagView magView;
	private float zoomFrom;
	private float zoomTo;
	private float org_shiftX;
	private float org_shiftY;

	public MozzoAlphaAnimation(MozzoMagView magView, float from, float to) {
		this.magView = magView;
		this.zoomFrom = from;
		this.zoomTo = to;
		org_shiftX = magView.shiftX;
		org_shiftY = magView.shiftY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		magView.flipAlpha = (int) (255 * interpolatedTime);
		magView.currentZoom = zoomFrom + (zoomTo - zoomFrom) * interpolatedTime;
		magView.shiftX = org_shiftX * (1 - interpolatedTime);
		magView.shiftY = org_shiftY * (1 - interpolatedTime);
		magView.computeDimension(magView.parentWidth, magView.parentHeight);
		magView.requestLayout();
	}
}
