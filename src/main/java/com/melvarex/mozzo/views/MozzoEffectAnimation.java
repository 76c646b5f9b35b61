package com.melvarex.mozzo.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Hands the progress of an effect, from 0 to 1, to a component view.
 */
public class MozzoEffectAnimation extends Animation {
	private MozzoIACView view;

	public MozzoEffectAnimation(MozzoIACView view) {
		this.view = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		view.setEffectInterpolation(interpolatedTime);
	}
}
