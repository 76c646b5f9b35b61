/*
 * Builds and positions the on-page overlay of an interactive component. generateMask renders the
 * page's high-resolution tiles that overlap the component's zone into a new zone-sized bitmap,
 * shaped either by a mask image from the zip (hardware-accelerated web views) or by the zone's own
 * clipping. layout converts the zone's page coordinates into screen coordinates of the magazine
 * view and gives the view its bounds, enlarging them for the "Bump" and "Rotate" effects. Tile
 * bitmaps are loaded on demand and their lock flag is cleared after each use so the bitmap manager
 * can reclaim them.
 */
package com.melvarex.mozzo.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

public class MozzoIAC_LayoutHelper {

    /**
     * Does nothing if the view already has a mask, or if the component or its zone is null. An
     * out-of-memory failure also returns quietly without a mask, while an IOException from tile
     * loading is logged and passed on to the caller.
     */
    public static void generateMask(MozzoPage page,MozzoMagView magView, MozzoIAComponent component, MozzoIACView component_view, boolean invert) throws IOException {

        MozzoBitmap masking =  component_view.getMasking();
        if(masking == null){

            if(component == null || component.zone == null) return;

            try {
                // Asks the manager to free about four bytes per mask pixel before allocating, for
                // example 100 x 50 gives 100*50<<2 = 20000 bytes. If that request throws, no
                // bitmap is created.
                MozzoBitmapManager.instance.freeUpSomeBmpSync(component.zone.maskWidth*component.zone.maskHeight<<2);
            } catch (Exception e) {
                return;
            }


            Paint filtering = new Paint();
            filtering.setFilterBitmap(true);

            Bitmap bmp;
            try{
                bmp = Bitmap.createBitmap(component.zone.maskWidth, component.zone.maskHeight, Bitmap.Config.ARGB_4444);
            }catch(OutOfMemoryError e){
                System.out.println(e);
                return;
            }
            MozzoBitmapManager.instance.linkToComponent(bmp,component_view);

            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();

            // Hardware-accelerated web view: start from the zipped mask and composite the tiles through it
            if(WebView.class.isInstance(component_view)){
                if(MozzoHardwareAcc.isHardwareAccelerated((View) component_view)){
                    MozzoBitmap mask = MozzoBitmapManager.instance.getFromZip(component.zone.maskName, null);
                    if(mask != null){
                        // The zipped mask is drawn first so that its alpha becomes the destination
                        // the tiles are composited against. It is unlocked and unloaded at once
                        // because only its pixels, now copied into bmp, are needed.
                        canvas.drawBitmap(mask.bmp, 0.0f, 0.0f, null);

                        mask.lock = false;
                        MozzoBitmapManager.instance.unload(mask);
                    }

                    // With SRC_IN, tile pixels survive only where the mask is opaque. With SRC_OUT
                    // (invert), they survive only where it is transparent.
                    if(invert)
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                    else
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                }
            }


            // hd_tiles is walked column by column in 256-pixel steps: j counts rows until hd_rows,
            // then i moves to the next column. With hd_rows = 3, the fourth tile sits at i = 1, j
            // = 0, so its left edge is at page x 256 and its top at 0.
            int i=0, j=0, tileWidth=256, tileHeight=256;
            Iterator<MozzoTile> tileIterator =  page.hd_tiles.iterator();
            while (tileIterator.hasNext()) {
                MozzoTile currentTile = tileIterator.next();
                float leftAtPage = i*tileWidth, topAtPage = j*tileHeight;

                float maskLeft = component.zone.xInPage;
                float maskTop = component.zone.yInPage;

                // Only tiles overlapping the zone are drawn. Example: xInPage 300, maskWidth 100;
                // column 0 (0..256) fails 300 < 256, while column 1 (256..512) passes both tests.
                if(maskLeft < (leftAtPage + tileWidth) && maskLeft + component.zone.maskWidth >= leftAtPage &&
                        maskTop < (topAtPage + tileHeight) && maskTop + component.zone.maskHeight >= topAtPage){
                    try{
                        if(currentTile.bmp == null){
                            // The tile's bytes start at its own offset plus the page's hd_offset.
                            MozzoBitmapManager.instance.getFromMz(currentTile.offset + page.hd_offset, currentTile.size, currentTile,null,false);
                        }

                        paint.setFilterBitmap(true);

                        // Without the composited mask, clip each tile to the zone
                        if(!WebView.class.isInstance(component_view) || !MozzoHardwareAcc.isHardwareAccelerated((View) component_view))
                            component.zone.setClipping(canvas,1,1,false,0,invert,0,0);

                        // Shifts by the zone's page position so the mask canvas origin is the
                        // zone's top-left corner. For xInPage 300 and i = 1, the tile is drawn at
                        // x = -44.
                        canvas.drawBitmap(	currentTile.bmp.bmp,
                                (-component.zone.xInPage+(i*tileWidth)),
                                (-component.zone.yInPage+(j*tileHeight)),
                                paint);
                        // Cleared after each tile so the bitmap manager can reclaim the tile.
                        currentTile.bmp.lock = false;
                    } catch(IOException e){
                        Log.e("MOZZO","IOException caught while generating mask",e);
                        throw e;
                    }
                }


                j++;
                if( j >= page.hd_rows){
                    j=0;
                    i++;
                }

            }

        }
    }

    static public void layout(MozzoMagView magView, MozzoIACView component_view, View v, float bumpFactor){
        MozzoIAComponent component = component_view.getComponent();
        MozzoPage page = component_view.getPage();

        // Centres the magazine horizontally, adds the scroll shift, then scales the zone's page x.
        // For a 1080-wide view and magWidth 1000, that is 40 + shiftX + m_wRatioForPicto *
        // xInPage.
        int x = (int) (
                ((magView.getWidth()-magView.magWidth)>>1) + // place de la mag sur l'écran
                        magView.shiftX+ // décalage dû au scroll
                        (magView.m_wRatioForPicto * component.zone.xInPage));

        int y = (int) (
                ((magView.getHeight()-magView.magHeight)>>1) + // place de la mag sur l'écran
                        magView.shiftY+ // décalage dû au scroll
                        (magView.m_hRatioForPicto * component.zone.yInPage));

        // En paysage, la page de droite est décalée d'une demi-largeur de mag
        if (magView.landscape) {
            MozzoPage p;
            // The page tested is currentPage when it is even, else currentPage + 1. When it is the
            // component's page, the view moves right by half the magazine width.
            if(magView.currentPage%2 == 0) // on est à une page paire
                p = magView.mzFile.getPage(magView.currentPage);
            else
                p= magView.mzFile.getPage(magView.currentPage+1);

            if(p == page ){
                x += (magView.magWidth>>1);
            }

        }

        float maskWidthRatio = component.zone.maskWidth * magView.m_wRatioForPicto;
        float maskHeightRatio = component.zone.maskHeight * magView.m_hRatioForPicto;

        // A bumpFactor of -1 skips both effects. For Bump, the view grows by bumpFactor times the
        // scaled size on each side: 200 px wide at 0.03 gives shift 6, so it spans x - 6 to x +
        // 206.
        if(bumpFactor != -1 && "Bump".equals(component.effect)){
            // Apply bump effect
            float shiftX = maskWidthRatio*bumpFactor;
            float shiftY = maskHeightRatio*bumpFactor;

            v.layout(x-(int)shiftX, y-(int)shiftY, x+(int)shiftX+(int) maskWidthRatio, y+(int)shiftY+(int) maskHeightRatio);
        } else if(bumpFactor != -1 && "Rotate".equals(component.effect)){
            int degree = 90;
            // Maps bumpFactor to degrees around the centre, for example 0.75 gives (0.75 - 0.5) *
            // 90 = 22.5°.
            float rotation = (bumpFactor-0.5f)*degree;

            Matrix m = new Matrix();

            m.preTranslate(0.5f*maskWidthRatio, 0.5f*maskHeightRatio);
            m.preRotate(rotation);
            m.preTranslate(-0.5f*maskWidthRatio, -0.5f*maskHeightRatio);

            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(maskWidthRatio,	0);
            path.lineTo(maskWidthRatio,		maskHeightRatio);
            path.lineTo(0,			maskHeightRatio);
            path.transform(m);

            RectF bounds = new RectF();
            path.computeBounds(bounds, true);

            // The rotated rectangle's bounding box sets the view bounds. A 100 x 100 square at 45°
            // spans about -20.7 to 120.7, so the view runs from x - 20 to x + 120 after int
            // truncation.
            int width = (int)maskWidthRatio+(int)(bounds.right-maskWidthRatio);
            int height = (int)maskHeightRatio+(int)(bounds.bottom-maskHeightRatio);

            v.layout(x+(int)bounds.left, y+(int)bounds.top, x+width, y+height);
        } else {
            v.layout(x, y, x+(int) maskWidthRatio, y+(int) maskHeightRatio);
        }

    }

}
