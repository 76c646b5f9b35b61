/*
 * Draws a modal, vertically scrollable panel listing the supplements of one issue, taken from the
 * controller's content store at construction. onLayout sizes the panel from the view bounds.
 * onDraw greys the screen, draws the rounded panel and, clipped to it, each visible entry with its
 * cover, action button, labels and download progress, recording the cover and button rectangles of
 * each issue. The gesture callbacks move the shared shift offset or act on a tapped entry. Swipes
 * and snap-backs run as SimpleInterpolator animations whose values come back through
 * valueInterpolated, with animationType telling which kind is running.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Supplement view in the library.
 *
 */
public class SupplementView extends ViewGroup
							implements SimpleInterpolatorListener, Animation.AnimationListener {

	//things to manage the scrolling behaviour
	private ArrayList<MozzoIssue> issues;
	/**
	 * The controller supplies the content store, the remote download service, and the read, buy,
	 * download and close actions.
	 */
	private LibraryController controller;
	
	/**
	 * Panel size, set in onLayout from the view bounds.
	 */
	private int scrollWidth = 0;
	private int scrollHeight = 0;
	/**
	 * Panel top-left corner, recomputed at the start of each onDraw and read by onSingleTap.
	 */
	private int panelX = 0;
	private int panelY = 0;
	/**
	 * Vertical offset of the first entry from the panel top; it becomes negative as the list
	 * scrolls down.
	 */
	private int shift = 0;
	/**
	 * Set to half the panel width on each drawContents; it stays 0 until the first draw, which
	 * turns clipShift off until then.
	 */
	private int entryHeight = 0;
	
	//rectangles on which we will be able to click in the screen
	private HashMap<MozzoIssue, RectF> btnRects;
	/**
	 * Both maps are rebuilt on every draw and hold only visible entries; a cover rect is added
	 * only when its bitmap loaded, while every visible entry gets a button rect.
	 */
	private HashMap<MozzoIssue, RectF> rects;
	
	/**
	 * The base constructor for the view.
	 * @param context the activity context
	 * @param controller the controller of the view
	 * @param i the issue linked to the supplements
	 */
	public SupplementView(Context context, LibraryController controller, MozzoIssue i) {
		super(context);
		// The supplement list is read once here and iterated on every draw and scroll clip.
		issues = controller.contentStore.supplements.get(i.contentId);
		this.controller = controller;
		
		// Needed because ViewGroups skip onDraw unless told otherwise.
		this.setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		//PAINTS CONTENT
		panelX = (this.getWidth()-scrollWidth) >> 1;
		panelY = (this.getHeight()-scrollHeight) >> 1;
		//back panel greying out the background
		Paint back = new Paint();
		back.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
		back.setStyle(Paint.Style.FILL);
		// Shades the whole view behind the panel.
		canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), back);
		//panel background paint
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(GenericConsts.DOWNLOAD_PANEL_COLOR_1);
		RectF backRect = new RectF(panelX,panelY,panelX+scrollWidth,panelY+scrollHeight);
		canvas.drawRoundRect(backRect,16,16,p);
		//save current context
		int nSaveCount = canvas.save();
		//clip up and down so that the content does not show
		canvas.clipRect(panelX, panelY, panelX+scrollWidth, panelY+scrollHeight);
		//draw content
		drawContents(canvas);
		//return to previous context
		canvas.restoreToCount(nSaveCount);
		//paint borders
		Paint borderPaint = new Paint();
		// The border is drawn twice: a blurred 8 px stroke as a soft shadow, then an anti-aliased
		// stroke over it for a crisp edge.
		BlurMaskFilter blur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		borderPaint.setMaskFilter(blur);
		borderPaint.setColor(0xFF000000);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(8);
		canvas.drawRoundRect(backRect,16,16,borderPaint);
		//paint cleaner border
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(0xFF000000);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(8);
		canvas.drawRoundRect(backRect,16,16,borderPaint);
	}
	
	private void drawContents(Canvas canvas) {
		// For example, a 320 px panel gives 160 px entries.
		entryHeight = scrollWidth >> 1;
		rects = new HashMap<MozzoIssue, RectF>();
		btnRects = new HashMap<MozzoIssue, RectF>();
		int currentY = shift;
		Iterator<MozzoIssue> i = issues.iterator();
		int entryHeightDiv8 = entryHeight >> 3;
		while (i.hasNext()) {
			MozzoIssue current = i.next();
			// Draws only entries that overlap the panel's visible band; with shift -100 and 160 px
			// entries, the first entry spans -100 to 60 and is still drawn.
			if (currentY + entryHeight > 0 && currentY < scrollHeight) {
				int realY = panelY + currentY;
				Paint p = new Paint();
				Shader sh = new LinearGradient(0, realY, 0, realY + entryHeight,
						   GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2,
						   Shader.TileMode.REPEAT);
				p.setShader(sh);
				canvas.drawRect(new RectF(panelX, realY, panelX + scrollWidth, realY + entryHeight), p);
				
				// The cover is three quarters of the entry's height, placed an eighth of an entry
				// below its top, so it is centred vertically; a 160 px entry gives a 120 px cover
				// 20 px down.
				int couvHeight = (entryHeight * 3) >> 2;
				MozzoBitmap bmp = null;
				try {
					bmp = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");
				} catch (FileNotFoundException e) {
					Log.e("MOZZO", "FileNotFoundException caught while getting supplement cover bitmap", e);
				}
				int couvWidth;
				RectF r;
				int entryHeightDiv8RealY = entryHeightDiv8 + realY;
				if (null != bmp) {
					// Keeps the cover's aspect; integer math, multiplying before dividing.
					couvWidth = (bmp.width * couvHeight / bmp.height);
					r = new RectF(panelX + 16, entryHeightDiv8RealY, panelX + 16 + couvWidth, entryHeightDiv8RealY + couvHeight);
					rects.put(current, r);
					Paint paint = new Paint();
		        	Matrix m = new Matrix();
		        	m.setScale(r.width() / bmp.width, r.height() / bmp.height);
		        	m.postTranslate(r.left, r.top);
		        	
		        	if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
		        		Shader shad = new BitmapShader(bmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		        		shad.setLocalMatrix(m);
		            	paint.setShader(shad);
		            	canvas.drawRect(r, paint);
		        	} else {
		        		canvas.drawBitmap(bmp.bmp, m, paint);
		        	}
		        	bmp.lock = false;
				} else {
					// Without a bitmap, a grey placeholder with the page aspect is drawn, and no
					// tap rect is recorded for the cover.
					couvWidth = (int) (couvHeight * GenericConsts.PAGE_W_OVER_H);
					Paint back = new Paint();
					r = new RectF(panelX + 16, entryHeightDiv8RealY, panelX + 16 + couvWidth, entryHeightDiv8RealY + couvHeight);
					back.setColor(0xff666666);
					back.setStyle(Paint.Style.FILL);
					canvas.drawRect(r, back);
				}
				
				// Centre and half-width of the area right of the cover, which has 16 px margins on
				// each side; with a 320 px panel and a 90 px cover, rightMiddle is panelX+221, the
				// button is 99 px wide and 26 px tall.
				int rightMiddle = panelX + ((scrollWidth + couvWidth + 32) >> 1);
				int btnWSize = (scrollWidth - couvWidth - 32) >> 1;
				int btnHSize = entryHeight / 6;
				//draw download button
				RectF btnRect = new RectF(rightMiddle - (btnWSize >> 1), realY + entryHeight - (btnHSize << 1),
							  rightMiddle + (btnWSize >> 1), realY + entryHeight - btnHSize);
				Shader btnGradient = new LinearGradient(0, realY + entryHeight - (btnHSize << 1), 0, realY + entryHeight - btnHSize,
														GenericConsts.DOWNLOAD_BUTTON_COLOR1, GenericConsts.DOWNLOAD_BUTTON_COLOR2,
														Shader.TileMode.REPEAT);
				Paint pBtn = new Paint();
				pBtn.setAntiAlias(true);
				pBtn.setShader(btnGradient);
				canvas.drawRoundRect(btnRect, 8, 8, pBtn);
				btnRects.put(current, btnRect);
				
				//draw the download/read text
				p = new Paint();
				//reduce the max text width to 90% of button size
				int width = (btnWSize * 9) / 10;
				p.setColor(0xFFFFFFFF);
				p.setAntiAlias(true);
				p.setTextSize(btnHSize >> 1);
				String btnText;
				if (current.downloading) {
					btnText = GenericConsts.DOWNLOADING_TEXT;
				} else if (current.isOnHD(this.getContext())) {
					btnText = GenericConsts.READ_TEXT;
				} else {
					btnText = GenericConsts.DOWNLOAD_TEXT;
				}
				float textWidth = p.measureText(btnText);
    	        // Squeezes the text horizontally so it fits 90% of the button width, then measures
    	        // again for centring.
    	        if (textWidth > width) {
    	        	p.setTextScaleX(width / textWidth);
    	        	textWidth = p.measureText(btnText);
    	        }
    	        // Centres the text in the button, with its baseline at two thirds of the button
    	        // height.
    	        canvas.drawText(btnText, btnRect.left+((int) (btnWSize - textWidth)>>1),
    	        				btnRect.top+((btnHSize<<1)/3f), p);
				
				//SUPPLEMENT TEXT
				p = new Paint();
				p.setColor(0xFFFFFFFF);
				p.setTextSize(entryHeight >> 3);
    	        p.setAntiAlias(true);
    	        textWidth = p.measureText(GenericConsts.SUPPL_NUM);
    	        // The label may use the space right of the cover minus 48 px; wider text is
    	        // squeezed to fit.
    	        if (textWidth > scrollWidth-couvWidth-48) {
    	        	p.setTextScaleX((scrollWidth-couvWidth-48)/textWidth);
    	        	textWidth = p.measureText(GenericConsts.SUPPL_NUM);
    	        }
    	        canvas.drawText(GenericConsts.SUPPL_NUM, rightMiddle-0.5f*textWidth, (entryHeight >> 2)+realY, p);
				
				//ISSUE NAME
				p = new Paint();
				p.setColor(0xFFFFFFFF);
				p.setTextSize(entryHeight >> 3);
    	        p.setAntiAlias(true);
    	        // Underscores in the name are shown as hyphens.
    	        textWidth = p.measureText(current.name.replaceAll("_", "-"));
    	        if (textWidth > scrollWidth-couvWidth-48) {
    	        	p.setTextScaleX((scrollWidth-couvWidth-48)/textWidth);
    	        	textWidth = p.measureText(current.name.replaceAll("_", "-"));
    	        }
    	        canvas.drawText(current.name.replaceAll("_", "-"), rightMiddle-0.5f*textWidth, (entryHeight >> 1)+realY, p);
    	        
    	        //draw lines delimitations
    	        p = new Paint();
    	        p.setColor(0xFFFFFFFF);
    	        // Two 1 px lines, white then yellow, mark the bottom of each entry.
    	        canvas.drawLine(panelX, realY+entryHeight-1, panelX+scrollWidth, realY+entryHeight-1, p);
    	        p.setColor(0xFFFFFF00);
    	        canvas.drawLine(panelX, realY+entryHeight, panelX+scrollWidth, realY+entryHeight, p);
    	        
    	        //draw download status on cover
    	        if (current.downloading) {
    	        	try {
	    	        	// Status is pulled from the download service on every draw while
	    	        	// downloading; if the call throws, the earlier values stay.
	    	        	current.nbPages = controller.remoteService.getNbPages(current.contentId);
	    	        	current.fileLength = controller.remoteService.getFileLength(current.contentId);
	    	        	current.currentLength = controller.remoteService.getCurrentLength(current.contentId);
    	        	} catch (RemoteException e) {
						Log.e("MOZZO", "RemoteException caught when asking download service for status "
    	        				+ "on issue (when drawing contents in store component)", e);
					}
    	        	
    	        	if (GenericConsts.DRAW_DOWNLOAD_ON_COVER) {
						float percent = current.getDownloadedMZPercent();
						
						Paint backPaint = new Paint();
						backPaint.setAntiAlias(true);
			        	backPaint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
			        	backPaint.setStyle(Paint.Style.FILL);
			        	// An 8 px track inset 8 px from the cover's sides and bottom; the fill
			        	// length is the track width multiplied by percent, with a thinner second
			        	// bar inset 2 px inside it.
			        	canvas.drawRoundRect(new RectF(r.left + 8, r.bottom - 16, r.right - 8, r.bottom - 8), 4, 4, backPaint);
			        	
			        	if (percent > 0) {
			        		backPaint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
				        	canvas.drawRoundRect(new RectF(r.left + 8, r.bottom - 16,
				        			r.left + 8 + ((r.right - r.left - 16)) * percent, r.bottom - 8), 4, 4, backPaint);
			        		backPaint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
				        	canvas.drawRoundRect(new RectF(r.left + 10, r.bottom - 14,
				        			r.left + 10 + ((r.right - r.left - 20)) * percent, r.bottom - 12), 4, 4, backPaint);
			        	}
			        	
			        	backPaint.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
			        	backPaint.setStyle(Paint.Style.STROKE);
			        	canvas.drawRoundRect(new RectF(r.left + 8, r.bottom - 16, r.right - 8, r.bottom - 8), 4, 4, backPaint);
    	        	}
    	        }
			}
			
			// Advances for hidden entries too, so every entry keeps its slot whatever the scroll.
			currentY += entryHeight;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The scrollWidth check forces a size on the first layout; a 480x800 view gives a panel
		// 320 wide (2/3 of the shorter side) and 480 tall (60% of the height).
		if (changed || scrollWidth <= 0) {
			scrollWidth = (r - l) > (b - t) ? (b - t) : (r - l);
			scrollHeight = b - t;
			scrollWidth = (scrollWidth * 2) / 3;
			scrollHeight = (scrollHeight * 6) / 10;
			
			clipShift();
		}
	}
	
	/**
	 * On fling, call swipe in supplement because we want it to behave differently.
	 */
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		// Interpolates from the fling velocity down to 0 over |velocityY| x 0.75 ms; 2000 gives
		// 1500 ms.
		SimpleInterpolator inter = new SimpleInterpolator(this, velocityY, 0f);
		inter.setDuration((long) Math.abs(velocityY * 0.75f));
		inter.setAnimationListener(this);
		
		animationType = 2;
		this.startAnimation(inter);
	}
	
	/**
	 * Keeps the drawing in the proper interval of drawing.
	 */
	private void clipShift() {
		// Shift may go at most half an entry above 0. Below, with 160 px entries and a 480 px
		// panel, five entries give 400, which is under 480, so the limit is 800-80, that is -720;
		// ten entries give a limit of -1200.
		if (entryHeight != 0) {
			if (shift > (entryHeight >> 1)) {
				shift = entryHeight >> 1;
			} else {
				int max = issues.size() * entryHeight - scrollHeight + (entryHeight >> 1);
				if (max < scrollHeight) {
					max = issues.size() * entryHeight - (entryHeight >> 1);
				}
				if (shift < -max) {
					shift = -max;
				}
			}
		}
	}
	
	/**
	 * On scrolling, shift the drawing.
	 */
	public void onScroll(float dx, float dy, float startX, float startY) {
		// A positive dy moves the content up, making shift more negative.
		shift = (int) (shift - dy);
		
		//clip so that the user can't scroll too far
		clipShift();
		
		//redraw
		this.postInvalidate();
	}
	
	/**
	 * On tap event, check to click to start download / open.
	 */
	public void onSingleTap(float x, float y) {
		// A tap outside the panel closes it, and does nothing else.
		if (x < panelX || x > panelX + scrollWidth) {
			controller.closeSupplement();
			return;
		} else if (y < panelY || y > panelY + scrollHeight) {
			controller.closeSupplement();
			return;
		}
		
		// Null until the first draw; cover hits are checked before button hits, and both lead to
		// the same action.
		if (rects != null) {
			Iterator<Map.Entry<MozzoIssue, RectF>> i = rects.entrySet().iterator();
			Map.Entry<MozzoIssue, RectF> current;
			RectF rect;
			while (i.hasNext()) {
				current = i.next();
				rect = current.getValue();
				if (x > rect.left && x < rect.right) {
					if (y > rect.top && y < rect.bottom) {
						MozzoIssue issue = current.getKey();
						if (issue.downloading) {
							controller.downloadIssue(issue);
						} else if (issue.isOnHD(getContext())) {
							controller.readIssue(issue);
						} else {
							// When buyIssue returns false, the issue is downloaded instead.
							if (!controller.buyIssue(issue)) {
								controller.downloadIssue(issue);
							}
						}
						return;
					}
				}
			}
		}
		if (btnRects != null) {
			Iterator<Map.Entry<MozzoIssue, RectF>> i = btnRects.entrySet().iterator();
			Map.Entry<MozzoIssue, RectF> current;
			RectF rect;
			while (i.hasNext()) {
				current = i.next();
				rect = current.getValue();
				if (x > rect.left && x < rect.right) {
					if (y > rect.top && y < rect.bottom) {
						MozzoIssue issue = current.getKey();
						if (issue.downloading) {
							controller.downloadIssue(issue);
						} else if (issue.isOnHD(getContext())) {
							controller.readIssue(issue);
						} else {
							if (!controller.buyIssue(issue)) {
								controller.downloadIssue(issue);
							}
						}
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Scroll back into bounds when the user releases the screen.
	 */
	public void onTouchUp() {
		// A positive shift animates back to 0. Below, the limit is total height minus panel
		// height, or 0 when the entries fit in the panel.
		if (shift > 0) {
			// Animates shift from its value back to 0 over 500 ms.
			SimpleInterpolator inter = new SimpleInterpolator(this, shift, 0f);
			inter.setDuration(500);
			inter.setAnimationListener(this);
			
			animationType = 1;
			this.startAnimation(inter);
		} else {
			// With five 160 px entries in a 480 px panel, the limit is 320; a shift of -400 then
			// animates to -320.
			int max = issues.size() * entryHeight - scrollHeight;
			if (max < 0) {
				max = 0;
			}
			if (shift < -max) {
				SimpleInterpolator inter = new SimpleInterpolator(this, shift, -max);
				inter.setDuration(500);
				inter.setAnimationListener(this);
				
				animationType = 1;
				this.startAnimation(inter);
			}
		}
	}

	/**
	 * The current type of animation.
	 * 0 : no animation
	 * 1 : scroll back to avoid overscrolling
	 * 2 : scroll at the end of motion (called to swipe)
	 */
	private int animationType;
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// After a fling ends, onTouchUp settles any overscroll.
		if (animationType == 1) {
			animationType = 0;
		} else if (animationType == 2) {
			animationType = 0;
			onTouchUp();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void valueInterpolated(float interpolation) {
		if (animationType == 1) {
			// A snap-back sets shift to the interpolated value directly.
			shift = (int) interpolation;
		} else if (animationType == 2) {
			// A fling adds 4% of the decaying velocity on each callback; if the clip changes
			// shift, the fling stops and onTouchUp snaps back.
			shift = (int) (shift + interpolation * 0.04f);
			int unclippedShift = shift;
			clipShift();
			if (shift != unclippedShift) {
				getAnimation().cancel();
				setAnimation(null);
				onTouchUp();
			}
		}
		// Redraws with the new shift after each interpolated value.
		this.postInvalidate();
	}
}
