/*
 * Shows a popup centred over the magView that displays one zone of a page's HD tiles, framed by a
 * 16-pixel shadow border, with a close button. layout() sizes the popup to the zone, capped at 95%
 * of the magView, and onDraw paints the shadows, then the tiles that overlap the zone clipped to
 * the inner area, then the close button. Scroll gestures change shiftX and shiftY, which
 * clipShifts keeps within the zone. A tap outside the popup or on the close button calls
 * magView.closeActivated. hdLoaded only posts a redraw.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;

/**
 * Custom view, displaying resolution dependent pictures in a given enclosed area.
 */
public class MozzoZoomPopupView
extends View
implements MozzoIACView, MozzoHDLoadedListener
{
    /** The page containing the zoomPopup. */
    public MozzoPage page;
    /** The zoomPopup. */
    public MozzoIAC_Popup component;
    /** MagView containing the zoomPopup. */
    public MozzoMagView magView;

    /**
     * Horizontal offset in pixels of the HD image within the inner area; clipShifts keeps it
     * between a negative overflow bound and 0, and 0 shows the zone's left edge.
     */
    private int shiftX;
    /**
     * Vertical counterpart of shiftX, bounded the same way by the zone height.
     */
    private int shiftY;

    /**
     * Percentage of the magView size the popup may use before the 32-pixel border is taken off.
     */
    private static final float MAX_WIDTH = 95;
    private static final float MAX_HEIGHT = 95;

    public MozzoZoomPopupView(Context context, MozzoPage oPage, MozzoIAC_Popup oComp, MozzoMagView oMagView)
    {
        super(context);
        page = oPage;
        component = oComp;
        magView = oMagView;
        shiftX = 0;
        shiftY = 0;
    }
    @Override
    public void unload()
    {
        destroyDrawingCache();
    }
    @Override
    public void layout()
    {
        // Caps the content size at 95% of the magView minus the two 16-pixel borders; e.g. a
        // magView width of 1000 and a maskWidth of 2000 give 950 - 32 = 918, while a maskWidth of
        // 500 stays 500.
        int width  = (int)( component.zone.maskWidth  > MAX_WIDTH*magView.getWidth()/100.0f - 32 ?  MAX_WIDTH*magView.getWidth()/100.0f - 32 : component.zone.maskWidth);
        int height = (int)( component.zone.maskHeight > MAX_HEIGHT*magView.getHeight()/100.0f - 32 ? MAX_HEIGHT*magView.getHeight()/100.0f - 32 : component.zone.maskHeight);
 
        // Centres the popup with the border added: for a width of 918 in a 1000-wide magView, left
        // = (1000 - 918 - 32) >> 1 = 25 and right = 25 + 950 = 975.
        layout((magView.getWidth() - width - 32) >> 1, (magView.getHeight() - height - 32) >> 1, 
                width + 32 + ((magView.getWidth() - width - 32) >> 1), height + 32 + ((magView.getHeight() - height - 32) >> 1));
        // Runs after layout so that clipShifts sees the new width and bounds any shifts left over
        // from a previous size.
        clipShifts();
    }
    @Override
    public MozzoIAComponent getComponent(){return component;}
    @Override
    public MozzoPage        getPage()     {return page;}

    @Override
    public void setEffectInterpolation(float factor){}
    @Override
    public boolean acceptScroll() {return true;}
    @Override
    public boolean acceptDoubleTap() {return true;}
    @Override
    public boolean acceptScale() {return true;}
    @Override
    public boolean acceptSwipe() {return true;}
    @Override
    public void onDraw(Canvas c)
    {
        //Drawing the shadows
        LinearGradient lg = new LinearGradient(0.0f + 8, 0.0f, 0.0f + 16, 0.0f, 0x00000000, 0x44000000, Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setShader(lg);
        // Each side strip is transparent up to 8 pixels in and reaches 0x44 black at 16, where the
        // content starts; the strips stop 16 pixels short of each end so that the corners are left
        // for the radial gradients.
        c.drawRect(0.0f, 0.0f + 16, 16.0f, this.getHeight() - 16, p);
        lg = new LinearGradient(this.getWidth() - 16, 0.0f, this.getWidth() - 8, 0.0f, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        p = new Paint();
        p.setShader(lg);
        c.drawRect((float)this.getWidth() - 16, 0.0f + 16, (float)this.getWidth(), this.getHeight() - 16, p);

        lg = new LinearGradient(0.0f, 0.0f + 8, 0.0f, 0.0f + 16, 0x00000000, 0x44000000, Shader.TileMode.CLAMP);
        p = new Paint();
        p.setShader(lg);
        c.drawRect(0.0f + 16, 0.0f, this.getWidth() - 16, 16.0f, p);
        lg = new LinearGradient(0.0f, this.getHeight() - 16, 0.0f, this.getHeight() - 8, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        p = new Paint();
        p.setShader(lg);
        c.drawRect(16.0f, this.getHeight() - 16, this.getWidth() - 16, this.getHeight(), p);

        // Each corner uses a radial gradient centred on the inner corner point, darkest there and
        // transparent at a radius of 8.
        RadialGradient rg = new RadialGradient(16, 16, 8, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        p = new Paint();
        p.setShader(rg);
        c.drawRect(0, 0, 16, 16, p);
        rg = new RadialGradient(this.getWidth() - 16, 16, 8, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        p = new Paint();
        p.setShader(rg);
        c.drawRect(this.getWidth() - 16, 0, this.getWidth(), 16, p);
        rg = new RadialGradient(16, this.getHeight() - 16, 8, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        p = new Paint();
        p.setShader(rg);
        c.drawRect(0, this.getHeight() - 16, 16, this.getHeight(), p);
        rg = new RadialGradient(this.getWidth() - 16, this.getHeight() - 16, 8, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
        p = new Paint();
        p.setShader(rg);
        c.drawRect(this.getWidth() - 16, this.getHeight() - 16, this.getWidth(), this.getHeight(), p);

        //Drawing the HD image
        int nSaveCount = c.save();
        // Tiles are drawn only inside the border, so any part that lies beyond the zone or over
        // the shadows is cut off.
        c.clipRect(16, 16, this.getWidth() - 16, this.getHeight() - 16);
        int x = 0;
        int y = 0;
        // y counts rows and wraps to 0 at hd_rows, and then x moves to the next column, so x and y
        // match each tile only if hd_tiles is in column-major order.
        for(MozzoTile currentTile: page.hd_tiles)
        {
            // Keeps tiles whose 256-pixel square overlaps the zone, with inclusive edges; e.g.
            // xInPage 300 and maskWidth 400 keep columns 1 and 2 (256 to 768) but not column 3,
            // since 700 < 768.
            if (component.zone.xInPage <= (x + 1 )*256 &&
                component.zone.xInPage + component.zone.maskWidth  >= x*256 &&
                component.zone.yInPage <= (y + 1) *256 &&
                component.zone.yInPage + component.zone.maskHeight >= y*256)
            {
                Rect src = new Rect(0, 0, 256, 256);
                // Maps the tile into view coordinates by subtracting the zone origin and adding
                // the border and the shift; column 1 with xInPage 300 and shiftX 0 starts at 256 -
                // 300 + 16 = -28.
                Rect dst = new Rect(  x * 256 - component.zone.xInPage + 16 + shiftX,
                                      y * 256 - component.zone.yInPage + 16 + shiftY,
                                    (x+1) * 256 - component.zone.xInPage + 16 + shiftX,
                                    (y+1) * 256 - component.zone.yInPage + 16 + shiftY);
                try
                {
                    // A tile without a bitmap is requested from the HD data at hd_offset plus the
                    // tile's own offset.
                    if(currentTile.bmp == null)
                        MozzoBitmapManager.instance.getFromMz(page.hd_offset + currentTile.offset, currentTile.size, currentTile, null, false);
                    Paint tilePaint = new Paint();
                    tilePaint.setFilterBitmap(true);
                    c.drawBitmap(currentTile.bmp.bmp, src, dst, tilePaint);
                    // Releases the tile bitmap's lock flag once it has been drawn.
                    currentTile.bmp.lock = false;
                }
                catch(IOException e) {Log.e("MOZZO", "IOException caught while drawing zoom popup", e);}
            }
            y++;
            if(y >= page.hd_rows)
            {
                y = 0;
                x++;
            }
        }
        c.restoreToCount(nSaveCount);

        //Drawing the Close button
        MozzoBitmap closeBmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
        if (closeBmp != null) //Check to make sure the picture is present
        {
            // The close button fills the top-right 32-pixel square, over the border, and its
            // bitmap is stretched to fit.
            RectF dst = new RectF(this.getWidth() - 32, 0.0f, this.getWidth(), 32.0f);
            Matrix mtx = new Matrix();
            Paint closePaint = new Paint();
            mtx.setRectToRect(new RectF(0.0f, 0.0f, closeBmp.width, closeBmp.height), dst, Matrix.ScaleToFit.FILL);

            // With hardware acceleration the bitmap is painted through a BitmapShader that carries
            // the same matrix; otherwise it is drawn directly with that matrix.
            if(MozzoHardwareAcc.isHardwareAccelerated(this))
            {
                BitmapShader shader = new BitmapShader(closeBmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                shader.setLocalMatrix(mtx);
                closePaint.setShader(shader);
                c.drawRect(dst, closePaint);
            }
            else
            {
                closePaint.setFilterBitmap(MozzoConsts.FILTER_BITMAP_DEFAULT);
                c.drawBitmap(closeBmp.bmp, mtx, closePaint);
            }
            closeBmp.lock = false;
        }
    }
    @Override
    public void hdLoaded()
    {
        // postInvalidate may be called from any thread; the next onDraw uses whatever tile bitmaps
        // are set at that time.
        this.postInvalidate();
    }
    @Override
    public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
    {
        return true;
    }
    @Override
    public boolean onDoubleTap(float x, float y)
    {
        return true;
    }
    @Override
    public boolean onScroll(float x, float y, float startX, float startY)
    {
        // Subtracting the scroll distance moves the image against the reported delta, and
        // clipShifts bounds the result before the redraw.
        shiftX -= x;
        shiftY -= y;
        clipShifts();
        postInvalidate();
        return true;
    }
    /**
     * Keeps each shift between -(mask size - view size + 32) and 0, so the image moves no further
     * than the part of the zone hidden beyond the inner area; e.g. a maskWidth of 2000 and a view
     * width of 950 allow -1082, while a zone that fits pins the shift to 0.
     */
    private void clipShifts()
    {
        if(shiftX > 0)
            shiftX = 0;
        if(shiftY > 0)
            shiftY = 0;
        if(shiftX < - (component.zone.maskWidth - this.getWidth() + 32))
            shiftX =   - (component.zone.maskWidth - this.getWidth() + 32);
        if(shiftY < - (component.zone.maskHeight - this.getHeight() + 32))
            shiftY =   - (component.zone.maskHeight - this.getHeight() + 32);
    }
    @Override
    public boolean onSingleTap(float x, float y)
    {
        // The tap is compared with getLeft, getRight, getTop and getBottom, so its coordinates are
        // in the parent's space.
        if(      x < this.getLeft() //if the tap is outside the zoom popup, then close it
            ||   x > this.getRight()
            ||   y < this.getTop()
            ||   y > this.getBottom())
            magView.closeActivated(this);
        else //Otherwise, close it only if the tap is on the close button; the tap is consumed either way.
        {
            // Close-button hit box in parent coordinates, matching the 32-pixel square drawn in
            // onDraw.
            Rect r = new Rect(  this.getLeft()+ this.getWidth() - 32, this.getTop(),
                                this.getLeft()+ this.getWidth()     , this.getTop() + 32);
            if (r.contains((int)x,(int)y))
                magView.closeActivated(this);
        }
        return true;
    }
    @Override
    public boolean onScale( float x, float y, float factor)
    {
        return true;
    }

    /**
     * The popup uses no mask: setMasking ignores its argument and getMasking returns null.
     */
    @Override
    public void setMasking(MozzoBitmap mBmp){}

    /**
     * Touch up and touch down are declined, and their handlers return false.
     */
    @Override
    public boolean acceptTouchUp(){return false;}
    @Override
    public boolean acceptTouchDown(){return false;}
    @Override
    public boolean onTouchUp(){return false;}
    @Override
    public boolean onTouchDown(float x, float y){return false;}

    @Override
    public MozzoBitmap getMasking(){return null;}
}
