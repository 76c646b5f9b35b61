package com.melvarex.mozzo.generic;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation handing a value going from "from" to "to" to its listener.
 */
public class SimpleInterpolator extends Animation {
	private SimpleInterpolatorListener listener;
	private float from;
	private float to;

	public SimpleInterpolator(SimpleInterpolatorListener listener, float from, float to) {
		this.listener = listener;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		listener.valueInterpolated(from + (to - from) * interpolatedTime);
	}
}
