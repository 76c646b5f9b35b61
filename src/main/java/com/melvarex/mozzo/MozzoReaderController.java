/*
 * Root layout of the reader: it loads the file, hosts the magazine view, slides the page navigator
 * in and out at the bottom, and holds extra components drawn over everything. Gestures are offered
 * to the extra components in the order they were added until one consumes them. The page navigator
 * exists only between pageNavigation and the end of the closing animation, when onAnimationEnd
 * removes it and resets state in the magazine view.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.data.MozzoMzFile;

import java.util.ArrayList;
import java.util.Iterator;

public class MozzoReaderController extends RelativeLayout implements Animation.AnimationListener {
	
	public ArrayList<MozzoCmptOverController> components; // Fill this array with components which will be on the top of all others.
	/**
	 * Fraction of the navigator shown, read by onLayout to offset it downward; reset to 0 when the
	 * navigator opens.
	 */
	public float slidePageNav;
	public boolean doNotDestroy = false;
	
	/**
	 * Set when closing starts so further close requests from the navigator are ignored; reset by
	 * pageNavigation.
	 */
	public volatile boolean slideClose =false;
	
	public MozzoMagView magView = null;
	private MozzoMzFile mzFile = null;
	public MozzoPagesNavigator pageNav = null;
	
	public MozzoReaderController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		components = new ArrayList<MozzoCmptOverController>();
	}
	
	public MozzoReaderController(Context context) {
		super(context);
		
		setWillNotDraw(false);
		
		components = new ArrayList<MozzoCmptOverController>();
	}
	
	
	
	@Override
	public void onDraw(Canvas canvas){
		MozzoBitmap background = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_BACKGROUND);
		
		if(background != null){
			Paint paint = new Paint();
			// Scales the background to cover the view while keeping its ratio. Example: 1024x768
			// in 800x1280: ratio 1.28 gives height 600, too short, so ratio becomes 0.6, giving
			// 1706x1280 centred at left -453.
			float resizeRatio = (float)background.width/(float)getWidth();
			
			if((float)background.height/resizeRatio < (float) getHeight())
				resizeRatio = (float)background.height / getHeight();
	
			int newWidth = (int)((float)background.width / resizeRatio);
			int newHeight= (int)((float)background.height / resizeRatio);
			
			Rect dst = new Rect(((getWidth()-newWidth)>>1), ((getHeight()-newHeight)>>1),(((getWidth()+newWidth)>>1)),(((getHeight()+newHeight)>>1)));
		
					
			// The shader matrix scales the bitmap to the destination rectangle and moves it to its
			// top-left corner, so drawRect paints the whole scaled image.
			BitmapShader shader = new BitmapShader(background.bmp,Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix m = new Matrix();
			m.setScale((float)dst.width()/(float)background.width, (float)dst.height()/(float)background.height);
			m.postTranslate(dst.left, dst.top);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
					
			canvas.drawRect(dst, paint);
			
			// Clears the bitmap's lock flag after drawing.
			background.lock = false;
		}
	}
	
	public void init(String contentId, String domain, String name, String pubDate){
		this.mzFile = new MozzoMzFile (contentId, domain, name, pubDate);
		// On a load failure an error dialog is shown, but the magazine view is still created with
		// the same file object.
		try{
			mzFile.load(getContext());
		}catch(Exception e){
			Log.e("MOZZO","Exception caught while loading mz file",e);
			
			((Activity)getContext()).showDialog(MozzoConsts.DIAG_ERROR_LOAD_MZ);
		}
		magView = new MozzoMagView(getContext(), mzFile,this);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
		this.addView(magView, param);
	}
	
	public void pageNavigation() {	
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
		slidePageNav = 0;
		this.slideClose=false;
		
		pageNav = new MozzoPagesNavigator(getContext(),mzFile,this);
		
		this.addView(pageNav,param);
		
		// The opening animation sets no listener, so onAnimationEnd runs only after closePageNav's
		// animation.
		MozzoPopupPageNavAnimation animation = new MozzoPopupPageNavAnimation(this,true);
        animation.setDuration( 750 );
		startAnimation(animation);
	}
	
	public void closePageNav(){
		MozzoPopupPageNavAnimation animation = new MozzoPopupPageNavAnimation(this,false);
		this.slideClose = true;
		animation.setAnimationListener(this);
		animation.setDuration(750);
		startAnimation(animation);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		
		if(magView!=null){
			int w = getWidth();
			int h = getHeight();
			int mw = magView.getWidth();
			int mh = magView.getHeight();
			magView.layout((w-mw)>>1,(h-mh)>>1,((w-mw)>>1)+mw,((h-mh)>>1)+mh);
		}
		
		if(pageNav != null){
			// Pushes the navigator down by the unshown share of its bar plus band height. Example:
			// bar 48, pageH 129, interPage 14 gives 205 px; at slidePageNav 0.5 it sits 102 px
			// below the bottom.
			int slide = (int)((1-slidePageNav)*(pageNav.rel.getMeasuredHeight()+pageNav.pageH + (pageNav.interPage<<1)));
			pageNav.layout(0, getHeight()-pageNav.getMeasuredHeight()+slide, getWidth(),getHeight()+slide);
		}
		
		// Extra components lay themselves out after the magazine view and navigator.
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			current.layout(this);
		}
	
	}
	
	@Override
	protected void onMeasure(int measureSpecWidth, int measureSpecHeight){
		super.onMeasure(measureSpecWidth, measureSpecHeight);
		
		int width = MeasureSpec.getSize(measureSpecWidth);
		int height = MeasureSpec.getSize(measureSpecHeight);
		
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			current.measure(this,width,height);
		}
	}
	

	public void destroy() {
		
		if(magView!=null)
			magView.destroy();
		
		
		if(pageNav!=null)
			pageNav.destroy();
	
		if(mzFile!=null)
			mzFile.destroy();
		
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			current.destroy();
		}
	}

	public void addExtraComponent(MozzoCmptOverController component) {
		components.add(component);
		addView(component.getView());
	}

	public void removeExtraComponent(MozzoCmptOverController component) {
		components.remove(component);
		removeView(component.getView());
	}

	/**
	 * Runs after the closing animation: detaches and destroys the navigator, closes the magazine
	 * view's activated items and stops routing events to them.
	 */
	public void onAnimationEnd(Animation animation) {
		removeView(pageNav);
		pageNav.destroy();
		magView.closeAllActivated(true);
		magView.routeEventsToActivated=false;
		pageNav = null;
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Each gesture handler below stops at the first component that returns true and returns false
	 * when none does.
	 */
	public boolean onDoubleTap(float xTap,float yTap){
		
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			
			if(current.onDoubleTap(xTap, yTap))
				return true;
		}
		
		return false;
	}
	
	public boolean onSwipe(int direction,float xStart,float yStart,float velocityX, float velocityY){
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			
			if(current.onSwipe(direction, xStart, yStart, velocityX, velocityY))
				return true;
		}
		
		return false;
	}
	
	public boolean onScroll(float dx, float dy, float oldX, float oldY) {
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			
			if(current.onScroll(dx, dy, oldX, oldY))
				return true;
		}
		
		return false;
	}
	
	public boolean onSingleTap(float x,float y){
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			
			if(current.onSingleTap(x, y))
				return true;
		}
		
		return false;
	}
	
	public boolean onScale(float foc_x, float foc_y, float scale){
		Iterator<MozzoCmptOverController> i = components.iterator();
		while(i.hasNext()){
			MozzoCmptOverController current = i.next();
			
			if(current.onScale(foc_x, foc_y, scale))
				return true;
		}
		
		return false;
	}
}
