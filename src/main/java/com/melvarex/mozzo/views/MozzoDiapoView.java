/*
 * Displays a slideshow of pictures from a magazine component and lets the user drag between them.
 * layout() positions the view, may build a mask, and starts a one-second in effect whose steps
 * arrive through setEffectInterpolation; until it ends, ready stays false and scroll and double
 * tap are ignored. A scroll shifts flipFactor and picks the neighbour picture, touch-up or a swipe
 * during a drag starts a MozzoFlipAnimation that drives setFlipFactor, and onAnimationEnd commits
 * the new picture index. onDraw paints the background, the current and neighbour pictures offset
 * by flipFactor, then the foreground image and mask, taking bitmaps from the shared
 * MozzoBitmapManager that unload() releases.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;

/**
 * View used to display a diaporama inside the magazine.
 *
 */
public class MozzoDiapoView extends View implements MozzoIACView, Animation.AnimationListener
{
	public MozzoPage page;
	public MozzoIAC_Diapo component;
	public MozzoMagView magView;
	/**
	 * Horizontal offset of the current picture in view widths, kept within -1 to 1 by onScroll;
	 * negative slides toward the next picture, positive toward the previous one.
	 * MozzoFlipAnimation also writes it through setFlipFactor.
	 */
	public float flipFactor;
	
	/**
	 * Index into component.pictures of the picture shown at rest.
	 */
	private int currentPicture;
	/**
	 * Neighbour being dragged in; onScroll can leave it at -1 or at pictures.size(), so readers
	 * range-check it.
	 */
	private int flipPicture;
	/**
	 * Progress of the in effect; staying -1 until the first step is what keeps layout from
	 * starting the effect twice.
	 */
	private float effectFactor = -1; // active if not -1
	
	/**
	 * True during a drag, so that a swipe ends it the same way a touch-up does.
	 */
	private boolean scrolling = false;
	/**
	 * Set once the in effect has finished or when none is configured; until then drawing follows
	 * the effect and the foreground is not drawn.
	 */
	private volatile boolean ready = false;
	/**
	 * True between onAnimationStart and onAnimationEnd of either animation; blocks scrolling,
	 * double tap and starting another settle.
	 */
	private volatile boolean animating = false;
	
	/**
	 * Mask bitmap laid over the content for non-rectangular zones when drawing is hardware
	 * accelerated, where canvas clipping is not used.
	 */
	public MozzoBitmap masking = null;
	
	private boolean hardwareAcc = false;
	/**
	 * True while a neighbour picture is in view; MozzoFlipAnimation reads it to slide fully to the
	 * neighbour rather than back to zero.
	 */
	public volatile boolean flipping = false;
	
	public MozzoDiapoView(Context context, MozzoPage page, MozzoIAC_Diapo component, MozzoMagView magView)
	{
		super(context);
		
		this.page = page;
		this.component = component;
		this.magView = magView;
		
		currentPicture = 0;
		
		// Ensures onDraw is called for this view.
		setWillNotDraw(false);
	}
	
	/**
	 * Draw the entire component.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		// Rechecked on each draw, since it decides between canvas clipping and the mask overlay
		// below.
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		
		// The clipping set below is undone by restoreToCount at the end.
		int nSaveCount = canvas.save();
		
		Paint filtering = new Paint();
		
		RectF dstRect = new RectF(0, 0, getWidth(), getHeight());
		
		filtering.setAlpha(255);
		
		if(!hardwareAcc)
		{
			// Clip the boundaries
			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);
		}
		
		// Push effect offsets, applied to the background and both pictures alike.
		int nShiftX = 0;
		int nShiftY = 0;
		
		/* If an in effect is applied, desactivate filtering. The effect will be restored
		 * when the animation is complete
		 */
		if(!ready && effectFactor != -1)
		{
			// Fade effects scale the alpha with progress: at 0.5 the pictures draw at alpha 127.
			if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
			{
				filtering.setAlpha((int)(255 * effectFactor));
			}
			else if(component.effect.equals("PushLeft"))
			{
				// Push effects slide the content in from one side: with effectFactor 0.25 and
				// width 400, PushLeft gives nShiftX = -300, reaching 0 when the effect completes.
				nShiftX = -(int)((1 - effectFactor) * getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushRight"))
			{
				nShiftX = (int)((1 - effectFactor) * getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushTop"))
			{
				nShiftY = -(int)((1 - effectFactor) * getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			else if(component.effect.equals("PushBottom"))
			{
				nShiftY = (int)((1 - effectFactor) * getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
		}
		else if(!magView.zooming && !flipping) // don't apply filters when zooming or flipping
		{
			// Reached once ready, or before any effect step has arrived.
			filtering.setFilterBitmap(true);
			filtering.setAntiAlias(true);
		}
		
		// Fill the background
		if(component.opacity > 0)
		{
			Paint paint = new Paint();
			// The colour first: setColor sets the alpha too.
			paint.setColor(component.backColor); 
			
			if(component.opacity < 100)
			{
				// opacity is a percentage: 50 gives alpha 50 * 255 / 100 = 127.
				paint.setAlpha(component.opacity * 255 / 100);
			}
			else
			{
				paint.setAlpha(255);
			}
			
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(dstRect, paint);
		}
		
		try
		{
			MozzoBitmap currentBitmap = null;
			// A null bitmap skips both pictures; an IOException is logged and drawing carries on
			// with the foreground.
			currentBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPicture), null);
			
			if(currentBitmap != null)
			{
				Matrix matrix = new Matrix();
				
				RectF srcRect = new RectF(0, 0, currentBitmap.width, currentBitmap.height);
				RectF dstRectImage = null;
				
				if(component.scaleType.equals("Aspect fit")) // Maintain aspect ratio and fit the image inside the border
				{
					// Fits by width first, then by height: in a 400x300 view an 800x400 picture
					// gets height 200 and lands at (0,50,400,250), while a 400x800 picture gets
					// height 800, too tall, so it is refit to 150x300 at (125,0,275,300).
					int pictureWidth = getWidth();
					int pictureHeight = pictureWidth * currentBitmap.height / currentBitmap.width;
					
					if(pictureHeight > getHeight())
					{
						pictureHeight = getHeight();
						pictureWidth = pictureHeight * currentBitmap.width / currentBitmap.height;
						
						dstRectImage = new RectF((getWidth() - pictureWidth) >> 1, 0, (getWidth() + pictureWidth) >> 1, getHeight());
					}
					else
					{
						dstRectImage = new RectF(0, (getHeight() - pictureHeight) >> 1, getWidth(), (getHeight() + pictureHeight) >> 1);
					}
				}
				else
				{
					dstRectImage = new RectF(0, 0, getWidth(), getHeight());
				}
				
				// Slides the picture by flipFactor view widths: flipFactor -0.3 in a 400-wide view
				// moves it 120 pixels left.
				dstRectImage.left += flipFactor * getWidth() + nShiftX;
				dstRectImage.right += flipFactor * getWidth() + nShiftX;
				dstRectImage.top += nShiftY;
				dstRectImage.bottom += nShiftY;
				
				matrix.setRectToRect(srcRect, dstRectImage, Matrix.ScaleToFit.FILL); // Automatically resize the image to the aspect fit parameters
				
				canvas.drawBitmap(currentBitmap.bmp, matrix, filtering);
				// Clears the bitmap's lock flag once drawing with it is done.
				currentBitmap.lock = false;
				
				// onScroll range-checks flipPicture before it leaves flipping set. Without the
				// neighbour in memory, only the current picture is drawn.
				MozzoBitmap flipBitmap = flipping ? MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPicture), null) : null;
				if(flipBitmap != null)
				{
					srcRect = new RectF(0, 0, flipBitmap.width, flipBitmap.height);
					RectF dstRectFlipImage = null;
					
					if(component.scaleType.equals("Aspect fit")) // Maintain aspect ratio and fit the image inside the border
					{
						int pictureWidth = getWidth();
						int pictureHeight = pictureWidth * flipBitmap.height / flipBitmap.width;
						
						if(pictureHeight > getHeight())
						{
							pictureHeight = getHeight();
							pictureWidth = pictureHeight * flipBitmap.width / flipBitmap.height;
							
							dstRectFlipImage = new RectF((getWidth() - pictureWidth) >> 1, 0, (getWidth() + pictureWidth) >> 1, getHeight());
						}
						else
						{
							dstRectFlipImage = new RectF(0, (getHeight() - pictureHeight) >> 1, getWidth(), (getHeight() + pictureHeight) >> 1);
						}
					}
					else
					{
						dstRectFlipImage = new RectF(0, 0, getWidth(), getHeight());
					}
					
					// The neighbour sits one view width beyond the side the current picture
					// leaves: with flipFactor -0.3 and width 400 it shifts by -120 + 400 = 280,
					// entering from the right.
					dstRectFlipImage.left += flipFactor * getWidth() + (flipFactor > 0 ? -1 : 1) * getWidth() + nShiftX;
					dstRectFlipImage.right += flipFactor * getWidth() + (flipFactor > 0 ? -1 : 1) * getWidth() + nShiftX;
					
					dstRectFlipImage.top += nShiftY;
					dstRectFlipImage.bottom += nShiftY;
					
					matrix.setRectToRect(srcRect, dstRectFlipImage, Matrix.ScaleToFit.FILL); // Automatically resize the image to the aspect fit parameters
					
					canvas.drawBitmap(flipBitmap.bmp, matrix, filtering);
					flipBitmap.lock = false;
				}
			}
		}
		catch(IOException ex)
		{
			Log.e("MOZZO", "IOException caught while drawing diaporama", ex);
		}
		
		// Draw the foreground image
		if(ready && component.foregroundImage != null && !component.foregroundImage.equals(""))
		{
			try
			{
				MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage, null);
				
				// Scale factors from the mask's size to the view's size; the foreground is centred
				// and its size scaled by them.
				float wRatio = (float)getWidth() / (float)component.zone.maskWidth;
				float hRatio = (float)getHeight() / (float)component.zone.maskHeight;
				
				RectF srcForegroundRect = new RectF(0, 0, foregroundImage.width, foregroundImage.height);
				RectF dstForegroundRect = new RectF((getWidth() >> 1) - (foregroundImage.width >> 1) * wRatio, 
													(getHeight() >> 1) - (foregroundImage.height >> 1) * hRatio, 
													(getWidth() >> 1) + (foregroundImage.width >> 1) * wRatio, 
													(getHeight() >> 1) + (foregroundImage.height >> 1) * hRatio);
				
				Matrix m = new Matrix();
			    m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
				
				// With hardware acceleration the bitmap is drawn as a shader filling its
				// destination rectangle.
				if(hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(foregroundImage.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					shader.setLocalMatrix(m);
					filtering.setShader(shader);
					canvas.drawRect(dstForegroundRect, filtering);
				}
				else
				{
					canvas.drawBitmap(foregroundImage.bmp, m, filtering);
				}
				
				foregroundImage.lock = false;
			}
			catch(IOException ex)
			{
				Log.e("MOZZO", "IOException caught while drawing diaporama", ex);
			}
		}
		
		// Without acceleration the zone clipping above already shaped the output, and rectangular
		// zones need no mask.
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			if(masking == null)
			{
				try
				{
					// Builds the mask on first draw if layout did not leave one.
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				}
				catch(IOException ioEx)
				{
					Log.e("MOZZO", "IOException caught while generating mask for diapo view");
				}
			}
			else // if mask already exists, lock the bitmap from the manager
			{
				// lockBitmap returns the bitmap to keep using, which replaces the stored
				// reference.
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			}
		
			if(masking != null)
			{
				Rect srcRectMask = new Rect(0, 0, masking.width, masking.height);
				Rect dstRectMask = new Rect(0, 0, getWidth(), getHeight());
				
				if(hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					Matrix m = new Matrix();
					// Stretches the mask over the whole view.
					m.setScale((float)dstRectMask.width() / (float)masking.width, (float)dstRectMask.height() / (float)masking.height);
					shader.setLocalMatrix(m);
					filtering.setShader(shader);
					canvas.drawRect(dstRectMask, filtering);
				}
				else
				{
					canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
				}
				
				masking.lock = false;
			}
		}
		
		canvas.restoreToCount(nSaveCount);
	}
	
	@Override
	public MozzoIAComponent getComponent() 
	{
		return component;
	}

	@Override
	public MozzoPage getPage() 
	{
		return page;
	}

	@Override
	public void layout() 
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		
		// Non-rectangular zones on accelerated canvases need a mask, built here ahead of drawing.
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			try
			{
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			}
			catch(IOException ioEx)
			{
				Log.e("MOZZO", "IOException caught while generating mask for diapo view");
			}
		}
		
		// Apply in effect if no effect has already been applied
		if(!ready)
		{
			// The in effect runs once, for one second; while it runs effectFactor is no longer -1,
			// so a repeated layout does not restart it. With no effect the view is ready at once.
			if(effectFactor == -1 && component.effect != null && !component.effect.equals("None"))
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				startAnimation(oEffect);
			}
			else if(component.effect == null || component.effect.equals("None"))
			{
				ready = true;
			}
		}
	}

	@Override
	public void unload()
	{
		destroyDrawingCache();
		
		// Tell the manager that the current picture is no longer being used
		MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
		// The manager is told the picture is no longer used; flipPicture is range-checked because
		// onScroll can leave it one past either end.
		if(bmp != null)
		{
			MozzoBitmapManager.instance.unload(bmp);
		}
		
		if(flipPicture >= 0 && flipPicture < component.pictures.size())
		{
			bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPicture));
			if(bmp != null)
			{
				MozzoBitmapManager.instance.unload(bmp);
			}
		}
	}

	@Override
	/**
	 * Called during in / out effect animation to change the transparency of the view
	 */
	public void setEffectInterpolation(float factor) 
	{
		effectFactor = factor;
		postInvalidate();
	}
	
	/**
	* Predicate returning whether the view accepts scrolling.
	*/
	@Override
	public boolean acceptScroll()
	{
		return true;
	}

	/**
	 * Predicate returning whether the view accepts double tap.
	 */
	@Override
	public boolean acceptDoubleTap() 
	{
		return true;
	}

	/**
	 * Predicate returning whether the view accepts swipe.
	 */
	@Override
	public boolean acceptSwipe() 
	{
		return true;
	}

	@Override
	public boolean acceptScale()
	{
		return false;
	}
	
	@Override
	public boolean onSwipe(int direction, float x, float y, float vX, float vY)
	{
		// A swipe that ends a drag settles the pictures as a touch-up would; otherwise it is
		// consumed with no effect.
		return scrolling ? onTouchUp() : true;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		animating = false;
		
		// The first animation to end is the in effect; later ones are settles after a drag.
		if(!ready) // if the in effect is not finished
		{
			ready = true;
		}
		else if(flipping) // if the in effect is finished and the image has been flipped
		{
			// Remove previously displayed bitmap and switch the two images
			MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
			if(bmp != null)
			{
				MozzoBitmapManager.instance.unload(bmp);
			}
			
			// A completed flip has driven flipFactor to -1 or 1, so its sign says which neighbour
			// became current; a snap-back cleared flipping and keeps the index.
			if(flipFactor < 0) // if flipped towards the next picture
			{
				currentPicture++;
			}
			else
			{
				currentPicture--;
			}
		}
		
		// Whatever animation ended, the offset is reset so the current picture draws centred.
		flipping = false;
		flipFactor = 0;
		
		scrolling = false;
		postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		animating = true;
	}
	
	public void setFlipFactor(float value)
	{
		flipFactor = value;
		postInvalidate();
	}

	@Override
	public boolean onDoubleTap(float x, float y)
	{
		// Opens the slideshow in fullscreen only when ready and idle; the tap is consumed either
		// way.
		if(ready && !animating)
		{
			magView.closeActivated(this);
			component.toFullscreen(page, getContext(), magView.controller, null);
		}
		
		return true;
	}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY)
	{
		// Slide the pictures along with the scroll
		if(ready && !animating)
		{
			scrolling = true;
			flipping = true;
			// Scroll delta in pixels becomes a fraction of the width: dx 40 in a 400-wide view
			// lowers flipFactor by 0.1.
			flipFactor -= (x / getWidth());
			
			// Clamp the swiping to 1 or -1 if scrolling too fast
			if(flipFactor > 1)
			{
				flipFactor = 1;
			}
			else if(flipFactor < -1)
			{
				flipFactor = -1;
			}
			
			// A negative offset drags in the next picture, a positive one the previous picture.
			if(flipFactor < 0)
			{
				flipPicture = currentPicture + 1;
			}
			else
			{
				flipPicture = currentPicture - 1;
			}
			
			// At either end of the list there is no neighbour, so the drag is cancelled and the
			// picture stays in place.
			if(flipPicture >= 0 && flipPicture < component.pictures.size())
			{
				postInvalidate();
			}
			else
			{
				flipping = false;
				flipFactor = 0;
				scrolling = false;
			}
		}
		
		return true;
	}

	@Override
	public boolean onSingleTap(float x, float y)
	{
		return false;
	}

	@Override
	public boolean onScale(float x, float y, float scale)
	{
		return false;
	}

	@Override
	public boolean acceptTouchUp()
	{
		return true;
	}

	@Override
	public boolean acceptTouchDown() 
	{
		return false;
	}
	
	@Override
	public boolean onTouchUp()
	{
		// Settles only after a drag or while an offset remains, and not while another animation
		// runs.
		if(!animating && (scrolling || flipFactor != 0))
		{
			// A drag under a fifth of the width snaps back: with flipFactor -0.15 flipping is
			// cleared and the animation returns the offset to 0.
			if(Math.abs(flipFactor) < 0.2)
			{
				flipping = false;
			}
			
			// Direction follows the offset's sign; the settle takes 500 ms and finishes in
			// onAnimationEnd.
			MozzoFlipAnimation animation = new MozzoFlipAnimation(flipFactor < 0 ? -1 : 1, this);
			animation.setAnimationListener(this);
			animation.setDuration(500);
			startAnimation(animation);
		}
		
		return true;
	}

	@Override
	public boolean onTouchDown(float x, float y) 
	{
		return false;
	}

	@Override
	public MozzoBitmap getMasking() 
	{
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp)
	{
		this.masking = mBmp;
	}
}
