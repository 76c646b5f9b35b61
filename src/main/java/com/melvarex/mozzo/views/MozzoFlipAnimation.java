/*
 * Drives a slideshow view's flipFactor over the animation, for whichever of the in-page or
 * fullscreen view was given. A flipping view slides out toward direction; otherwise the offset
 * slides back to 0.
 */
package com.melvarex.mozzo.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapoView;

/**
 * Class used to perform the diaporama slide effect.
 *
 */
public class MozzoFlipAnimation extends Animation
{
	/**
	 * Target sign of flipFactor; MozzoDiapoView passes 1 or -1.
	 */
	private int direction;
	private MozzoDiapoView view;
	private MozzoFullscreenDiapoView fullscreenView;

	public MozzoFlipAnimation(int direction, MozzoDiapoView view)
	{
		this.direction = direction;
		this.view = view;
		this.fullscreenView = null;
	}
	
	public MozzoFlipAnimation(int direction, MozzoFullscreenDiapoView view)
	{
		this.direction = direction;
		this.fullscreenView = view;
		this.view = null;
	}
	
	/**
	 * Updates the flip factor of the view at each step of the animation.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		if(view != null)
		{
			// Only moves outward: with flipFactor -0.5 and direction -1 the offset stays put until
			// interpolatedTime passes 0.5, so the slide continues from where the drag left it.
			if(view.flipping)
			{
				if(direction == 1 && view.flipFactor < direction * interpolatedTime ||
				   direction == -1 && view.flipFactor > direction * interpolatedTime)
				{
					view.setFlipFactor(direction * interpolatedTime);
				}
			}
			else if((direction == 1 && view.flipFactor > (1 - interpolatedTime) * direction) ||
					(direction == -1 && view.flipFactor < (1 - interpolatedTime) * direction))
			{
				view.setFlipFactor((1 - interpolatedTime) * direction);
			}
		}
		else
		{
			if(fullscreenView.flipping)
			{
				if(direction == 1 && fullscreenView.flipFactor < direction * interpolatedTime ||
				   direction == -1 && fullscreenView.flipFactor > direction * interpolatedTime)
				{
					fullscreenView.setFlipFactor(direction * interpolatedTime);
				}
			}
			else if((direction == 1 && fullscreenView.flipFactor > (1 - interpolatedTime) * direction) ||
					(direction == -1 && fullscreenView.flipFactor < (1 - interpolatedTime) * direction))
			{
				fullscreenView.setFlipFactor((1 - interpolatedTime) * direction);
			}
		}
		
	}

}
