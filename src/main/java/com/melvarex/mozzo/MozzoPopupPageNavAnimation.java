/*
 * Drives controller.slidePageNav over the animation's run and asks for a new layout on every
 * frame, so the navigator's position follows the value; opening picks the direction.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides the page navigator in (slidePageNav from 0 to 1) or out (from 1 to 0).
 */
public class MozzoPopupPageNavAnimation extends Animation {
	private MozzoReaderController controller;
	private boolean opening;

	public MozzoPopupPageNavAnimation(MozzoReaderController controller, boolean opening) {
		this.controller = controller;
		this.opening = opening;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Closing runs time backwards: a quarter of the way through, slidePageNav is 0.75.
		controller.slidePageNav = opening ? interpolatedTime : 1 - interpolatedTime;
		controller.requestLayout();
	}
}
