/*
 * Shows an interactive component's mask bitmap over the page and animates it with the component's
 * "Bump", "Alpha" or "Rotate" effect. The mask comes either from generateMask, built from page
 * tiles, or from the zipped button image. onDraw waits until that bitmap is present and locked,
 * draws it, and then clears the lock again. setEffectInterpolation stores bumpFactor, which both
 * the drawing here and the bounds computed by MozzoIAC_LayoutHelper.layout read. All gesture hooks
 * decline input.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

public class MozzoMaskView extends View  implements MozzoIACView{

    /**
     * Bitmap drawn by onDraw. Its lock flag must be true while drawing and is cleared afterwards
     * so the bitmap manager may reclaim it.
     */
    public MozzoBitmap masking = null;
    public MozzoPage page;
    public MozzoIAComponent component;
    /**
     * Current effect amount shared by drawing and layout. For "Bump" it is the animation factor
     * scaled by 0.06.
     */
    private float bumpFactor;
    private String buttonImage;
    public MozzoMagView magView;

    public MozzoMaskView(Context context,MozzoPage page, MozzoIAComponent component, MozzoMagView magView, String buttonImage) {
        super(context);
        this.page = page;
        this.component = component;
        this.magView = magView;
        this.buttonImage = buttonImage;

        // The effect animation starts as soon as the view is built, so component must already be
        // non-null here.
        startEffect();
    }

    public MozzoIAComponent getComponent(){
        return component;
    }



    public MozzoPage getPage(){
        return page;
    }


    public void layout(){

        MozzoIAC_LayoutHelper.layout(magView, this,this, bumpFactor);
    }

    public void setMasking(MozzoBitmap masking){

        this.masking = masking;
    }

    /**
     * Each known effect runs an endless back-and-forth MozzoEffectAnimation on this view. "Bump"
     * cycles every 300 ms, while "Alpha" and "Rotate" take 1000 ms, and an unknown or null effect
     * starts nothing.
     */
    public void startEffect(){

        if(component.effect!=null){
            if(component.effect.equals("Bump")){
                MozzoEffectAnimation effect;
                effect = new MozzoEffectAnimation(this);
                effect.setDuration(300);
                effect.setRepeatMode(Animation.REVERSE);
                effect.setRepeatCount(Animation.INFINITE);
                startAnimation(effect);
            } else if(component.effect.equals("Alpha")){
                MozzoEffectAnimation effect;
                effect = new MozzoEffectAnimation(this);
                effect.setDuration(1000);
                effect.setRepeatMode(Animation.REVERSE);
                effect.setRepeatCount(Animation.INFINITE);
                startAnimation(effect);
            } else if(component.effect.equals("Rotate")){
                MozzoEffectAnimation effect;
                effect = new MozzoEffectAnimation(this);
                effect.setDuration(1000);
                effect.setRepeatMode(Animation.REVERSE);
                effect.setRepeatCount(Animation.INFINITE);
                startAnimation(effect);
            }
        }

    }

    /**
     * Cancels, resets and detaches the running animation, if any.
     */
    public void unsetAnimation(){
        if(getAnimation() != null){
            getAnimation().cancel();
            getAnimation().reset();
            setAnimation(null);
        }
    }

    /**
     * Stops the effect before handing the mask bitmap back to the manager.
     */
    public void unload(){
        unsetAnimation();
        if(masking != null)
            MozzoBitmapManager.instance.unload(masking);
    }


    @Override
    public void onDraw (Canvas canvas) {
        // Wait until the mask bitmap is available and locked
        do {
            // The loop exits only once masking exists and is locked.
            if (masking != null && masking.lock)
                break;
            // With no button image, the mask is rendered from the page tiles. An IOException stops
            // this draw, and a later draw tries again.
            if (masking == null && buttonImage == null) {
                try {
                    MozzoIAC_LayoutHelper.generateMask(page, magView,component, this, false);
                } catch (IOException e) {
                    Log.e("MOZZO", "IOException caught on mask generation", e);
                    if (masking != null)
                        MozzoBitmapManager.instance.unload(masking);
                    // Nothing to wait for: the next draw tries again.
                    return;
                }
            } else if (masking == null && buttonImage != null) {
                try {
                    // With a button image, the mask is the zipped image itself.
                    masking = MozzoBitmapManager.instance.getFromZip(buttonImage, null);
                } catch (IOException e) {
                    System.out.println(e);
                    e.printStackTrace();
                    return;
                }
            } else {
                // The bitmap exists but is unlocked, so it is locked through the manager, which
                // may return a different MozzoBitmap. Hence the result is stored back into
                // masking.
                masking = MozzoBitmapManager.instance.lockBitmap(masking);
            }
            Thread.yield(); // let other bitmap loads / unloads run
        } while (true);

        if (masking != null) {
            // By default the whole bitmap is stretched over the whole view.
            RectF src = new RectF(0, 0, masking.width, masking.height);
            RectF dst = new RectF(0, 0, getWidth(), getHeight());

            Paint paint = new Paint();
            float rotation = 0;

            // A component may have no effect at all.
            if ("Alpha".equals(component.effect) && buttonImage != null && !buttonImage.equals(""))
                paint.setAlpha((int) (255 * bumpFactor));
            // For "Alpha" with a button image, the paint alpha follows bumpFactor, so 0.5 gives
            // 127. Without one, the colour matrix below is used instead.
            if ("Alpha".equals(component.effect) && (buttonImage == null || buttonImage.equals(""))) {
                ColorMatrix ma = new ColorMatrix();

                // The matrix paints every mask pixel in backColor and lowers its alpha by 256 *
                // bumpFactor. With backColor 0x00FF8000 and bumpFactor 0.25, the output is red
                // 255, green 128, blue 0, with alpha reduced by 64.
                float red = (component.backColor & 0x00FF0000) >> 16;
                float green = (component.backColor & 0x0000FF00) >> 8;
                float blue = (component.backColor & 0x000000FF);
                float mapping[] = new float[]{
                        0, 0, 0, 0, red,
                        0, 0, 0, 0, green,
                        0, 0, 0, 0, blue,
                        0, 0, 0, 1, -256 * bumpFactor};

                ma.set(mapping);
                paint.setColorFilter(new ColorMatrixColorFilter(ma));
            }

            if ("Rotate".equals(component.effect)) {
                int degree = 20;
                // Tilts up to ±10° around the centre, for example bumpFactor 0.75 gives 5°.
                rotation = (bumpFactor - 0.5f) * degree;

                float width = component.zone.maskWidth * magView.m_wRatioForPicto;
                float height = component.zone.maskHeight * magView.m_hRatioForPicto;

                // The view is enlarged to fit the rotated box, so the mask keeps its unrotated
                // scaled size instead of filling the view.
                dst = new RectF(0, 0, width, height);

            }

            // Filtering is left at the paint default while the magazine is zooming.
            if (!magView.zooming) {
                paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
            }

            if (masking != null) {
                Matrix m = new Matrix();
                m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                // CLAMP would smear edge pixels outward, so the shader only paints inside the
                // transformed bitmap quad built below.
                BitmapShader bs = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);


                if (rotation != 0) {
                    // The rotation is applied in bitmap coordinates around the bitmap's centre,
                    // before setRectToRect scales it.
                    m.preTranslate((masking.width >> 1), (masking.height >> 1));
                    m.preRotate(rotation);
                    m.preTranslate(-(masking.width >> 1), -(masking.height >> 1));
                    // Centres the unrotated-size mask inside the larger view.
                    m.postTranslate(
                            (getWidth() - dst.width()) * 0.5f,
                            (getHeight() - dst.height()) * 0.5f

                    );


                }

                bs.setLocalMatrix(m);
                paint.setShader(bs);

                // The path is the bitmap's rectangle passed through the same matrix as the shader,
                // so the filled area matches the rotated and scaled image exactly.
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(masking.width, 0);
                path.lineTo(masking.width, masking.height);
                path.lineTo(0, masking.height);
                path.transform(m);
                canvas.drawPath(path, paint);

            }


            // Releases the bitmap until the next draw locks it again.
            masking.lock = false;

        }

    }


    /**
     * Ignored while zooming. For "Bump", a factor of 1 becomes 0.06, which makes layout grow the
     * view by 6% of the zone size on each side. Other effects keep the factor unchanged.
     */
    public void setEffectInterpolation(float factor){
        if(!magView.zooming){
            if(component.effect.equals("Bump")){
                bumpFactor = factor *0.06f;
            } else {
                bumpFactor = factor;
            }
            // postInvalidate may be called from any thread. The magazine view is also asked for a
            // new layout because the bounds depend on bumpFactor.
            postInvalidate();
            magView.requestLayout();
        }
    }





    /**
     * The mask is decorative: every acceptance and gesture handler below returns false.
     */
    public boolean acceptScroll() {
        return false;
    }

    public boolean acceptDoubleTap() {
        return false;
    }

    public boolean acceptSwipe() {
        return false;
    }

    public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
        return false;
    }

    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    public boolean onScroll(float x, float y, float startX, float startY) {
        return false;
    }



    public boolean onSingleTap(float x, float y) {
        return false;
    }

    public MozzoBitmap getMasking() {
        return masking;
    }

    public boolean acceptScale() {
        return false;
    }

    public boolean onScale(float x, float y, float factor) {
        return false;
    }

    @Override
    public boolean acceptTouchUp() {
        return false;
    }

    @Override
    public boolean acceptTouchDown() {
        return false;
    }

    @Override
    public boolean onTouchUp() {
        return false;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        return false;
    }


}
