/*
 * A page component that plays an online video inside a web view placed over a magazine page, first
 * running an optional entry effect drawn as a coloured cover. layout() drives a small state
 * machine: while ready is false it starts the effect animation, the animation callbacks set
 * effectFactor and then ready, and a later layout() call builds the player page once. How the mask
 * shape is applied depends on hardware acceleration. With acceleration, onDraw paints a mask
 * bitmap over the web content. Without it, onLayout adds an overlay surface that repaints the page
 * around the zone's shape. Gesture callbacks hand a double tap to fullscreen playback and refuse
 * or absorb the rest.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

/**
 * Gesture hooks come from MozzoIACView; the animation listener hooks let the end of the entry
 * effect switch the view to ready.
 */
public class MozzoVideoView extends WebView implements MozzoIACView, Animation.AnimationListener {
    
	public MozzoPage page;
    
    public MozzoIAC_Video component;
    
    public MozzoMagView magView;
    
    /**
     * Overlay surface created only without hardware acceleration and only for non-rectangular
     * zones; it stays null otherwise, and onLayout tests for null to build it only once.
     */
    public SurfaceView drawOver;
    
    /**
     * Becomes true once the entry effect has ended, or at once when there is no effect; until then
     * no video is loaded. Volatile because onAnimationEnd writes it and onDraw and layout() read
     * it.
     */
    private volatile boolean ready = false;
    /**
     * -1 means no interpolation value has arrived yet; layout() starts the animation only while it
     * is still -1, and onDraw draws the cover only once it has changed.
     */
    private float effectFactor = -1;
    
    /**
     * Mask bitmap drawn over the content under hardware acceleration; set through setMasking and
     * read through getMasking.
     */
    public MozzoBitmap masking = null;
    /**
     * Remembered plugin surface, found by its class name in onLayout.
     */
    private SurfaceView flashSurface = null;
    
    /**
     * Set in layout() just before the player page is requested, so the page is loaded at most once
     * per view.
     */
    private boolean loaded; 
    
    public MozzoVideoView(Context context, MozzoPage _page, MozzoIAC_Video _component, MozzoMagView _magView) {
		super(context);
		
		page = _page;
		component = _component;
		magView = _magView;
		
		//Multimedia settings
		this.getSettings().setPluginsEnabled(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setBuiltInZoomControls(false);
    	
    	// The video is only requested after ready becomes true; see layout().
    	loaded = false;

        //Scrollbars settings
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        
        // Move events are consumed so the web view never pans its content; down, up and other
        // actions still reach the player.
        this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
    }
    
    @Override 
    public void onDraw(Canvas canvas) {
    	// The cover is drawn only while the effect runs: not ready yet, and at least one
    	// interpolation value received.
    	if (!ready && effectFactor != -1) {
    		Paint filtering = new Paint();
    		// The colour first: setColor sets the alpha that a fade changes.
    		filtering.setColor(component.backColor);
	        RectF dstRect = new RectF(0, 0, this.getWidth(), this.getHeight());
    		// For fades, alpha follows the factor: 0.5 gives (int)(0.5 * 255) = 127, so the cover
    		// goes from clear at 0 to opaque at 1.
    		if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide")) {
	            filtering.setAlpha((int) (effectFactor * 255));
	        }
	        else if (component.effect.equals("PushLeft")) {
	        	// Push effects slide the cover by the part not yet done: width 400 and factor 0.25
	        	// give a shift of -(int)(0.75 * 400) = -300, so the rect spans -300 to 100. At
	        	// factor 1 it covers the whole view. An unknown effect name leaves the rect full
	        	// size and opaque.
	        	int nShiftX = -(int) ((1. - effectFactor) * this.getWidth());
	        	dstRect.left += nShiftX;
	        	dstRect.right += nShiftX;
	        }
	        else if (component.effect.equals("PushRight")) {
	        	int nShiftX = (int) ((1. - effectFactor) * this.getWidth());
	        	dstRect.left += nShiftX;
	        	dstRect.right += nShiftX;	        	
	        }
	        else if (component.effect.equals("PushTop")) {
	        	int nShiftY = -(int) ((1. - effectFactor) * this.getHeight());
	        	dstRect.top += nShiftY;
	        	dstRect.bottom += nShiftY; 
	        }
	        else if (component.effect.equals("PushBottom")) {
	        	int nShiftY = (int) ((1. - effectFactor) * this.getHeight());
	        	dstRect.top += nShiftY;
	        	dstRect.bottom += nShiftY;  
	        }
	        
	        filtering.setStyle(Paint.Style.FILL);
            
            //Clip the canvas to the component zone
            if (!MozzoHardwareAcc.isHardwareAccelerated(this)) {
            	// Without hardware acceleration the canvas itself is clipped to the zone shape;
            	// with acceleration the mask bitmap further down takes that role.
            	component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, 0, 0);            
            }

            // The web content is painted first so the cover rect lands on top of it.
            super.onDraw(canvas);
	        
            canvas.drawRect(dstRect, filtering);
    	}
    	else
    		super.onDraw(canvas);
        
    	// Rectangular zones need no mask. For any other shape under acceleration, a missing mask
    	// is generated from this view and a present one is locked before drawing.
    	if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle")) {
    		if (masking == null) {
    			try {
    				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
    			} catch (IOException e) {
    				Log.e("MOZZO", "IOException caught while generating mask for video view");
    			}
    		}
    		else
    		{
    			// lockBitmap's return value replaces the field, so the reference drawn below is
    			// the one the manager hands back.
    			masking = MozzoBitmapManager.instance.lockBitmap(masking);
    		}
        	// If generation failed or produced nothing, drawing goes on without a mask rather than
        	// failing.
        	if (masking != null) {
	            Rect srcRectMask = new Rect(0, 0, masking.width, masking.height);
	            Rect dstRectMask = new Rect(0, 0, this.getWidth(), this.getHeight());

	            canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
	            // The lock is cleared once drawn, the same pattern used for every managed bitmap
	            // in this view.
	            masking.lock = false;
        	}
        }
        
    	// The foreground image is drawn last so it sits above the video, the cover and the mask;
    	// an empty or null name skips it.
    	if (MozzoHardwareAcc.isHardwareAccelerated(this) && component.foregroundImage != null && !component.foregroundImage.equals("")) {
    		try {
    			MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage, null); 
		    	// The ratios map zone units to view pixels: a 300 px view over a zone 150 wide
		    	// gives wRatio 2.
		    	float wRatio = ((float) this.getWidth()) / ((float) component.zone.maskWidth);
                float hRatio = ((float) this.getHeight()) / ((float) component.zone.maskHeight);
    		
                RectF srcForegroundRect = new RectF(0, 0, foregroundImage.width, foregroundImage.height);
                // Centres the image, scaled by the zone ratios: a 100-wide image with wRatio 2 on
                // a 300 px view spans 150 - 100 = 50 to 150 + 100 = 250.
                RectF dstForegroundRect = new RectF((this.getWidth() >> 1) - ((foregroundImage.width >> 1) * wRatio), (this.getHeight() >> 1) - ((foregroundImage.height >> 1) * hRatio), (this.getWidth() >> 1) + ((foregroundImage.width >> 1) * wRatio), (this.getHeight() >> 1) + ((foregroundImage.height >> 1) * hRatio));
                
                Matrix m = new Matrix();
                Paint paint = new Paint();
                paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);

                m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
                canvas.drawBitmap(foregroundImage.bmp, m, paint);
                foregroundImage.lock = false;
    		} catch (IOException e) {
    			Log.e("MOZZO", "IOException caught while drawing diaporama", e);
    		}
    	}
    }

	@Override
	public MozzoIAComponent getComponent() {
		return component;
	}

	@Override
	public MozzoPage getPage() {
		return page;
	}
    
	/**
	 * Work is done only without hardware acceleration; under acceleration onDraw does the masking
	 * and this method adds nothing.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int b, int r) {
    	if (!MozzoHardwareAcc.isHardwareAccelerated(this)) {
    		if (drawOver == null && !component.zone.maskType.equals("rectangle")) {
	    		// The overlay repaints the page around the zone's shape so the rectangular video
	    		// only shows through the mask. It then draws the same centred foreground image as
	    		// onDraw.
	    		drawOver = new SurfaceView(getContext()) {
	    			@Override
	    			public void draw(Canvas canvas) {
	    				int nSaveCount = canvas.save();
	    				// The canvas is saved first, because the clip set here must be undone
	    				// before the foreground image is drawn.
	    				component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, true, 0, 0);
	    				
	    				try {
	    	    			// In landscape the bitmap is requested at half the magazine width, one
	    	    			// page of a double spread. The final flag is the negation of zooming.
	    	    			MozzoBitmap pageBmp = page.getBitmapForSize(magView.landscape ? (magView.magWidth >> 1) : magView.magWidth, magView.magHeight, !magView.zooming);
	            			if (pageBmp != null) {
	            				// These ratios turn page coordinates into bitmap pixels: a 512 px
	            				// bitmap of a 1024-wide file gives 0.5, so a zone at x 200 starts
	            				// at source pixel 100.
	            				float wPageRatio = ((float) pageBmp.width) / ((float) magView.mzFile.width);
	            				float hPageRatio = ((float) pageBmp.height) / ((float) magView.mzFile.height);
	            	    		
	            	    		RectF srcPageRect = new RectF(component.zone.xInPage * wPageRatio, component.zone.yInPage * hPageRatio, (component.zone.xInPage + component.zone.maskWidth) * wPageRatio, (component.zone.yInPage + component.zone.maskHeight) * hPageRatio);
	            	            RectF dstPageRect = new RectF(0, 0, this.getWidth(), this.getHeight());
	            	            
	            	            Matrix matrix = new Matrix();
	            	            Paint paint = new Paint();
	            	            paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);

	            	            matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
	            	            canvas.drawBitmap(pageBmp.bmp, matrix, paint);
	            	            pageBmp.lock = false;
	            			}
	            			else {
	            				// With no page bitmap, the HD tiles are drawn instead, each
	            				// covering 256 page units on a side.
	            				Iterator<MozzoTile> i = page.hd_tiles.iterator();
	            				
	            				// left and top are the column and row of the current tile, derived
	            				// from its place in iteration order.
	            				int left = 0, top = 0, tileWidth = 256, tileHeight = 256;
	            				
	            				RectF srcPageRect = new RectF(0, 0, 255, 255);
	            				
	                            while(i.hasNext()) {
	                            	MozzoTile currentTile = i.next();
	                            	
	                            	Matrix matrix = new Matrix();
	                            	// Tile origin in page units, e.g. column 2, row 1 gives (512,
	                            	// 256).
	                            	float fLeft = left * tileWidth, fTop = top * tileHeight;
	                            	
	                            	// Inclusive overlap test on both axes; only tiles touching the
	                            	// zone are drawn.
	                            	if (component.zone.xInPage <= (fLeft + tileWidth) && (component.zone.xInPage + component.zone.maskWidth) >= fLeft) {
		                            	if (component.zone.yInPage <= (fTop + tileHeight) && (component.zone.yInPage + component.zone.maskHeight) >= fTop) {	                            
				                            // Destination is the tile's page rect moved by the
				                            // zone origin and scaled by the pictogram ratios, so
				                            // tiles left of or above the zone start at negative
				                            // coordinates.
				                            RectF dstPageRect = new RectF((-component.zone.xInPage + (left * tileWidth)) * magView.m_wRatioForPicto, (-component.zone.yInPage + (top * tileHeight)) * magView.m_hRatioForPicto, (-component.zone.xInPage + ((left + 1) * tileWidth)) * magView.m_wRatioForPicto, (-component.zone.yInPage + ((top + 1) * tileHeight)) * magView.m_hRatioForPicto);
				    						
				    						matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
	                            			try {
				                            	//If bitmap of current tile has been unloaded by the cache, reload it, according to tile specifications
				                            	if (currentTile.bmp == null) {
				                            		// A tile whose bitmap is null is reloaded from the
				                            		// page's HD data at hd_offset plus the tile offset.
				                            		MozzoBitmapManager.instance.getFromMz(page.hd_offset + currentTile.offset, currentTile.size, currentTile, null, false);				                            		
				                            	}
						    					Paint paint = new Paint();
						    					paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				                            	
						    					canvas.drawBitmap(currentTile.bmp.bmp, matrix, paint);
						    					currentTile.bmp.lock = false;
	                            			} catch (IOException e) {
	                            				Log.e("MOZZO", "IOException caught while creating video view mask", e);
	                            			}
		                            	}
	                            	}
	                            	// Tiles run column by column: with hd_rows 3, tiles 0 to 2
	                            	// fill column 0 and tile 3 starts column 1 at row 0.
	                            	top++;
	                            	if (top >= page.hd_rows) {
	                            		top = 0;
	                            		left++;
	                            	}
	                            }
	            			}
	    				} catch (IOException e) {
	    					Log.e("MOZZO", "IOException caught while creating video view mask", e);
	    				}
	    				// Restores the canvas to before the clip, so the foreground image is not
	    				// cut by the zone shape.
	    				canvas.restoreToCount(nSaveCount);
	    				
	    				if (component.foregroundImage != null && !component.foregroundImage.equals("")) {
			    			try {
			    				MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage, null); 
					    		float wRatio = ((float) this.getWidth()) / ((float) component.zone.maskWidth);
			                    float hRatio = ((float) this.getHeight()) / ((float) component.zone.maskHeight);
				    		
			                    RectF srcForegroundRect = new RectF(0, 0, foregroundImage.width, foregroundImage.height);
			                    RectF dstForegroundRect = new RectF((this.getWidth() >> 1) - ((foregroundImage.width >> 1) * wRatio), (this.getHeight() >> 1) - ((foregroundImage.height >> 1) * hRatio), (this.getWidth() >> 1) + ((foregroundImage.width >> 1) * wRatio), (this.getHeight() >> 1) + ((foregroundImage.height >> 1) * hRatio));
			                    
			                    Matrix m = new Matrix();
			                    Paint paint = new Paint();
			                    paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);

			                    m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
			                    canvas.drawBitmap(foregroundImage.bmp, m, paint);
			                    foregroundImage.lock = false;
			    			} catch (IOException e) {
			    				Log.e("MOZZO", "IOException caught while drawing diaporama", e);
			    			}
			    		}
	    			}
				};
				// A SurfaceView does not draw by default; clearing this flag lets the overridden
				// draw run. setZOrderOnTop keeps it above other surfaces.
				drawOver.setWillNotDraw(false);
				drawOver.setZOrderOnTop(true);
				this.addView(drawOver);
    		}
	    	
	    	// Children are searched for the plugin's paint surface, matched by its class name
	    	// string.
	    	int i = 0, i_end = this.getChildCount();
		    
		    for (; i != i_end; ++i) {
		    	View v = this.getChildAt(i);
		    	//If the current plugin used is Flash, we override the SurfaceView layout
		    	if (v.getClass().toString().equals("class com.adobe.flashplayer.FlashPaintSurface")) {
		    		// The plugin surface is stretched over the visible area at the current scroll
		    		// offset and sent below the overlay.
		    		v.layout(this.getScrollX(), this.getScrollY(), this.getScrollX() + this.getWidth(), this.getScrollY() + this.getHeight());
		    		flashSurface = (SurfaceView) v;
		    		flashSurface.setZOrderOnTop(false);
		    		
		    		// The overlay is removed and added again so it is the last child and keeps its
		    		// top z-order above the plugin surface.
		    		if (drawOver != null) {
			    		this.removeView(drawOver);
			    		drawOver.setZOrderOnTop(true);
			    		this.addView(drawOver);
		    		}
		    		break;
		    	}
		    }
		    
		    // The overlay is placed at the scroll offset too, so it always lines up with the
		    // plugin surface.
		    if (drawOver != null)
		    	drawOver.layout(this.getScrollX(), this.getScrollY(), this.getScrollX() + this.getWidth(), this.getScrollY() + this.getHeight());
    	}
	}
	
    /**
     * Called repeatedly; each call advances the state: start the effect, or mark ready when there
     * is none, and on a later call once ready, load the player page.
     */
    @Override
	public void layout() {
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		
		if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
		{
			try {
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while generating mask for video view");
			}
		}
		
		//Launch the effect animation if specified.
        if (!ready) {
        	// Only starts when no interpolation value exists yet, so an effect in progress is not
        	// restarted. With no effect, ready is set here but loading waits for the next call.
        	if (effectFactor == -1 && component.effect != null && !component.effect.equals("None")) {
        		MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
        		oEffect.setDuration(1000);
        		oEffect.setAnimationListener(this);
        		this.startAnimation(oEffect);
        	}
        	else if (component.effect == null || component.effect.equals("None"))
        		ready = true;
        }
        //If the component is ready to be loaded, load the video. 
        else if (!loaded) {
	    	// Set before the platform check, so an unknown platform name is never tried again.
	    	loaded = true;
	    	//Build the HTML page embedding the player of the video platform
	    	if (component.plateforme.equals("YouTube")) {
		        String data;
		        if (!MozzoHardwareAcc.isHardwareAccelerated(this)) {
		        	// Ids are HTML-escaped before being spliced into attributes; the width and
		        	// height come from the view's current size.
		        	data = "<html><body><embed src=\"http://www.youtube.com/v/" + TextUtils.htmlEncode(component.getYouTubeTagFromLink()) + "?version=3&autoplay=1&showsearch=0&enablejsapi=1&controls=0&showinfo=0&rel=0\" type=\"application/x-shockwave-flash\" width=\""+ getWidth() +"\" height=\""+ getHeight() +"\"/></body></html>";		        	
		        }
		        else {
		        	String sW = Integer.toString(getWidth());
		        	String sH = Integer.toString(getHeight());
		        	data = "<html><head><style>* {margin:0;padding:0;}</style></head><body><object width=\"" + sW + "\" height=\"" + sH + "\"><embed src=\"http://www.youtube.com/v/" + TextUtils.htmlEncode(component.getYouTubeTagFromLink()) + "?version=3&autoplay=1&showinfo=0&enablejsapi=1&rel=0&autohide=1\" type=\"application/x-shockwave-flash\" width=\"" + sW + "\" height=\"" + sH + "\" /></object></body></html>";
		        } 
		        // loadData is used here because this markup has no '#'.
		        this.loadData(data, "text/html", "utf-8");
		        
		        // Under acceleration a posted runnable lays the view out again with its current
		        // bounds and calls onLayout, after the load request has been made.
		        if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
		        	this.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			try {
		        				// Errors in this deferred layout are logged rather than thrown,
		        				// since it runs later from the message queue.
		        				MozzoVideoView.this.layout(MozzoVideoView.this.getLeft(), MozzoVideoView.this.getTop(), MozzoVideoView.this.getRight(), MozzoVideoView.this.getBottom());
		        				MozzoVideoView.this.onLayout(true, MozzoVideoView.this.getLeft(), MozzoVideoView.this.getTop(), MozzoVideoView.this.getRight(), MozzoVideoView.this.getBottom());
		        			} catch (Exception e)
		        			{
		        				Log.e("MOZZO", "Exception caught on layout of mozzo video view", e);
		        			}
		         		}
		        	});
		        }
	    	}
	    	else if (component.plateforme.equals("Vimeo")) {
		        String data;
		        String sW = Integer.toString(getWidth());
	        	String sH = Integer.toString(getHeight());
	        	if (!MozzoHardwareAcc.isHardwareAccelerated(this))
	        		data = "<html><head/><body><script src=\"http://assets.vimeo.com/js/embedinator.min.js\"></script><iframe frameborder=\"0\" width=\"" + sW + "\" height=\"" + sH + "\" src=\"http://player.vimeo.com/video/" + TextUtils.htmlEncode(component.link) + "?autoplay=1&allowfullscreen=0&byline=0&color=ffffff&portrait=0&fullscreen=0\"/></body></html>";
	        	else
	        		data = "<html><head><style>* {margin:0;padding:0;}</style></head><body><object width=\"" + sW + "\" height=\"" + sH + "\"><param name=\"allowfullscreen\" value=\"false\" /><param name=\"allowscriptaccess\" value=\"always\" /><param name=\"movie\" value=\"http://vimeo.com/moogaloop.swf?clip_id=" + TextUtils.htmlEncode(component.link) + "&server=vimeo.com&color=00adef&fullscreen=0\" /><embed src=\"http://vimeo.com/moogaloop.swf?clip_id=" + TextUtils.htmlEncode(component.link) + "&server=vimeo.com&color=00adef&fullscreen=0\" " +
		        			"type=\"application/x-shockwave-flash\" allowfullscreen=\"false\" allowscriptaccess=\"always\" width=\"" + sW + "\" height=\"" + sH + "\"></embed></object></body></html>";
		        this.loadData(data, "text/html", "utf-8");
		        
		        if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
		        	this.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			try {
		        				MozzoVideoView.this.layout(MozzoVideoView.this.getLeft(), MozzoVideoView.this.getTop(), MozzoVideoView.this.getRight(), MozzoVideoView.this.getBottom());
		        				MozzoVideoView.this.onLayout(true, MozzoVideoView.this.getLeft(), MozzoVideoView.this.getTop(), MozzoVideoView.this.getRight(), MozzoVideoView.this.getBottom());
		        			} catch (Exception e)
		        			{
		        				Log.e("MOZZO", "Exception caught on layout of mozzo video view", e);
		        			}
		         		}
		        	});
		        }
        	}
        	 else if (component.plateforme.equals("BrightCove")) {
		        String data;
		        String sW = Integer.toString(getWidth());
	        	String sH = Integer.toString(getHeight());
	        	data = "<html><head/><body style=\"margin:0;\"><div style=\"display:none\"></div><script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script><object id=\"myVideo\" class=\"BrightcoveExperience\"><param name=\"bgcolor\" value=\"#FFFFFF\" /><param name=\"width\" value=\"" + sW + "\" /><param name=\"height\" value=\"" + sH + "\" /><param name=\"playerID\" value=\"" + TextUtils.htmlEncode(String.valueOf(component.brightCoveId)) + "\" /><param name=\"playerKey\" value=\"" + TextUtils.htmlEncode(String.valueOf(component.brightCoveKey)) + "\" /><param name=\"isVid\" value=\"true\" /><param name=\"isUI\" value=\"true\" /><param name=\"dynamicStreaming\" value=\"true\" /> <param name=\"@videoPlayer\" value=\"" + TextUtils.htmlEncode(component.link) + "\" /> </object><script type=\"text/javascript\">brightcove.createExperiences();</script></body></html>";		        
		        // The page holds a '#', which loadData would take for the start of a fragment.
		        this.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        	 } else if (component.plateforme.equals("Explicit")) {
        	   // An explicit link is loaded as a URL with no wrapping page.
        	   this.loadUrl(component.link);
       }
        }
	}

	/**
	 * The web view is destroyed, then the foreground bitmap is released from the manager if it is
	 * cached; the mask bitmap is not touched here.
	 */
	@Override
	public void unload() {
		this.destroy();
		this.destroyDrawingCache();
		
		MozzoBitmap foreground = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
		if (foreground != null) {
			MozzoBitmapManager.instance.unload(foreground);
		}
	}

	/**
	 * Entry point for the effect interpolation: the factor is stored and a redraw is posted, which
	 * makes it callable off the UI thread.
	 */
	@Override
	public void setEffectInterpolation(float factor) {
    	effectFactor = factor;
    	this.postInvalidate();
	}

	@Override
	public boolean acceptScroll() {
		return false;
	}

	@Override
	public boolean acceptDoubleTap() {
		return true;
	}

	@Override
	public boolean acceptSwipe() {
		return true;
	}
	
	@Override
	public boolean acceptScale() {
		return true;
	}

	/**
	 * Swipes and scales are accepted and reported as handled without any action, so they do not
	 * pass on to the page behind.
	 */
	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		return true;
	}

	/**
	 * A double tap closes the in-page activation, then opens the video fullscreen through the
	 * component.
	 */
	@Override
	public boolean onDoubleTap(float x, float y) {
		magView.closeActivated(this);
		component.toFullscreen(page, getContext(), magView.controller, null);
		return true;
	}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY) {
		return false;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean onScale(float x, float y, float factor) {
		return true;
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
	
	/**
	 * Runs only once: the guard on ready stops a second end callback from scheduling a second
	 * layout.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (!ready) {
			ready = true;
			// A fresh layout pass is needed because the next layout() call is the one that loads
			// the video once ready is true.
			requestLayout();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Mask accessors for the shared layout helper; onDraw checks this field for null before
	 * regenerating the mask.
	 */
	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking = mBmp;
	}
}
