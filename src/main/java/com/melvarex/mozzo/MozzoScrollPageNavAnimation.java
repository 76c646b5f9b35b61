package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fling of the page navigator strip: a leftward velocity moves the strip on to later pages, and
 * the velocity decays to 0 at the end.
 */
public class MozzoScrollPageNavAnimation extends Animation {
	private float velocity;
	private MozzoPagesNavigator pageNav;

	public MozzoScrollPageNavAnimation(float velocity, MozzoPagesNavigator pageNav) {
		this.velocity = velocity;
		this.pageNav = pageNav;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		pageNav.shiftX -= (int) (velocity * (1 - interpolatedTime));
		pageNav.clipShift();
		pageNav.postInvalidate();
	}
}
