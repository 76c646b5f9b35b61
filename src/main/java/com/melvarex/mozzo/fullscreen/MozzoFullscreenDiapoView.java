package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.views.MozzoFlipAnimation;

import java.io.IOException;

/**
 * Fullscreen slideshow: a horizontal drag slides the current picture and shows its neighbour, and
 * a release animates the change of picture.
 */
public class MozzoFullscreenDiapoView extends View implements MozzoGestureListener, Animation.AnimationListener
{
	private MozzoIAC_Diapo component;
	private int currentPicture;
	private int flipPicture;
	public float flipFactor;
	public volatile boolean flipping;
	private boolean scrolling = false;
	private volatile boolean animating = false;
	
	public MozzoGestureFilter gestureFilter;

	// Constructeur
	public MozzoFullscreenDiapoView(Context context, MozzoIAC_Diapo comp)
	{
		super(context);
		// Gestion du swipe
		gestureFilter = new MozzoGestureFilter((Activity)context, this);
		// Récupération de l'IAC
		component = comp;
		// On commence toujours par la première image du diaporama
		currentPicture = 0;
		flipFactor = 0.f;
		flipping = false;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		try
		{
			// Recherche de la légende de la photo affichée actuellement
			int heightMinus = 0;
			// A non-empty credit reserves 32 px at the bottom for the caption line.
			if (!component.credits.get(currentPicture).equals(""))
				heightMinus = 32;
			Matrix matrix = new Matrix();
			// Chargement de la photo courante du diaporama
			MozzoBitmap currentBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPicture), null);
			Paint filtering = new Paint();
			filtering.setFilterBitmap(true);
			// On crée un matrix qui va servir à modifier la taille du bitmap en fonction de la taille de la vue
			if (currentBitmap != null)
			{
				RectF src_rect = new RectF(0, 0, currentBitmap.bmp.getWidth(), currentBitmap.bmp.getHeight());
				// Calcul des dimensions pour adapter l'image en gardant le ratio
				int w = getWidth();
				// Fit to the view width first, keeping the ratio. In a 480x800 view, a 1000x800
				// image gives h = 384 and is centred from y = 208; if h exceeds the free height,
				// it is fitted to the height and centred horizontally instead.
				int h = w*currentBitmap.height/currentBitmap.width;
				// Comparaison avec les dimensions de l'écran
				RectF dst_rect;
				if (h > getHeight()-heightMinus)
				{
					h = getHeight()-heightMinus;
					w = h*currentBitmap.width/currentBitmap.height;
					dst_rect = new RectF((getWidth()-w)>>1, 0, (getWidth()+w)>>1, getHeight()-heightMinus);
				}
				else
					dst_rect = new RectF(0, ((getHeight()-h)>>1)-heightMinus, getWidth(), ((getHeight()+h)>>1)-heightMinus);
				// Calcul des dimensions de la photo puis affichage
				dst_rect.left += flipFactor*getWidth();
				dst_rect.right += flipFactor*getWidth();
				matrix.setRectToRect(src_rect, dst_rect, Matrix.ScaleToFit.FILL);
				canvas.drawBitmap(currentBitmap.bmp, matrix, filtering);
				currentBitmap.lock = false;
			}
			// Si on est en train de tourner la page, c'est le moment
			if (flipping)
			{
				// Chargement du bitmap à afficher (si en train de loader...)
				if (!component.credits.get(flipPicture).equals(""))
					heightMinus = 32;
				else
					heightMinus = 0;
				currentBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPicture), null);
				// Si le bitmap est chargé, affichage et suite
				if (currentBitmap != null)
				{
					RectF src_rect = new RectF(0, 0, currentBitmap.bmp.getWidth(), currentBitmap.bmp.getHeight());
					int w = getWidth();
					int h = w*currentBitmap.height/currentBitmap.width;
					RectF dst_rect;
					// Comparaison avec les dimensions de l'écran
					if (h > getHeight()-heightMinus)
					{
						h = getHeight()-heightMinus;
						w = h*currentBitmap.width/currentBitmap.height;
						dst_rect = new RectF((getWidth()-w)>>1, 0, (getWidth()+w)>>1, getHeight()-heightMinus);
					}
					else
						dst_rect = new RectF(0, ((getHeight()-h)>>1)-heightMinus, getWidth(), ((getHeight()+h)>>1)-heightMinus);
					Matrix matrixFlip = new Matrix();
					// The neighbour sits one full width beside the current picture: with
					// flipFactor -0.3 and width 480, its left edge is at 336, to the right of the
					// current picture.
					dst_rect.left += flipFactor*getWidth()+getWidth()*(flipFactor > 0 ? -1 : 1);
					dst_rect.right += flipFactor*getWidth()+getWidth()*(flipFactor > 0 ? -1 : 1);
					matrixFlip.setRectToRect(src_rect, dst_rect, Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(currentBitmap.bmp, matrixFlip, filtering);
					currentBitmap.lock = false;
				}
			}
			// Sinon, on écrit la légende
			else if (!component.credits.get(currentPicture).equals(""))
			{
				Paint titlePaint = new Paint();
				titlePaint.setColor(Color.WHITE);
				titlePaint.setTextSize(16);
				float textX = getWidth() - titlePaint.measureText(component.credits.get(currentPicture));
				// Légende plus large que la vue : on la resserre
				if (textX < 0)
				{
					// A caption wider than the view is squeezed horizontally: with width 480 and
					// text width 600, textX is -120 and the scale is 480/600 = 0.8.
					titlePaint.setTextScaleX((float)getWidth()/(getWidth()-textX));
					textX = getWidth() - titlePaint.measureText(component.credits.get(currentPicture));
				}
				// Scaling can still leave a slight overshoot, so the caption is pinned to the left
				// edge.
				if (textX < 0)
					textX = 0;
				canvas.drawText(component.credits.get(currentPicture), textX, getHeight()-8, titlePaint);
			}
		}
		catch (IOException e)
		{
		    Log.e("MOZZO", "IOException caught while drawing fullscreen diaporama", e);
		}
	}
	
	@Override
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		// Si on a swipé, et que l'on a scrollé, on gère ça
		if (scrolling)
			onTouchUp();
	}

	@Override
	public void onDoubleTap(float x, float y)
	{
		// Fermeture du fullscreen
	    ((Activity)getContext()).finish();
	}

	@Override
	public void onTouchDown(float x, float y)
	{
		// On ne fait rien
	}
	
	@Override
	public void onScroll(float x, float y, float start_x, float start_y)
	{
		// Si on n'est pas en train d'animer
		if (!animating)
		{
			scrolling = true;
			flipping = true;
			// On fait tourner la page...
			// ... à droite (flip factor entre 0 et -1)
			flipFactor -= x / (float) getWidth();
			if (flipFactor > 1.f)
				flipFactor = 1.f;
			else if (flipFactor < -1.f)
				flipFactor = -1.f;
			// ... à gauche (flip factor entre 0 et 1)
			if (flipFactor < 0)
				flipPicture = currentPicture + 1;
			else
				flipPicture = currentPicture - 1;
			// Si la prochaine photo est dans le diaporama, on réaffiche le onDraw
			if (flipPicture >= 0 && flipPicture < component.pictures.size())
				postInvalidate();
			// Sinon, on remet le flip à 0
			else
			{
				flipping = false;
				flipFactor = 0.f;
				scrolling = false;
			}
		}
	}

	@Override
	public void onSingleTap(float x, float y)
	{
		// On ne fait rien
	}
	
	@Override
	public void onScale(float focusX, float focusY, float scaleFactor)
	{
		// On ne fait rien
	}
	
	// Quand c'est terminé, on remet la photo courante sur la vue
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// flipping is still true only if the release passed the threshold; the old picture is then
		// unloaded and the neighbour becomes current.
		if (flipping)
	    {
	        MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
	        if (bmp != null)
	            MozzoBitmapManager.instance.unload(bmp);
            currentPicture = flipPicture;
	    }
		scrolling = false;
		flipping = false;
		flipFactor = 0.f;
		animating = false;
	}
	
	// On ne fait rien de spécial
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
	
	// On ne fait rien de spécial
	@Override
	public void onAnimationStart(Animation animation)
	{
	}
	
	
	public void setFlipFactor(float flipFactor)
	{
		this.flipFactor = flipFactor;
		postInvalidate();
	}

	public void unload()
	{
		if (getAnimation() != null)
        {
            getAnimation().cancel();
            setAnimation(null);
        }
        // Both the current picture and any neighbour in range are released from the bitmap
        // manager.
        MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
        if (bmp != null)
            MozzoBitmapManager.instance.unload(bmp);
        if (flipPicture >= 0 && flipPicture < component.pictures.size())
        {
            bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPicture));
            if (bmp != null)
                MozzoBitmapManager.instance.unload(bmp);
        }
        destroyDrawingCache();
	}
	
	@Override
	public void onTouchUp()
	{
		if (!animating)
		{
			if (scrolling || flipFactor != 0.f)
			{
				// Mouvement pas assez grand, on ne tourne pas la page
				if (Math.abs(flipFactor) < 0.2)
					flipping = false;
				// Animation de tournage de page
				MozzoFlipAnimation fApp = new MozzoFlipAnimation(flipFactor < 0 ? -1 : 1, this);
				fApp.setAnimationListener(this);
				// The 500 ms animation reports its end to onAnimationEnd through this listener.
				fApp.setDuration(500);
				// Touches wait until it ends.
				animating = true;
				startAnimation(fApp);
			}
		}
	}
}
