package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fling of a zoomed page: the shifts move by the velocity, which decays to 0 at the end.
 */
public class MozzoScrollAnimation extends Animation {
	private float velocityX;
	private float velocityY;
	private MozzoMagView magView;

	public MozzoScrollAnimation(float velocityX, float velocityY, MozzoMagView magView) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.magView = magView;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		magView.shiftX += velocityX * (1 - interpolatedTime);
		magView.shiftY += velocityY * (1 - interpolatedTime);
		magView.clipShifts();
		magView.requestLayout();
	}
}
