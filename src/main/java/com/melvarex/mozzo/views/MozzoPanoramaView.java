/*
 * Draws a panorama picture inside an interactive component's zone and pans it sideways with a
 * drag, wrapping around. layout places the view and builds a mask when the canvas is hardware
 * accelerated and the zone is not a rectangle. It then either starts a one-second entry effect or
 * marks the view ready. While the effect runs, setEffectInterpolation feeds onDraw a factor that
 * it turns into an alpha or a push offset, until onAnimationEnd sets ready. Once ready, onScroll
 * keeps panX within one scaled picture width, and onDraw tiles copies of the picture from that
 * pan; unload cancels the effect and releases the picture and mask.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Panorama;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;

/**
 * View showing a 360 picture in the component's zone. The picture fills the zone's height and a
 * horizontal drag pans it; it repeats on both sides, so the pan wraps around.
 */
public class MozzoPanoramaView extends View implements MozzoIACView, Animation.AnimationListener
{
	public MozzoPage page;
	/**
	 * Supplies the picture name, effect, zone, back colour and opacity, all read again on every
	 * draw.
	 */
	public MozzoIAC_Panorama component;
	/**
	 * Supplies the pictogram ratios for clipping and the zooming flag that turns bitmap filtering
	 * off.
	 */
	public MozzoMagView magView;
	/** Horizontal pan in view pixels, kept within one picture width. */
	public float panX = 0;
	/**
	 * Mask bitmap, used only on accelerated canvases for zones whose mask type is not "rectangle";
	 * it is reassigned in onDraw and through setMasking.
	 */
	public MozzoBitmap masking = null;

	/** In-effect progress from 0 to 1; -1 until the effect starts. */
	private float effectFactor = -1;
	/**
	 * False until the entry effect ends, or from the first layout when there is no effect; while
	 * false, drags are ignored and the effect factor shapes the drawing.
	 */
	private volatile boolean ready = false;
	/**
	 * Refreshed on each layout and draw; it chooses between software clipping and the mask
	 * overlay.
	 */
	private boolean hardwareAcc = false;

	public MozzoPanoramaView(Context context, MozzoPage page, MozzoIAC_Panorama component, MozzoMagView magView)
	{
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		// Everything below, including the clip that setClipping may set, is undone by
		// restoreToCount at the end.
		int nSaveCount = canvas.save();
		Paint filtering = new Paint();
		int nShiftX = 0;
		int nShiftY = 0;

		// Software canvases clip to the zone here; accelerated ones get the mask overlay after the
		// picture instead.
		if(!hardwareAcc)
			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);

		// At effectFactor 0.25, an Alpha effect draws at (int)(255 * 0.25) = 63, and PushLeft on a
		// 400-wide view shifts by -(int)(0.75 * 400) = -300, so the picture slides in from the
		// left.
		if(!ready && effectFactor != -1)
		{
			if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
				filtering.setAlpha((int)(255 * effectFactor));
			else if(component.effect.equals("PushLeft"))
				nShiftX = -(int)((1 - effectFactor) * getWidth());
			else if(component.effect.equals("PushRight"))
				nShiftX = (int)((1 - effectFactor) * getWidth());
			else if(component.effect.equals("PushTop"))
				nShiftY = -(int)((1 - effectFactor) * getHeight());
			else if(component.effect.equals("PushBottom"))
				nShiftY = (int)((1 - effectFactor) * getHeight());
		}
		else if(!magView.zooming)
		{
			// Smooth scaling is used only outside the effect and while the magazine is not
			// zooming.
			filtering.setFilterBitmap(true);
			filtering.setAntiAlias(true);
		}

		if(component.opacity > 0)
		{
			Paint paint = new Paint();
			paint.setColor(component.backColor);
			// Opacity is a percentage: 50 gives 50 * 255 / 100 = 127, and 100 or more gives 255.
			paint.setAlpha(component.opacity < 100 ? component.opacity * 255 / 100 : 255);
			canvas.drawRect(nShiftX, nShiftY, getWidth() + nShiftX, getHeight() + nShiftY, paint);
		}

		try
		{
			MozzoBitmap picture = MozzoBitmapManager.instance.getFromZip(component.picture360, null);
			// Nothing is drawn before the view has a height, since the scaled width depends on it.
			if(picture != null && getHeight() > 0)
			{
				// The picture is scaled to the view height; copies are drawn side by side from the
				// wrapped pan until the view is covered.
				float width = (float)picture.width * getHeight() / picture.height;
				// A 1024x200 picture in a 188-high view is 962.56 wide; with panX 100 the first
				// copy starts at 100 - 962.56 = -862.56, so the left edge is covered whatever the
				// pan.
				float x = wrap(panX, width) - width;
				// Copies keep coming until one starts at or past the right edge; a 280-wide view
				// starting at -862.56 needs the copies at -862.56 and 100.
				while(x < getWidth())
				{
					Matrix m = new Matrix();
					// FILL stretches the bitmap to its slot, but the slot already keeps the
					// picture's aspect ratio.
					m.setRectToRect(new RectF(0, 0, picture.width, picture.height), new RectF(x + nShiftX, nShiftY, x + width + nShiftX, getHeight() + nShiftY), Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(picture.bmp, m, filtering);
					x += width;
				}
				picture.lock = false;
			}
		}
		catch(IOException ex)
		{
			Log.e("MOZZO", "IOException caught while drawing panorama", ex);
		}

		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			// The first draw without a mask builds one; later draws take whatever lockBitmap
			// returns, which may be null, so the check below covers both paths.
			if(masking == null)
			{
				try
				{
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				}
				catch(IOException ioEx)
				{
					Log.e("MOZZO", "IOException caught while generating mask for panorama view");
				}
			}
			else
				masking = MozzoBitmapManager.instance.lockBitmap(masking);

			if(masking != null)
			{
				BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				Matrix m = new Matrix();
				// The shader stretches the mask to the whole view; CLAMP repeats its edge pixels
				// if the rectangle reaches past it.
				m.setScale((float)getWidth() / masking.width, (float)getHeight() / masking.height);
				shader.setLocalMatrix(m);
				Paint paint = new Paint();
				paint.setShader(shader);
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				masking.lock = false;
			}
		}

		canvas.restoreToCount(nSaveCount);
	}

	/**
	 * Brings value into [0, width).
	 */
	private static float wrap(float value, float width)
	{
		// Java's % keeps the dividend's sign, so the width is added and the modulo taken again:
		// wrap(-100, 963) = 863, and wrap(1063, 963) = 100.
		return ((value % width) + width) % width;
	}

	@Override
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

		// The mask is rebuilt on every layout, whereas onDraw builds one only when none is held.
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			try
			{
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			}
			catch(IOException ioEx)
			{
				Log.e("MOZZO", "IOException caught while generating mask for panorama view");
			}
		}

		// With an effect other than "None", a 1000 ms animation drives setEffectInterpolation and
		// ends in onAnimationEnd; with no effect the view is ready at once. When effectFactor is
		// already set, neither branch runs.
		if(!ready)
		{
			if(effectFactor == -1 && component.effect != null && !component.effect.equals("None"))
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				startAnimation(oEffect);
			}
			else if(component.effect == null || component.effect.equals("None"))
				ready = true;
		}
	}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY)
	{
		// Drags made during the effect are consumed without panning, since true is returned either
		// way.
		if(ready)
		{
			MozzoBitmap picture = MozzoBitmapManager.instance.findFromZip(component.picture360);
			// Subtracting the scroll distance moves the picture with the finger: a 100 px drag to
			// the left gives -100, which wraps to 962.56 - 100 = 862.56.
			panX -= x;
			// When findFromZip returns null, panX is left unwrapped.
			if(picture != null)
			{
				panX = wrap(panX, (float)picture.width * getHeight() / picture.height);
				picture.lock = false;
			}
			postInvalidate();
		}
		return true;
	}

	@Override
	public void unload()
	{
		// Cancelling stops further interpolation calls from reaching a view being unloaded.
		if(getAnimation() != null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}
		destroyDrawingCache();
		MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.picture360);
		if(bmp != null)
			MozzoBitmapManager.instance.unload(bmp);
		if(masking != null)
			MozzoBitmapManager.instance.unload(masking);
	}

	@Override
	public void setEffectInterpolation(float factor)
	{
		// The factor runs from 0 to 1 over the effect; onDraw reads it only while ready is false.
		effectFactor = factor;
		postInvalidate();
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// From now on onDraw ignores effectFactor and drags pan the picture.
		ready = true;
		postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public MozzoIAComponent getComponent() { return component; }

	@Override
	public MozzoPage getPage() { return page; }

	/**
	 * Scroll and swipe are claimed, and onSwipe consumes a swipe without acting, so horizontal
	 * drags pan this view.
	 */
	@Override
	public boolean acceptScroll() { return true; }

	@Override
	public boolean acceptSwipe() { return true; }

	@Override
	public boolean acceptDoubleTap() { return false; }

	@Override
	public boolean acceptScale() { return false; }

	@Override
	public boolean acceptTouchUp() { return false; }

	@Override
	public boolean acceptTouchDown() { return false; }

	@Override
	public boolean onSwipe(int direction, float x, float y, float vX, float vY) { return true; }

	@Override
	public boolean onDoubleTap(float x, float y) { return false; }

	@Override
	public boolean onSingleTap(float x, float y) { return false; }

	@Override
	public boolean onScale(float x, float y, float scale) { return false; }

	@Override
	public boolean onTouchUp() { return false; }

	@Override
	public boolean onTouchDown(float x, float y) { return false; }

	@Override
	public MozzoBitmap getMasking() { return masking; }

	@Override
	public void setMasking(MozzoBitmap mBmp) { masking = mBmp; }
}
