/*
 * Drives the mag view's zoom: each animation frame writes currentZoom and shiftX/shiftY, then
 * recomputes layout. The constructor stores the reference point as an offset from the mag center.
 * For a zoom-in it re-derives that offset so the final shift stays inside the page bounds.
 * applyTransformation interpolates the zoom linearly and posts the update to the view, where
 * dimensions are recomputed, laid out and redrawn.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoZoomAnimation extends Animation {
	/**
	 * org_width and org_height are offsets of the reference point from the mag center, not sizes.
	 * The zoom-in shift is org * (1 - zoom), which holds that point in place.
	 */
	private float zoomFrom;
	private float zoomTo;
	private boolean center;
	private float org_width;
	private float org_height;
	private float org_shiftX;
	private float org_shiftY;
	
	private MozzoMagView magView;

	public MozzoZoomAnimation(float from, float to, float x_ref, float y_ref, boolean center, MozzoMagView magView) {
		this.zoomFrom = from;
		this.zoomTo = to;
		this.magView = magView;
		this.center = center;
		
		// ">>1" halves the mag size, e.g. magWidth 800 and x_ref 600 give offset 200.
		org_width = x_ref-(magView.magWidth>>1);
		org_height = y_ref-(magView.magHeight>>1);
		
		org_shiftX = magView.shiftX;
		org_shiftY = magView.shiftY;
		
		//If zoom animation, verify if it is possible to display the full parent div
		if (from < to) {
			// Shift at the target zoom, e.g. 200 - 200 * 2 = -200.
			final float shiftX = org_width - org_width * to;
			final float shiftY = org_height - org_height * to;
			
			//Compute magwidth and magheight
			float ratio;
			// In landscape two pages sit side by side, so width doubles. E.g. a 600x800 file gives
			// ratio 1200/800 = 1.5.
			ratio = (float) (magView.parentWidth > magView.parentHeight ? 2*magView.mzFile.width : magView.mzFile.width)/magView.mzFile.height;
			// Fits width first and caps by height. E.g. a 1280x800 parent gives h = 853 > 800, so
			// h = 800 and w = 1200.
			float w = 1 * magView.parentWidth;
			float h = w / ratio;
			if (h > 1 * magView.parentHeight) {
				h = 1 *magView.parentHeight;
				w = h * ratio;
			}
			
			int magWidth = (int)( w * to);
			int magHeight = (int)(h * to);
			// When the zoomed height exactly fills the view, the padding is removed and the width
			// is recomputed from the ratio.
			if (magHeight == magView.getMeasuredHeight()) {
				magHeight = magHeight - magView.padding;
				magWidth = (int)(magHeight * ratio);
			}

			boolean changeOrgWidth = false;
			boolean changeOrgHeight = false;
			float finalShiftX = 0;
			float finalShiftY = 0;
			
			// A page wider than the view is clamped to plus or minus half the overflow. E.g. 2400
			// vs 1280 gives a bound of 560, so shift -700 becomes -560. A narrower page is
			// centered with shift 0.
			if (magWidth > magView.getWidth()) {
				if (shiftX > (magWidth - magView.getWidth()) >> 1) {
					finalShiftX = (magWidth - magView.getWidth()) >> 1;
					changeOrgWidth = true;
				} else if (shiftX < (magView.getWidth() - magWidth) >> 1) {
					finalShiftX = (magView.getWidth() - magWidth) >> 1;
					changeOrgWidth = true;
				}
			} else {
				finalShiftX = 0;
				changeOrgWidth = true;
			}
			
			if (magHeight > magView.getHeight()) {
				if (shiftY > (magHeight - magView.getHeight()) >> 1) {
					finalShiftY = (magHeight - magView.getHeight()) >> 1;
					changeOrgHeight = true;
				} else if (shiftY < (magView.getHeight() - magHeight) >> 1) {
					finalShiftY = (magView.getHeight() - magHeight) >> 1;
					changeOrgHeight = true;
				}
			} else {
				finalShiftY = 0;
				changeOrgHeight = true;
			}

			// Back-solves the offset so org * (1 - to) lands exactly on the clamped shift at the
			// last frame.
			if (changeOrgWidth)
				org_width = finalShiftX / (1.0f - to);
			if (changeOrgHeight)
				org_height = finalShiftY / (1.0f - to);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear zoom, e.g. from 1 to 2 at t = 0.25 gives 1.25.
		final float zoomRatio = zoomFrom + (zoomTo - zoomFrom) * interpolatedTime;
		final float interpolatedTimeF = interpolatedTime; 
		// Values are captured as finals so each posted runnable applies its own frame's zoom and
		// time on the view's thread.
		magView.post(new Runnable() {
			public void run() {
				magView.currentZoom = zoomRatio;
				
				if (zoomFrom < zoomTo) {
					magView.shiftX = org_width - org_width * zoomRatio;
					magView.shiftY = org_height - org_height * zoomRatio;
				//Quickview zooming out => apply quickview animation

				} else if (MozzoZoomAnimation.this.center){
					// Zooming out with center set slides the shift linearly from its start value
					// to 0. Without center, the shift is left as it was.
					magView.shiftX = org_shiftX - org_shiftX * interpolatedTimeF;
					magView.shiftY = org_shiftY - org_shiftY * interpolatedTimeF;
				}
				
				// This method only ever sets filtering off, during the middle 80 percent of the
				// animation.
				if (interpolatedTimeF > 0.1 && interpolatedTimeF < 0.9) {
					magView.filteringOn = false;
				}
				// Layout must be recomputed after both zoom and shift are written, before
				// invalidate redraws.
				magView.computeDimension(magView.parentWidth, magView.parentHeight);
				magView.doLayout();
				magView.invalidate();
			}
		});
	}
}
