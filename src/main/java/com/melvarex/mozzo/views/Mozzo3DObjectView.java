/*
 * Shows an animated object as a series of frames read from the component's zip archive, one frame
 * at a time, ordered by a natural numeric sort of the entry names. Until the view is ready, layout
 * starts a one-second entry effect. Its interpolation, stored by setEffectInterpolation as
 * effectFactor, fades or slides the frame in onDraw, and onAnimationEnd then sets ready. Once
 * ready, horizontal scrolls step currentPicture around the frame list, and a swipe that ends a
 * scroll starts a second animation that keeps stepping frames with decaying speed. onDraw layers
 * the background, the current frame, the foreground image and, under hardware acceleration, a mask
 * for non-rectangular zones.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.melvarex.mozzo.IAC.MozzoIAC_3DObject;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

/**
 * View used in order to display a 3D object (here animated picture) contained into a MozzoIAInteractiveComponent.
 * It handles input events (scrolling) produced by the user and optionnal effects (effect, opacity, mask).
 */
public class Mozzo3DObjectView extends View implements MozzoIACView, AnimationListener
{
  /** Float specifying the additional velocity provided by the current on swipe event */
  private float velocity;
  /** Current displayed picture */
  private int currentPicture;
  /** Component represented by the view */
  private MozzoIAC_3DObject component;
  /** Page containing the represented component */
  private MozzoPage page;
  /** List containing all loaded frames contained in the Zip file */
  private ArrayList<String> pictures;
  /** Mozzo Magazine view containing the current page */
  private MozzoMagView magView;
  /** Indicates if current object is animating */
  private volatile boolean animating;
  /**
   * Boolean determining if current object is ready or not :
   * - false, object not ready
   * - true, object ready
   */
  private volatile boolean ready;
  /** Upper layer use to represent current masking */
  public MozzoBitmap masking;
  /**
   * Factor ranging between 0.0f and 1.0f used in case of view effect.
   * - -1.0f : no effect running
   */
  private float effectFactor;
  /** Indicates if object is scrolling */
  private boolean scrolling;
  /** Whether the view is hardware accelerated, refreshed on each draw and layout */
  private boolean hardwareAcc;
  
  /**
   * Construct a 3D object view.
   * @param context Current context, used to retrieve system resources
   * @param mPage Page containing component represented by this view
   * @param component Component represented by the view
   * @param magView Mozzo View containing components of the page
   */
  public Mozzo3DObjectView(Context context, MozzoPage mPage, MozzoIAC_3DObject component, MozzoMagView magView)
  {
    super(context);
    ready = false;
    animating = false;
    // -1.0f marks that no entry effect has started yet; layout relies on this value to start the
    // effect only once.
    effectFactor = -1.0f;
    scrolling = false;
    pictures = new ArrayList<String>();
    currentPicture = 0;
    hardwareAcc = false;
    
    this.page = mPage;
    this.component = component;
    this.magView = magView;
  
    // Get pictures contained into zip file
    Enumeration<? extends ZipEntry> entries = component.zipFile.entries();
    // Only file entries become frames; each frame is kept by its entry name and loaded later in
    // onDraw.
    while (entries.hasMoreElements())
    {
      ZipEntry ze = entries.nextElement();
      if (!ze.isDirectory())
        pictures.add(ze.getName());
    }    
  
    // Sort files numerically
    Comparator<String> cmp = new Comparator<String>()
    {
      // Natural order: runs of digits are compared as whole numbers, and other characters one by
      // one. For example, "img9.png" and "img10.png" match on "img", then 9 < 10 gives -1, so
      // frame 9 precedes frame 10, where a plain string sort would put it after.
      public int compare(String object1, String object2)
      {
        int c1 = object1.length();
        int c2 = object2.length();
        int i = 0;
        int j = 0;
        while (i < c1 && j < c2)
        {
          if (object1.charAt(i) < '0' || object1.charAt(i) > '9' 
              || object2.charAt(j) < '0' || object2.charAt(j) > '9')
          {
            // Compare string characters
            if (object1.charAt(i) != object2.charAt(j))
            {
              return (object1.charAt(i) < object2.charAt(j) ? -1 : 1);
            }
            
          }
          else
          {
            // Compare numbers
            int n1 = 0, n2 = 0;
            // Each index moves past its whole digit run, and the two runs may differ in length, so
            // "01" and "1" both read as 1.
            while (i < c1 && object1.charAt(i) >= '0' && object1.charAt(i) <= '9')
            {
              n1 = n1 * 10 + object1.charAt(i) - '0';
              i++;
            }
            while (j < c2 && object2.charAt(j) >= '0' && object2.charAt(j) <= '9')
            {
              n2 = n2 * 10 + object2.charAt(j) - '0';
              j++;
            }
            if (n1 < n2)
              return -1;
            else if (n1 > n2)
              return 1;
            // Both now stand on the character after their digits, which is compared next.
            continue;
          }          
          i++;
          j++;
        }
        // If only one name ran out, that one sorts first. If both ran out together after equal
        // numbers, the shorter name sorts first: "a01.png" against "a1.png" gives 7 - 6 = 1.
        if (i == c1 && j == c2)
          return c1 - c2;
        else if (i == c1)
          return -1;
        else
          return 1;
      }      
    };
    // Sorting once here fixes the index-to-frame mapping that currentPicture relies on.
    Collections.sort(pictures, cmp);
    
    // Enable drawing
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    // Refreshed on each draw. With acceleration, the shape clipping is skipped and the
    // non-rectangular shape comes from the mask drawn last instead.
    hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
    
    // Save canvas
    int nSaveCount = canvas.save();
    // Create paint
    Paint filtering = new Paint();
    // Create rect
    RectF dstRect = new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight());
    // Set default alpha
    filtering.setAlpha(255);

    // Apply shape clipping
    if (!hardwareAcc)
      component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);
    
    // Test if effect is required
    if (!ready && effectFactor != -1.0f)
    {
      // Try to find if an effect is specified
      if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
      {
        // Fades the frame in: effectFactor 0.5 gives alpha 127, reaching 255 at 1.0.
        filtering.setAlpha((int) (effectFactor * 255.0f));
      }
      else if (component.effect.equals("PushLeft"))
      {
        // The frame starts one view width to the left and slides into place. With width 400 and
        // factor 0.25 the shift is -300, and it is 0 at factor 1.
        int nShiftX = -(int) ((1.0 - effectFactor) * this.getWidth());
        dstRect.left += nShiftX;
        dstRect.right += nShiftX;
      }
      else if (component.effect.equals("PushRight"))
      {
        // Mirror of PushLeft, sliding in from the right.
        int nShiftX = (int) ((1.0 - effectFactor) * this.getWidth());
        dstRect.left += nShiftX;
        dstRect.right += nShiftX;
      }
      else if (component.effect.equals("PushTop"))
      {
        // Vertical form of PushLeft, sliding in from above; PushBottom below slides in from
        // beneath.
        int nShiftY = -(int) ((1.0 - effectFactor) * this.getHeight());
        dstRect.top += nShiftY;
        dstRect.bottom += nShiftY;
      }
      else if (component.effect.equals("PushBottom"))
      {
        int nShiftY = (int) ((1.0 - effectFactor) * this.getHeight());
        dstRect.top += nShiftY;
        dstRect.bottom += nShiftY;
      }
    }
    else
    {
      // Reached once ready, or while no effect factor is set. Bitmap filtering and anti-aliasing
      // are left off while the magazine view is zooming.
      if (!magView.zooming)
      {
        filtering.setFilterBitmap(true);
        filtering.setAntiAlias(true);
      }
    }

    // If opacity is specified, draw background
    if (component.opacity > 0)
    {
      Paint paint = new Paint();
      // The colour first: setColor sets the alpha too.
      paint.setColor(component.backColor);
      // opacity is a percentage: 40 gives alpha 102, and 100 or more gives 255.
      if (component.opacity < 100)
        paint.setAlpha((component.opacity * 255) / 100);
      else
        paint.setAlpha(255);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(dstRect, paint);
    }

    // Draw current object picture
    try
    {
      // currentPicture stays within [0, pictures.size()) through the wrapping loops in onScroll
      // and setEffectInterpolation.
      MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(pictures.get(currentPicture), component.zipFile);
      
      if (bmp != null)
      {
        RectF srcRect = new RectF(0.0f, 0.0f, bmp.width, bmp.height);
        Matrix m = new Matrix();
        // FILL stretches the frame to the whole view without keeping its aspect ratio; dstRect may
        // already be shifted by a Push effect.
        m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(bmp.bmp, m, filtering);
        // The lock flag is cleared only after drawing, and only when a bitmap came back.
        bmp.lock = false;
      }
     
    }
    catch (IOException e)
    {
      Log.e("MOZZO", "IOException caught while rendering object 3D view", e);
    }
    
    // If foreground image is specified, draw it
    if (ready && component.foregroundImage != null && !component.foregroundImage.equals(""))
    {
      try
      {
        MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage, null);
        // The foreground is scaled by the ratio of view size to the zone's mask size, then
        // centred. With view width 400, maskWidth 200 and image width 100, wRatio is 2 and the
        // image spans x 100 to 300.
        float wRatio = (float) this.getWidth() / component.zone.maskWidth;
        float hRatio = (float) this.getHeight() / component.zone.maskHeight;
        RectF srcForegroundRect = new RectF(0.0f, 0.0f, foregroundImage.width, foregroundImage.height);
        RectF dstForegroundRect = new RectF((getWidth() >> 1) - ((foregroundImage.width >> 1) * wRatio), (getHeight() >> 1) - ((foregroundImage.height >> 1) * hRatio),
            (getWidth() >> 1) + ((foregroundImage.width >> 1) * wRatio), (getHeight() >> 1) + ((foregroundImage.height >> 1) * hRatio));
        Matrix m = new Matrix();
        m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
        
        // With acceleration, the image is painted through a BitmapShader on its destination rect.
        // The filtering paint keeps the alpha and filtering chosen above.
        if (hardwareAcc)
        {
          BitmapShader shader = new BitmapShader(foregroundImage.bmp, TileMode.CLAMP,TileMode.CLAMP);
          shader.setLocalMatrix(m);

          filtering.setShader(shader);
          
          canvas.drawRect(dstForegroundRect, filtering);
        }
        else
          canvas.drawBitmap(foregroundImage.bmp, m, filtering);
        
        foregroundImage.lock = false;
      }
      catch (IOException e)
      {
        Log.e("MOZZO", "IOException caught while drawing diaporama", e);
      }
    }
    
    // Draw mask if necessary for last
    if (hardwareAcc && !component.zone.maskType.equals("rectangle"))
    {
      // With no mask yet, generateMask is called with this view to build one. An existing mask is
      // passed back through lockBitmap, and the returned object replaces the field.
      if (masking == null)
      {
        try
        {
          MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
        }
        catch (IOException e)
        {
          Log.e("MOZZO", "IOException caught while generating mask for 3D object view");
        }
      }
      else
        masking = MozzoBitmapManager.instance.lockBitmap(masking);
      
      // Drawn after everything else so it covers the frame and foreground, stretched to the full
      // view.
      if (masking != null)
      {
        RectF srcRectMask = new RectF(0.0f, 0.0f, masking.width, masking.height);
        RectF dstRectMask = new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight());
        Matrix m = new Matrix();
        m.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);

        if (hardwareAcc)
        {
          BitmapShader shader = new BitmapShader(masking.bmp, TileMode.CLAMP, TileMode.CLAMP);
          Paint paint = new Paint();
          shader.setLocalMatrix(m);
          paint.setShader(shader);
          
          canvas.drawRect(dstRectMask, paint);
        }
        else
          canvas.drawBitmap(masking.bmp, m, null);
        masking.lock = false;
      }
    }

    // Restore canvas
    canvas.restoreToCount(nSaveCount);
  }

  /**
   * The view takes scroll, swipe and touch up/down gestures, and refuses scale and double tap.
   */
  @Override
  public boolean acceptScroll()
  {
    return true;
  }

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
  public boolean acceptDoubleTap()
  {
    return false;
  }

  @Override
  public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
  {
    // The velocity is stored even when ignored. A swipe only starts inertia when it ends a scroll,
    // through onTouchUp.
    this.velocity = velocityX;
    if (scrolling)
    {
      return onTouchUp();
    }
    
    return false;
  }

  @Override
  public boolean onDoubleTap(float x, float y)
  {
    return false;
  }

  @Override
  public boolean onScroll(float distanceX, float distanceY, float originX, float originY)
  {
    // Before the entry effect ends, scrolls are consumed but change nothing.
    if (ready)
    {
      // Kill animation if necessary
      if (getAnimation() != null)
        getAnimation().cancel();
      // Setting scrolling lets a following swipe start inertia. The step grows with the square of
      // distanceX: 10 pixels moves 2 frames, 5 moves none, and positive distances step backwards.
      scrolling = true;
      
      // Calculate new picture
      if (distanceX > 0.0f)
        currentPicture -= (int) (distanceX * distanceX * 0.02);
      else
        currentPicture += (int) (distanceX * distanceX * 0.02);

      // Wraps around the frame list: with 36 frames, -2 becomes 34 and 37 becomes 1.
      while (currentPicture < 0)
        currentPicture += pictures.size();
      while (currentPicture >= pictures.size())
        currentPicture -= pictures.size();

      postInvalidate();
      return true;
    }

    return true;
  }

  @Override
  public boolean onSingleTap(float x, float y)
  {
    return false;
  }

  @Override
  public boolean onScale(float x, float y, float factor)
  {
    return false;
  }

  @Override
  public void unload()
  {
    // Unloading stops any running animation, closes and clears the zip archive, deletes its
    // temporary copy and unloads the mask.
    if (getAnimation() != null)
    {
      getAnimation().cancel();
      this.setAnimation(null);
    }
    
    this.destroyDrawingCache();

    try
    {
      component.zipFile.close();
    }
    catch (IOException e)
    {
      Log.e("MOZZO", "IOException caught while closing 3D View zip file", e);
    }
    component.zipFile = null;
    File file = null;
    // The temporary copy lives in the per-content directory named contentId + "_tmp", under the
    // component's zip file name.
    file = MozzoFileProxy.getFileInTempDir(magView.mzFile.contentId + "_tmp", component.zipFilename);
    if (file.exists())
    {
      file.delete();
    }    

    if (masking != null)
      MozzoBitmapManager.instance.unload(masking);
  }

  @Override
  public void layout()
  {
    // Refreshed here too, because the mask is rebuilt on layout only under hardware acceleration
    // and only for non-rectangular zones.
    hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
    MozzoIAC_LayoutHelper.layout(magView, this, this, -1.0f);

    if (hardwareAcc && !component.zone.maskType.equals("rectangle"))
    {
      try
      {
        MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
      }
      catch (IOException e)
      {
        Log.e("MOZZO", "IOException caught while generating mask for 3D object view");
      }
    }
    
    // Proceed to effect
    if (!ready)
    {
      // effectFactor still at -1 means the entry effect never started; once setEffectInterpolation
      // has run, layout does not start it again. With no effect, the view is ready at once.
      if (effectFactor == -1.0f && component.effect != null && !component.effect.equals("None"))
      {
        MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
        oEffect.setDuration(1000L);
        oEffect.setAnimationListener(this);
        this.startAnimation(oEffect);
      }
      else if (component.effect == null || component.effect.equals("None"))
        ready = true;
    }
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
  public void setEffectInterpolation(float interpolation)
  {
    // Once ready, the animation acts as inertia. Speed falls linearly to zero as interpolation
    // rises, and each call steps speed squared times 0.01 frames. Velocity 2000 gives speed 50 and
    // 25 frames at interpolation 0, and speed 25 and 6 frames at 0.5.
    if (ready)
    {
      float speed = velocity * (1.0f - interpolation) * 0.025f;
      if (speed < 0.0f)
        currentPicture -= (int) ((speed * speed) * 0.01);
      else
        currentPicture += (int) ((speed * speed) * 0.01);
      while (currentPicture < 0)
        currentPicture += pictures.size();
      while (currentPicture >= pictures.size())
        currentPicture -= pictures.size();
    }
    // Before ready, this factor drives the entry effect in onDraw; once ready, onDraw no longer
    // reads it.
    effectFactor = interpolation;
    this.postInvalidate();
  }

  @Override
  public boolean acceptTouchUp()
  {
    return true;
  }

  @Override
  public boolean acceptTouchDown()
  {
    return true;
  }

  @Override
  public boolean onTouchUp()
  {
    boolean result = false;
    
    // While an animation runs, the touch is kept without starting another.
    if (animating)
      return true;
    
    if (scrolling && velocity != 0.0f)
    {
      // The duration in milliseconds is |velocity|, so a swipe of -1500 runs 1.5 seconds. Zero
      // velocity starts nothing.
      MozzoEffectAnimation animation = new MozzoEffectAnimation(this);
      animation.setAnimationListener(this);

      // Compute duration using velocity
      animation.setDuration((long) Math.abs(velocity));

      startAnimation(animation);
      result = true;
    }
    
    return result;
  }

  @Override
  public boolean onTouchDown(float x, float y)
  {
    // A new touch stops inertia but is not consumed.
    if (ready && getAnimation() != null)
      getAnimation().cancel();

    return false;
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    // Ends both the entry effect and inertia: the gesture state resets, and the first end makes
    // the view ready.
    animating = false;
    scrolling = false;
    velocity = 0;
    if (!ready)
      ready = true;
    postInvalidate();
  }

  @Override
  public void onAnimationRepeat(Animation animation)
  {

  }

  @Override
  public void onAnimationStart(Animation animation)
  {
    // Keeps onTouchUp consuming touches until the animation ends.
    animating = true;
  }

  @Override
  public MozzoBitmap getMasking()
  {
    return masking;
  }

  @Override
  public void setMasking(MozzoBitmap mBmp)
  {
    masking = mBmp;    
  }
}
