/*
 * Animation that drives the magazine view's page-flip fields, fading alpha in and sliding the page
 * by its width in the direction given by sens, and requesting a layout each frame so the view
 * picks up the new values.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoTranslatePageAnimation extends Animation {
	private int sens; 
	private MozzoMagView magView;
	
	public MozzoTranslatePageAnimation(MozzoMagView _magView,int _sens)
	{
		sens = _sens;
		magView=_magView;
	}
	
	@Override
    protected void applyTransformation( float interpolatedTime, Transformation t ) {
        // Values grow with progress (0.5 gives alpha 127 and half the width) until 95%, then jump
        // to full values and restore default filtering.
        if(interpolatedTime<0.95f){
        	magView.flipAlpha = (int)(255*interpolatedTime);
        	magView.translateXForFlip = magView.magWidth * interpolatedTime * sens;
        }else{
        	magView.flipAlpha = 255;
        	magView.translateXForFlip = magView.magWidth *  sens;
        	  	
        	magView.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
        }
        
        magView.requestLayout();
     }
}
