/*
 * Shows a sliding bottom panel with a horizontal strip of page mini-thumbnails under a bar that
 * holds a page label and a close button, and lets the user scroll the strip and tap a page to jump
 * to it. onLayout sizes the thumbnails from the view size and sets the initial scroll offset
 * shiftX so the current page is centred. onDraw paints the thumbnails relative to shiftX, either
 * one page per slot or two pages per spread. onScroll, onSwipe and clipShift move and bound
 * shiftX, and taps call back into MozzoReaderController to close the panel and change page.
 */
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.IOException;

public class MozzoPagesNavigator extends RelativeLayout implements MozzoIACView{
	/**
	 * Thumbnail width, computed in onLayout from pageH and the file's width-to-height ratio so
	 * thumbnails keep the page shape.
	 */
	private int pageW;
	public int pageH;
	public int interPage;
	/**
	 * Fractions of the smaller view side: the strip band takes 30% of it but never less than 128
	 * px, and of that band 90% is thumbnail height and 10% is the gap between thumbnails.
	 */
	private static float MAX_PERCENT_HEIGHT = 0.3f;
	private static float PAGE_HEIGHT_PERCENT = 0.9f;
	private static float INTERPAGE_PERCENT = 0.1f;
	private MozzoReaderController controller;
	/**
	 * Horizontal scroll offset of the strip in pixels; onDraw, onSingleTap, onScroll and clipShift
	 * all measure slot positions from it.
	 */
	public int shiftX;
	public Button closeButton;
	private MozzoMzFile mzFile;
	public TextView pageLabel;
	private int currentPage;
	
	public RelativeLayout rel;
	
	public RelativeLayout pageNavBar;
	
	public MozzoPagesNavigator(Context context, MozzoMzFile mzFile, MozzoReaderController controller) {
		super(context);
		this.mzFile=mzFile;
		shiftX = 0;
		this.controller = controller;
		
		// Captured once here; onLayout uses it to centre the strip on the page being read, and
		// taps update it.
		currentPage = controller.magView.currentPage;	
				
		// Required so this ViewGroup's onDraw runs, since it paints the strip background and
		// thumbnails itself.
		setWillNotDraw(false);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The inflated bar holds the page label and nav bar found below; onLayout places it by
		// hand directly above the thumbnail strip.
		rel = (RelativeLayout) inflater.inflate(MozzoConsts.RES_ID_PAGE_BAR, null);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		this.addView(rel,param);
		
		pageLabel = (TextView) findViewById(MozzoConsts.RES_ID_CURRENT_PAGE_LABEL);
		pageNavBar = (RelativeLayout) findViewById(MozzoConsts.RES_ID_PAGE_NAV_BAR);
		
		// Draws the close bitmap stretched over the whole button bounds instead of the normal
		// button look.
		closeButton = new Button(context){
			@Override
			public void onDraw(Canvas canvas){
				MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				
				Paint paint = new Paint();
				Rect src = new Rect(0,0,bmp.width,bmp.height);
				Rect dst = new Rect(0,0,getWidth(),getHeight());
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				canvas.drawBitmap(bmp.bmp, src, dst, paint);
				
				// Clears the bitmap's lock flag once drawing is done with it.
				bmp.lock= false;
			}
		};
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View view){
				//Clicks are ignored while the page nav is already closing
				if(!controller.slideClose)
					controller.closePageNav();
			} 
		});
		// Removing the default background leaves only the bitmap drawn in onDraw visible.
		closeButton.setBackgroundDrawable(null);
		
		addView(closeButton);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		// The gradient and rectangle span from the top of the bar down to the bottom, covering the
		// bar and the thumbnail band (two gaps plus pageH).
		LinearGradient gradient = new LinearGradient(0, getHeight()-(interPage<<1)-pageH-pageNavBar.getHeight(), 0, getHeight(), 0xff1a1a1a, 0xff272727, Shader.TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(new Rect(0,getHeight()-(interPage<<1)-pageH-pageNavBar.getHeight(),getWidth(),getHeight()), paint);
		
		Paint linePaint = new Paint();
		linePaint.setColor(0xff070707);
		// Two one-pixel lines, dark then lighter, mark the top edge of the thumbnail band.
		canvas.drawLine(0, getHeight()-(interPage<<1)-pageH, getWidth(), getHeight()-(interPage<<1)-pageH, linePaint);
		
		linePaint.setColor(0xff2c2c2c);
		canvas.drawLine(0, getHeight()+1-(interPage<<1)-pageH, getWidth(), getHeight()+1-(interPage<<1)-pageH, linePaint);
	
		
		if(MozzoConsts.POWERPOINT_MODE){
			
			// Index of the first slot reaching into view. Example: interPage 14, pageW 96 gives
			// 110 px slots; shiftX 212 gives page 1 drawn at startX -2.
			int nLeftPage = (int)((float)shiftX/(interPage+pageW));
			
			int startX = ((interPage+pageW)*nLeftPage)-shiftX;
				
			while(startX < getWidth()){
				
				MozzoPage leftPage = mzFile.getPage(nLeftPage);
				if(leftPage != null){
					try{	
						MozzoBitmap leftPageBmp = leftPage.getMiniThumb();
						Rect srcRect = new Rect(0,0,leftPageBmp.width,leftPageBmp.height);
						RectF dstRect = new RectF(interPage+startX,getHeight()-interPage-pageH,interPage+startX+pageW,getHeight()-interPage-pageH+pageH);
							 
						canvas.drawBitmap(leftPageBmp.bmp, srcRect, dstRect, null);
							
						leftPageBmp.lock=false;
						
					}catch(IOException e){
						Log.e("MOZZO", "IOException caught while drawing page navigator", e);
					}
				}
				
				startX += interPage+pageW;
				
				nLeftPage++;
			}
			
			// The label shows the one-based number of the page whose slot is under the horizontal
			// centre of the view.
			int nPage = (int)((float)(shiftX + (getWidth()>>1))/(interPage+pageW));
			pageLabel.setText("Page "+(nPage+1));
		}else
		{
			// Two-page mode: each slot holds a spread of width interPage plus two pages.
			int nDblePage = (int)((float)shiftX/(interPage+(pageW<<1)));
			int startX = (interPage + (pageW<<1))*nDblePage-shiftX;
			
			// Spread n holds pages 2n-1 and 2n, so spread 0 has page 0 on its right half and index
			// -1 on its left.
			int nLeftPage = (nDblePage<<1)-1;
			while(startX<getWidth()){
				MozzoPage leftPage = mzFile.getPage(nLeftPage);
				if(leftPage != null){
					try{	
						             
						MozzoBitmap leftPageBmp = leftPage.getMiniThumb();
						Rect srcRect = new Rect(0,0,leftPageBmp.width,leftPageBmp.height);
						RectF dstRect = new RectF(interPage+startX,getHeight()-interPage-pageH,interPage+startX+pageW,getHeight()-interPage-pageH+pageH);
							 
						canvas.drawBitmap(leftPageBmp.bmp, srcRect, dstRect, null);
							
						leftPageBmp.lock=false;
						
					}catch(IOException e){
						Log.e("MOZZO", "IOException caught while drawing page navigator", e);
					}
				}
			
				
				
				MozzoPage rightPage = mzFile.getPage(nLeftPage+1);
				
				if(rightPage!=null){
					try{
					
						MozzoBitmap rightPageBmp = rightPage.getMiniThumb();
						Rect srcRect = new Rect(0,0,rightPageBmp.width,rightPageBmp.height);
						RectF dstRect = new RectF(interPage+pageW+startX,getHeight()-interPage-pageH,interPage+pageW+startX+pageW,getHeight()-interPage-pageH+pageH);
		
						canvas.drawBitmap(rightPageBmp.bmp, srcRect, dstRect, null);
	    			
						rightPageBmp.lock=false;
					}catch(IOException e){
						Log.e("MOZZO", "IOException caught while drawing page navigator", e);
					}
				}
				
				startX += interPage + (pageW<<1);
				
				nLeftPage +=2;
			
			}
		
			// Spread n holds zero-based pages 2n-1 and 2n, shown one-based as 2n and 2n+1; for
			// spread 3 the label reads "Page 6 - 7".
			int nDblPage = (int)((float)(shiftX + (getWidth()>>1))/(interPage+(pageW<<1)));
			pageLabel.setText("Page "+(nDblPage<<1) + " - " + ((nDblPage<<1)+1));  
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);	
		
		// Sizes are recomputed only when the bounds change. Example 800x480: 480*0.3=144 so sizeH
		// 144, pageH 129, interPage 14, and a 3:4 file gives pageW 96.
		if(changed){
			int sizeH;
			
			if(b-t<r-l)
				sizeH=b-t;
			else
				sizeH=r-l;
			
			if((float)sizeH * MAX_PERCENT_HEIGHT < 128){
				sizeH= 128;
			}
			else
				sizeH=(int)(sizeH * MAX_PERCENT_HEIGHT);
			
			pageH = (int)(sizeH * PAGE_HEIGHT_PERCENT);
			pageW=(int)(((float)mzFile.width / (float) mzFile.height) * (float) pageH);
			interPage =(int)( sizeH * INTERPAGE_PERCENT);
			
			// Centres the current page. Single mode, 800 px wide, page 5: 5*110=550 minus
			// (400-14-48)=338 gives shiftX 212, so the page's left edge sits at 352 and its centre
			// at 400. Double mode uses spread (page+1)/2 and 206 px slots: page 5 gives
			// 618-290=328.
			if(MozzoConsts.POWERPOINT_MODE){
				shiftX = currentPage * (interPage+pageW);
				shiftX -= (((r-l)>>1)-interPage-(pageW>>1));
			}else{
				shiftX = ((currentPage+1)>>1) * (interPage+(pageW<<1));
				shiftX -= (((r-l)>>1)-interPage-pageW);
			}
			
			clipShift();
		}
		
		// The bar sits just above the band of two gaps plus pageH, and the close button is a
		// square as tall as the nav bar at its right end.
		rel.layout(0, getMeasuredHeight() - (interPage<<1) - pageH - rel.getMeasuredHeight(), this.getMeasuredWidth(), getMeasuredHeight() - (interPage<<1) - pageH );
		int buttonSize = pageNavBar.getHeight();
		closeButton.measure(MeasureSpec.makeMeasureSpec(buttonSize,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(buttonSize,MeasureSpec.EXACTLY));
		closeButton.layout(this.getMeasuredWidth()-buttonSize,getHeight()-(interPage<<1)-pageH-pageNavBar.getHeight(),this.getMeasuredWidth(),getHeight()-(interPage<<1)-pageH-pageNavBar.getHeight()+buttonSize);
	}
	
	public boolean acceptScroll() {
		return true;
	}

	public void destroy() {
	}

	public boolean onScale(float foc_x, float foc_y, float scale) {
		return true;
	}

	public boolean onScroll(float dx, float dy, float oldX, float oldY) {
		// Only drags that start inside the thumbnail band, between the band's top and the view
		// bottom, scroll the strip.
		if(oldY>getBottom()-pageH-(interPage<<1) && oldY<getBottom()){
			shiftX = (int) (shiftX+dx);
			clipShift();
			postInvalidate();
		}
		
		return true;
	}

	public void layout() {
	}

	public boolean acceptTouchDown() {
		return false;
	}

	public boolean onTouchDown(float x, float y) {
		return false;
	}
	
	
	public boolean onSingleTap(float x,float y){
		if(y>getBottom()-pageH-(interPage<<1) && y<getBottom())
		{
			if(MozzoConsts.POWERPOINT_MODE){
				// Maps the tap to a slot by dividing the scrolled x by the slot width; the panel
				// closes before the reader moves to that page.
				int nPage = (int)((shiftX+x)/(interPage+pageW));
				
				controller.closePageNav();
				controller.magView.goToPage(nPage);			

				currentPage = nPage;
				postInvalidate();
				
			}else
			{
				int nDblPage = (int)((shiftX+x)/(interPage+(pageW<<1)));
				// Offset inside the spread slot: within the first interPage pixels it is the gap
				// and nothing happens, then the left page, then the right. With slots 206 wide,
				// shiftX 328 and x 100, spread 2 at offset 16 selects page 3.
				int nDiff = (int)(shiftX+x-(interPage+(pageW<<1))*nDblPage);
				int nDest = -1;
				
				if(nDiff > interPage){
					if(nDiff < interPage + pageW){
						nDest = (nDblPage<<1)-1;				
					}else
					{
						nDest = nDblPage<<1;
					}		
				}
				
				// A left-half tap on spread 0 gives index -1, which this check ignores.
				if(nDest >=0){
					controller.closePageNav();
					controller.magView.goToPage(nDest);			

					currentPage = nDest;
					postInvalidate();
				}	
			}
		}else
		{
			// A tap anywhere outside the thumbnail band closes the panel.
			controller.closePageNav();		
		}
		
		
		
		return true;
	}
	
	/**
	 * Keeps shiftX at least 0, then caps it so the end of the content lines up with the right edge
	 * of the view; the cap uses single-page slots or spreads according to the mode.
	 */
	public void clipShift(){
		if(shiftX<0)
			shiftX = 0;
		else if(MozzoConsts.POWERPOINT_MODE){
			if(shiftX > mzFile.nbPages*pageW+mzFile.nbPages*interPage - getWidth() + interPage)
				shiftX = mzFile.nbPages*pageW+mzFile.nbPages*interPage - getWidth()+interPage;
		}else
		{
			if(shiftX > mzFile.nbPages*pageW+(mzFile.nbPages>>1)*interPage - getWidth() + (pageW<<1))
				shiftX = mzFile.nbPages*pageW+(mzFile.nbPages>>1)*interPage - getWidth() + (pageW<<1);
		}
		
		
		
	}

	public MozzoIAComponent getComponent() {
		return null;
	}

	public MozzoBitmap getMasking() {
		return null;
	}

	public boolean onTouchUp() {
		return false;
	}

	public boolean acceptTouchUp() {
		return false;
	}
	
	public boolean acceptDoubleTap(){
		return true;
	}
	
	public boolean onDoubleTap(float xTap,float yTap){
		return true;
	}
	
	public boolean acceptScale(){
		return true;
	}
	
	public boolean acceptSwipe(){
		return true;
	}
	
	public boolean onSwipe(int direction,float xStart,float yStart,float velocityX,float velocityY){
		// Direction 2 closes the panel; directions 3 and 4 starting inside the band start a
		// one-second scroll animation whose amount is the horizontal velocity times 0.020.
		if(direction == 2)
			controller.closePageNav();
		else if((direction == 3 || direction == 4 )&& yStart>getBottom()-pageH-(interPage<<1) && yStart<getBottom())
		{	
			MozzoScrollPageNavAnimation animation = new MozzoScrollPageNavAnimation(velocityX*0.020f, this);
			animation.setDuration(1000);
			startAnimation(animation);
		}			
		
		return true;
	}
	
	public void setEffectInterpolation(float interpolation) {
	}
	
	public void setMasking(MozzoBitmap mBmp){
		
	}
	
	public MozzoPage getPage(){
		return null;
	}
	public void unload(){
		
	}
	
}
