/*
 * An abstract activity that shows a full-screen splash view and, after a two-second wait on a
 * background thread, starts the activity class its subclass supplies. onCreate first lets the
 * subclass prepare resources through initRes. It then sizes the shared bitmap manager's memory
 * budget from the VM limit and gives the manager this activity as its context. A custom
 * LinearLayout redraws the whole splash on every onDraw: a background scaled to cover the view, a
 * centred logo, a signature near the bottom, and one line of text just above the signature. Each
 * bitmap is fetched from the manager, and its lock flag is cleared once it has been drawn.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public abstract class SplashScreen extends Activity {
	
	/**
	 * If we can use hardware accelerated canvas drawing.
	 */
	private boolean hardwareAcc = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the window and view are set up, so whatever the subclass prepares is in
        // place for the first draw.
        initRes();
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which is called
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            		    	 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        // The budget is the VM's max heap minus 6,000,000 bytes, cast to int; for example, a
        // 67,108,864-byte heap gives 61,108,864, and available starts at that same full amount.
        MozzoBitmapManager.instance.MAX_SIZE = (int) (Runtime.getRuntime().maxMemory() - 6000000L);
	    MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
	    MozzoBitmapManager.instance.context = this;
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        
        LinearLayout view = new LinearLayout(this) {
        	@Override
    		public void onDraw(Canvas canvas) {
        		// Rechecked on every draw from this view, so both the shader path and the
        		// drawBitmap path follow the canvas in use.
        		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
        		
        		//background
        		MozzoBitmap bm = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACKGROUND);
        		if (bm != null) {
	        		Paint paint = new Paint();
	        		// Picks the ratio that makes the bitmap cover the view in both directions. For
	        		// a 1000x500 bitmap on an 800x600 view, the ratio 1.25 gives a height of 400,
	        		// which is under 600, so the ratio becomes 500/600 and the image becomes
	        		// 1200x600.
	        		float resizeRatio = bm.width / (float) this.getWidth();
	        		if (bm.height / resizeRatio < this.getHeight()) {
	        			resizeRatio = bm.height / (float) this.getHeight();
	        		}
	            	int newWidth = (int) (bm.width / resizeRatio);
	            	int newHeight = (int) (bm.height / resizeRatio);
	    	    	// Centres the scaled image, so one side may spill past the view; in the
	    	    	// example, dst is (-200, 0, 1000, 600).
	    	    	Rect dst = new Rect((this.getWidth() - newWidth) >> 1,
	    						  		 (this.getHeight() - newHeight) >> 1,
	    						  		 (this.getWidth() + newWidth) >> 1,
	    						  		 (this.getHeight() + newHeight) >> 1);
	    	    	// Scales bitmap pixels to the dst size, then moves them to dst's corner.
	    	    	Matrix m = new Matrix();
	    	    	m.setScale(dst.width() / (float) bm.width,
				 				dst.height() / (float) bm.height);
	    	    	m.postTranslate(dst.left, dst.top);
	    	    	paint.setFilterBitmap(true);
	    	    	
	    	    	// Both branches place the bitmap with the same matrix. The hardware branch
	    	    	// paints it as a clamped shader filling dst.
	    	    	if (hardwareAcc) {
	            		Shader sh = new BitmapShader(bm.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	                	sh.setLocalMatrix(m);
	                	paint.setShader(sh);
	                	canvas.drawRect(dst, paint);
	            	} else {
	            		canvas.drawBitmap(bm.bmp, m, paint);
	            	}
	    	    	
	    	    	// Clears the lock flag the manager set on this bitmap, once the draw no longer
	    	    	// needs it.
	    	    	bm.lock = false;
        		}
    	    	
    	    	// The shorter view side drives the size of the logo, the signature and the text,
    	    	// so they scale with the screen.
    	    	int min = this.getWidth() < this.getHeight() ? this.getWidth() : this.getHeight();
    	    	//logo
    	    	bm = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO);
    	    	if (bm != null) {
	    	    	Paint paint = new Paint();
	            	// The logo is 80% of the shorter side wide, with its height kept in the
	            	// bitmap's aspect; on a 480x800 view, a 400x100 logo becomes 384x96.
	            	int newWidth = (int) (min * 0.8f);
	            	int newHeight = (int) (newWidth * (bm.height / (float) bm.width));
	    	    	Rect dst = new Rect((this.getWidth() - newWidth) >> 1,
	    						  		 (this.getHeight() - newHeight) >> 1,
	    						  		 (this.getWidth() + newWidth) >> 1,
	    						  		 (this.getHeight() + newHeight) >> 1);
	    	    	Matrix m = new Matrix();
	    	    	m.setScale(dst.width() / (float) bm.width,
				 				dst.height() / (float) bm.height);
	    	    	m.postTranslate(dst.left, dst.top);
	    	    	paint.setFilterBitmap(true);
	    	    		    	    	
	    	    	if (hardwareAcc) {
	            		Shader sh = new BitmapShader(bm.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	                	sh.setLocalMatrix(m);
	                	paint.setShader(sh);
	                	canvas.drawRect(dst, paint);
	            	} else {
	            		canvas.drawBitmap(bm.bmp, m, paint);
	            	}
	    	    	
	    	    	bm.lock = false;
    	    	}
    	    	
    	    	//signature
    	    	bm = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_MOZZO_SIG);
    	    	// A fallback baseline reference, 5% of the shorter side above the bottom, used
    	    	// when there is no signature bitmap.
    	    	float sigMargin = this.getHeight() - min * 0.05f;
    	    	if (bm != null) {
	    	    	Paint paint = new Paint();
	            	int newWidth = (int) (min * 0.25f);
	            	// The signature is a quarter of the shorter side, but never under 180 px; a
	            	// shorter side of 480 gives 120, which is raised to 180.
	            	if (newWidth < 180) {
	            		newWidth = 180;
	            	}
	            	int newHeight = (int) (newWidth * (bm.height / (float) bm.width));
	    	    	// The bottom edge sits half the signature's height above the view bottom; with
	    	    	// an 800 px view and a 60 px signature, the rect spans 710 to 770.
	    	    	Rect dst = new Rect((this.getWidth() - newWidth) >> 1,
	    						  		 this.getHeight() - newHeight - (newHeight >> 1),
	    						  		 (this.getWidth() + newWidth) >> 1,
	    						  		 this.getHeight() - (newHeight >> 1));
	    	    	// The text is then laid out relative to the signature's top edge, 710 in that
	    	    	// example.
	    	    	sigMargin = this.getHeight() - newHeight - (newHeight >> 1);
	    	    	Matrix m = new Matrix();
	    	    	m.setScale(dst.width() / (float) bm.width,
	    	    			dst.height() / (float) bm.height);
	    	    	m.postTranslate(dst.left, dst.top);
	    	    	paint.setFilterBitmap(true);
	    	    		    	    	
	    	    	if (hardwareAcc) {
	            		Shader sh = new BitmapShader(bm.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	                	sh.setLocalMatrix(m);
	                	paint.setShader(sh);
	                	canvas.drawRect(dst, paint);
	            	} else {
	            		canvas.drawBitmap(bm.bmp, m, paint);
	            	}
	    	    	
	    	    	bm.lock = false;
    	    	}
    	    	
    	    	//text
    	    	Paint p = new Paint();
    	    	
    	    	// The text height is 2.5% of the shorter side, at least 14 px.
    	    	float txtHeight = min * 0.025f;
    	    	if (txtHeight < 14.0f) {
    	    		txtHeight = 14.0f;
    	    	}
				p.setColor(0xFFB7B7B7);
				p.setTextSize(txtHeight);
    	        p.setAntiAlias(true);
    	        float width = p.measureText(GenericConsts.SPLASH_TEXT);
    	        
    	        // Centres the text horizontally, with its baseline half a text height above
    	        // sigMargin.
    	        canvas.drawText(GenericConsts.SPLASH_TEXT, (this.getWidth() - width) * 0.5f, sigMargin - (0.5f * txtHeight), p);
    		}
        };
        view.setLayoutParams(params);
        // ViewGroups skip onDraw by default; without this call the splash would stay blank.
        view.setWillNotDraw(false);
        
        setContentView(view);
        
        // Waits 2 s off the UI thread, then opens the main activity and closes the splash, unless
        // the user left it. An interrupt only cuts the wait short.
        Thread timer = new Thread() {
        	@Override
			public void run() {
        		try {
        			sleep(2000);
        		} catch (InterruptedException e) {
        			Log.e("MOZZO", "InterruptedException caught on splash screen", e);
        		}
        		
        		// The user has left the splash with back: the app is not opened.
        		if (isFinishing())
        			return;
        		// An explicit intent for the class the subclass returns.
        		Intent i = new Intent(SplashScreen.this, getAppClass());
        		startActivity(i);
        		
        		// Finishing removes the splash, so Back from the main activity does not return to
        		// it.
        		finish();
        	}
        };
        
        timer.start();
    }
    
    /**
     * Should return the class of the main app.
     * @return the activity class started after the splash screen
     */
    protected abstract Class<?> getAppClass();
    
    /**
     * Prepare resources for splash screen to work.
     */
    public abstract void initRes();
}
