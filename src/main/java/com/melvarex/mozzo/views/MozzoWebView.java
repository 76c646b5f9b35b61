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
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

/**
 * Custom web view, displaying web components in a magazine.
 */
public class MozzoWebView
extends WebView
implements MozzoIACView, Animation.AnimationListener
{
    /** Page containing the related component. */
    public MozzoPage page;
    /** Component contained in the web view. */
    public MozzoIAComponent component;
    /** MagView containing the WebView. */
    public MozzoMagView magView;

    /** Specifies whether the component needs to be clipped - it should always be true. */
    public boolean doClipping = true;
    /** Mask to be used when the hardware acceleration is activated. */
    public MozzoBitmap masking = null;

    private volatile boolean ready = false; //When an animation has been requested, used to know if the animation has finished or should still be executed
    private float effectFactor = -1; // used for drawing effects, -1 means there is no effect applied

    public MozzoWebView(Context context, MozzoPage oPage, MozzoIAComponent oComponent, MozzoMagView oMagView)
    {
        super(context);
        page = oPage;
        component = oComponent;
        magView = oMagView;
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
    /**
     * Custom onDraw() method, which will draw the webView and the potential transition effects.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        if(doClipping)
        {
            // While the effect runs, only the background rectangle and the mask are drawn, never
            // the web content; the page content appears only once ready is true.
            if(!ready && effectFactor != -1) //Drawing an effect, so need to paint the background as well.
            {
                Paint background = new Paint();
                // The colour first: setColor sets the alpha that a fade changes.
                background.setColor(component.backColor);
                RectF rBackground = new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight());
                if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
                    background.setAlpha( (int) (effectFactor*255) );
                else
                {
                    if      (component.effect.equals("PushLeft"))
                    {
                        // The rectangle starts one full width to the left and slides into place as
                        // the factor rises. For example, width 400 and factor 0.25 give an offset
                        // of -300, and factor 1 gives 0.
                        int shift = -(int) ((1.0 - effectFactor)*this.getWidth());
                        rBackground.left  += shift;
                        rBackground.right += shift;
                    }

                    else if (component.effect.equals("PushRight"))
                    {
                        // This mirrors PushLeft: the offset is positive, so the rectangle slides
                        // in from the right.
                        int shift = (int) ((1.0 - effectFactor)*this.getWidth());
                        rBackground.left  += shift;
                        rBackground.right += shift;
                    }

                    else if (component.effect.equals("PushTop"))
                    {
                        // This is the vertical version of PushLeft: the rectangle starts one
                        // height above and comes down to 0 at factor 1.
                        int shift = -(int) ((1.0 - effectFactor)*this.getHeight());
                        rBackground.top    += shift;
                        rBackground.bottom += shift;
                    }

                    else if (component.effect.equals("PushBottom"))
                    {
                        int shift = (int) ((1.0 - effectFactor)*this.getHeight());
                        rBackground.top    += shift;
                        rBackground.bottom += shift;
                    }
                }
                background.setStyle(Paint.Style.FILL);

                // The zone clip holds for the background and mask only.
                int nSaveCount = canvas.save();
                if(!MozzoHardwareAcc.isHardwareAccelerated(this)) //Regular clip if hardware acceleration is disabled
                    component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false,
                        component.backColor, false, 0, 0);
                canvas.drawRect(rBackground, background);
                // Hardware-accelerated canvases get no zone clip. Non-rectangular zones are shaped
                // by drawing the mask bitmap over the content, and rectangular zones get no mask.
                if(MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle")) //Mask clip if hardware acceleration is enabled
                {
                    // The mask is generated only when none is held. Otherwise the existing mask is
                    // locked again, so masking must be checked after either branch.
                    if(masking == null) //generate mask the first time the page is drawn
                    {
                        try
                        {
                            MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
                        }
                        catch(java.io.IOException e) {Log.e("MOZZO","IOException caught while generating mask for web view");}
                    }
                    else //otherwise lock the bitmap
                        masking = MozzoBitmapManager.instance.lockBitmap(masking);

                    if (masking != null) //Sometimes lockBitmap() will return a null bitmap
                    {
                        RectF src = new RectF(0.0f, 0.0f, masking.width, masking.height);
                        RectF dst = new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight());

                        BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Matrix m = new Matrix();
                        Paint p = new Paint();
                        // The shader maps the whole mask onto the view size and is shifted by the
                        // current scroll offset.
                        m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                        m.postTranslate(this.getScrollX(), this.getScrollY());
                        shader.setLocalMatrix(m);
                        p.setShader(shader);
                        canvas.drawRect(dst, p);
                        // The lock flag is cleared once the mask has been drawn for this frame.
                        masking.lock = false;
                    }
                }
                canvas.restoreToCount(nSaveCount);
            }
            else
            {
                // The save count is restored after drawing, so the zone clip set below does not
                // reach later drawing on this canvas.
                int nSaveCount = canvas.save();
                if(!MozzoHardwareAcc.isHardwareAccelerated(this))
                        component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, true,
                            component.backColor, false, this.computeHorizontalScrollOffset(), this.computeVerticalScrollOffset());

                // The content is drawn after the clip and before the mask, so the mask lands on
                // top of it.
                super.onDraw(canvas); //Draw the actual webView

                if(MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
                {
                    if(masking == null) //generate mask the first time the page is drawn
                    {
                        try
                        {
                            MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
                        }
                        catch(java.io.IOException e) {Log.e("MOZZO","IOException caught while generating mask for web view");}
                    }
                    else //otherwise lock the bitmap
                        masking = MozzoBitmapManager.instance.lockBitmap(masking);

                    if (masking != null)
                    {
                        RectF src = new RectF(0.0f, 0.0f, masking.width, masking.height);
                        RectF dst = new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight());

                        BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Matrix m = new Matrix();
                        Paint p = new Paint();
                        m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                        m.postTranslate(this.getScrollX(), this.getScrollY());
                        shader.setLocalMatrix(m);
                        p.setShader(shader);
                        canvas.drawRect(dst, p);
                        masking.lock = false;
                    }
                }
                canvas.restoreToCount(nSaveCount);
            }
        }
        else
            super.onDraw(canvas); //Draw the actual webView
    }
    @Override
    public void unload()
    {
        // Unloading destroys the web view and drops its drawing cache; the view is not meant to be
        // drawn again afterwards.
        destroy();
        destroyDrawingCache();
    }
    @Override
    public void layout()
    {
        // This lays the view out within the MagView; it runs on every layout call, whatever the
        // effect state.
        MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
        if(!ready)
        {
            // effectFactor is -1 only until the animation first reports progress. A later layout
            // before the animation ends therefore does not start a second animation.
            if(effectFactor == -1 && component.effect != null && !component.effect.equals("None")) //if this is the first time onLayout is called and an effects is set, start animation
            {
                MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
                // The effect lasts one second.
                oEffect.setDuration(1000);
                oEffect.setAnimationListener(this);
                this.startAnimation(oEffect);
            }
            else if(component.effect == null || component.effect.equals("None")) //if no effect is set, the component is ready to be drawn right away
                ready = true;
        }
        // The mask is regenerated on every layout, not only on first draw, so it follows the
        // current size.
        if(MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
        {
            try
            {
                MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
            }
            catch(java.io.IOException e) {Log.e("MOZZO","IOException caught while generating mask for web view");}
        }
    }
    @Override
    public MozzoIAComponent getComponent(){return component;}
    @Override
    public MozzoPage        getPage()     {return page;}

    @Override
    public void setEffectInterpolation(float factor)
    {
        // postInvalidate is used so the interpolation can be reported from any thread.
        effectFactor = factor;
        postInvalidate();
    }
    /**
     * Single taps are not consumed, while scroll, double tap, scale and swipe are accepted and
     * consumed.
     */
    @Override
    public boolean onSingleTap(float x, float y){return false;}
    @Override
    public boolean acceptScroll(){return true;}
    @Override
    public boolean acceptDoubleTap(){return true;}
    @Override
    public boolean acceptScale(){return true;}
    @Override
    public boolean acceptSwipe(){return true;}
    @Override
    public boolean onSwipe( int direction, float startX, float startY, float velocityX , float velocityY){return true;}
    @Override
    public boolean onDoubleTap(float x, float y){return true;}
    @Override
    public boolean onScroll( float x, float y, float startX, float startY){return true;}
    @Override
    public boolean onScale( float x, float y, float factor){return true;}

    @Override
    public boolean acceptTouchUp(){return false;}
    @Override
    public boolean acceptTouchDown(){return false;}
    @Override
    public boolean onTouchUp(){return false;}
    @Override
    public boolean onTouchDown(float x, float y){return false;}

    @Override
    public MozzoBitmap getMasking(){return masking;}
    @Override
    public void setMasking(MozzoBitmap mBmp){masking = mBmp;}

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // The view relays itself out after the effect. By then ready is true, so layout() does not
        // start the animation again.
        if(!ready)
        {
            ready = true;
            requestLayout();
        }
    }
    @Override
    public void onAnimationRepeat(Animation animation){}
    @Override
    public void onAnimationStart(Animation animation){}
}
