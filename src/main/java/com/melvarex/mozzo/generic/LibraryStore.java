/*
 * A ViewGroup that shows a horizontal strip of issue covers, either the periodic list or the
 * special list of contentStore, toggled by two buttons, under one main action button whose label
 * follows the issue at the centre. onDraw sets child visibility, calls layoutButton to refresh
 * labels, positions and pageHeight, then draws the background, the covers (or a loading ripple)
 * and an optional overlay. Dragging adds to shiftX and clipShiftX bounds it; stopScrolling snaps
 * currentIssue to the nearest cover and animates shiftX back to 0 through valueInterpolated.
 * initialize must run once contentStore is ready: it queues issues whose cover file is missing,
 * and coverLoaded downloads them one after another.
 */
package com.melvarex.mozzo.generic;

import static com.melvarex.mozzo.generic.GenericConsts.*;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.StateListDrawable;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;
import com.melvarex.mozzo.data.MozzoCoverLoadedListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;

/**
 * Component with store style (cover, periodicity, download and buy button).
 */
public class LibraryStore extends ViewGroup implements MozzoCoverLoadedListener, SimpleInterpolatorListener, AnimationListener {
	/** Controller */
	private LibraryController controller;
	/**
	 * Passed to backDrawer and postDrawer when they draw; nothing else in this class reads it.
	 */
	public boolean landscape = false;
	/**
	 * When set, it replaces the built-in background and shadow bitmaps and is drawn first, under
	 * the covers.
	 */
	public UIDrawer backDrawer = null;
	/**
	 * When set, it is drawn last in onDraw, over the covers or the loading ripple.
	 */
	public UIDrawer postDrawer = null;
	/** Main button (buy/download/read) */
	public MelvarexButton button;
	/** Button to toggle common issues */
	public MelvarexButton libraryButton;
	/** Button to toggle special issues */
	public MelvarexButton specialButton;
	/** Button to show supplements */
	public MelvarexButton supplementsButton;
	/** Content store */
	public ContentStore contentStore = null;
	/** List of issues whose covers have to be downloaded yet */
	private ArrayList<MozzoIssue> coverToDownload = null;
	/** Horizontal shift */
	public int shiftX = 0;
	/** Is the item scrolled (store) ? */
	public boolean scrolling = false;
	/** Is Store spinning (animation) ? */
	public boolean animating = false;
	/** Common or special issues displayed ? */
	public boolean normalIssues = true;
	/** Information button */
	public Button info;
	/** Top or bottom padding added to the whole store */
	public int padding = 0;
	/** Current issue by index */
	private int currentIssue;
	/** Current page height */
	private int pageHeight = 0;
	/** Has at least one supplement ? */
	private boolean hasSupplement = false;
	/** Device uses hardware acceleration ? */
	private boolean hardwareAcc = false;
	/**
	 * Offset added to RES_DRAW_RIPPLE_1 to pick the loading animation frame. Each draw moves it by
	 * rippleSens, and it bounces between 17 and 69: 17, 18 … 69, 68 … 17, and again.
	 */
	private int nCurrentRipple = 17;
	/**
	 * Either +1 or -1. It flips only when nCurrentRipple reaches 17 or 69.
	 */
	private int rippleSens = 1;
	/** Type of running animation (1: unshift, 2: swipe) */
	public int animationType;
	/** Languette size and shift relative to the main button */
	private int languetteH;
	/**
	 * All four are set in layoutButton from the price bitmap, and only while the button reads
	 * BUY_TEXT. They place languetteView, and languetteShiftY also sets the baseline of the price
	 * text.
	 */
	private int languetteW;
	private int languetteShiftX;
	private int languetteShiftY;
	/** Languette */
	private View languetteView = new View(getContext()) {
		@Override
		public void onDraw(Canvas canvas) {
			// Drawn only while the strip is at rest, because during a drag currentIssue is not the
			// cover under the button.
			if (shiftX == 0) {
				MozzoIssue currentIssue = null;
				// Get current issue
				if (normalIssues) {
					// A stale index, such as -1 after switching to an empty list, leaves
					// currentIssue null and nothing is drawn.
					if (LibraryStore.this.currentIssue>=0 && LibraryStore.this.currentIssue<contentStore.storeIssues.size())
						currentIssue = contentStore.storeIssues.get(LibraryStore.this.currentIssue);
				} 
				else {
					if (LibraryStore.this.currentIssue>=0 && LibraryStore.this.currentIssue<contentStore.storeIssuesSpecial.size())
						currentIssue = contentStore.storeIssuesSpecial.get(LibraryStore.this.currentIssue);
				}
				// NO PROBLEM, never drawn when storeIssues.size()=0 => button set to INVISIBLE
				// Draw languette BUY
				if (currentIssue != null && !currentIssue.owned && currentIssue.price != 0f) {
					MozzoBitmap bmpLanguette = MozzoBitmapManager.instance.getFromResources(RES_DRAW_PRICE);
					if (bmpLanguette != null) {
						Rect dest = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
						Paint p = new Paint();
						Matrix m = new Matrix();
						// Stretches the bitmap to the whole view on each axis on its own, so the
						// aspect ratio is not kept.
						m.setScale((float)getMeasuredWidth() / (float)bmpLanguette.width, (float)getMeasuredHeight() / (float)bmpLanguette.height);
						p.setFilterBitmap(FILTER_BITMAP_STORE);
						
						// Under hardware acceleration the bitmap is painted as a BitmapShader that
						// fills the target rect with the same matrix. Otherwise it is drawn
						// directly. The same two-way pattern is used for every bitmap in this
						// class.
						if (hardwareAcc) {
							BitmapShader bs = new BitmapShader(bmpLanguette.bmp, TileMode.CLAMP, TileMode.CLAMP);
							bs.setLocalMatrix(m);
							p.setShader(bs);
							canvas.drawRect(dest, p);
						}
						else
							canvas.drawBitmap(bmpLanguette.bmp, m, p);
						
						// Unload bitmap from the cache
						bmpLanguette.lock = false;
						
						// Draw price
						int tHeight = getHeight()/3;
						// The text size is a third of the view height. With a height of 60 that is
						// 20, so the baseline is languetteShiftY + 25.
						Paint paint = new Paint();
						paint.setColor(Color.WHITE);
						paint.setTextSize(tHeight);
						paint.setAntiAlias(true);
						// currentIssue.ccy must be an ISO 4217 code, or Currency.getInstance
						// throws IllegalArgumentException. The price is joined with the float's
						// default toString, so 3f shows as "3.0" followed by the symbol.
						Currency ccy = Currency.getInstance(currentIssue.ccy);
						Rect bound = new Rect();
						// The text bounds are measured so the price can be centred horizontally in
						// the tag.
						paint.getTextBounds(currentIssue.price+" "+ccy.getSymbol(), 0, (currentIssue.price+" "+ccy.getSymbol()).length(), bound);
						canvas.drawText(currentIssue.price+" "+ccy.getSymbol(), (getWidth()-bound.width())*0.5f, languetteShiftY+tHeight*1.25f, paint);
					}
				}
			}
		}
	};

	/**
	 * contentStore must be assigned before the first draw or click, because onDraw and every
	 * listener here read it without a null check.
	 */
	public LibraryStore(Context context, LibraryController controller) {
		super(context);
		this.controller = controller;
		
		// A ViewGroup skips onDraw by default. Without this call, the background, covers and
		// ripple would never be painted.
		setWillNotDraw(false);
		
		button = new MelvarexButton(context);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ignored while a download popup is open, and whenever currentIssue lies outside
				// the selected list; an empty list gives -1.
				if (LibraryStore.this.controller.downloadPopup == null && LibraryStore.this.currentIssue >= 0 && 
					((normalIssues && LibraryStore.this.currentIssue<contentStore.storeIssues.size()) || 
					(!normalIssues && LibraryStore.this.currentIssue<contentStore.storeIssuesSpecial.size())))
					launchCurrentIssue();
			}				
		});
		
		libraryButton = new MelvarexButton(context);
		specialButton = new MelvarexButton(context);
		// Draws a "+" icon inside the right edge of the button, after the normal button drawing.
		supplementsButton = new MelvarexButton(context) {
			@Override
			public void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				
				// Draw "+" button
				MozzoBitmap plusBmp = MozzoBitmapManager.instance.getFromResources(RES_DRAW_SUPPL_PLUS);
				if (plusBmp != null) {
					int height = getMeasuredHeight();
					// Keeps the icon's aspect ratio at the button height. A 40x50 icon on a button
					// 60 high becomes 48 wide, from width-52 to width-4.
					int width = plusBmp.width*height/plusBmp.height;
					// Resize bitmap to match this rectangle
					Matrix m = new Matrix();
					Paint p = new Paint();
					RectF bmpDest = new RectF(getMeasuredWidth()-width-4, 0, getMeasuredWidth()-4, height);
					m.setRectToRect(new RectF(0, 0, plusBmp.width, plusBmp.height), bmpDest, Matrix.ScaleToFit.FILL);
					p.setFilterBitmap(FILTER_BITMAP_STORE);
					if (hardwareAcc) {
						BitmapShader bs = new BitmapShader(plusBmp.bmp, TileMode.CLAMP, TileMode.CLAMP);
						bs.setLocalMatrix(m);
						p.setShader(bs);
						canvas.drawRect(bmpDest, p);
					}
					else
						canvas.drawBitmap(plusBmp.bmp, m, p);
					plusBmp.lock = false;
				}
			}
		};
		// Draws only the info bitmap, stretched to the button bounds. It checks hardware
		// acceleration itself at draw time instead of reading the hardwareAcc field.
		info = new Button(context) {
			@Override
			public void onDraw(Canvas canvas) {
				// Prepare drawing
				MozzoBitmap ibmp = MozzoBitmapManager.instance.getFromResources(RES_DRAW_INFO);
				if (ibmp != null) {
					
					Matrix m = new Matrix();
					m.setScale((float)getWidth() / (float)ibmp.width, (float)getHeight() / (float)ibmp.height);
					
					// Draw bitmap in the view
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader bs = new BitmapShader(ibmp.bmp, TileMode.CLAMP, TileMode.CLAMP);
						Paint p = new Paint();
						bs.setLocalMatrix(m);
						p.setShader(bs);
						canvas.drawRect(0, 0, getWidth(), getHeight(), p);
					}
					else {
						Paint p = new Paint();
						p.setFilterBitmap(FILTER_BITMAP_STORE);
						canvas.drawBitmap(ibmp.bmp, m, p);
					}
					
					// Unload bitmap from the cache
					ibmp.lock = false;
				}
			}
		};
		// This background has no images. Each state change, such as a press, posts a redraw of the
		// button, and returning false reports that the drawable itself did not change.
		info.setBackgroundDrawable(new StateListDrawable() {
			@Override
			protected synchronized boolean onStateChange(int[] stateSet) {
				postInvalidate();
				return false;
			}
		});
		info.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LibraryStore.this.controller.showInfo();
			}
		});
		
		// Every child except the info and supplements buttons starts hidden. onDraw shows them
		// once content is ready.
		button.setVisibility(View.INVISIBLE);
		languetteView.setVisibility(View.INVISIBLE);
		libraryButton.setVisibility(View.INVISIBLE);
		specialButton.setVisibility(View.INVISIBLE);
		libraryButton.setText(PERIODICS);
		specialButton.setText(SPECIALS);
		supplementsButton.setText(SUPPL+" ");
		supplementsButton.leftAlign = true;
		// Periodic issues are selected first, matching the starting value of normalIssues.
		setButtonColor(libraryButton, specialButton);
		
		libraryButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switching lists resets the drag and selects the last (rightmost) issue. An empty
				// list gives -1, which the index checks treat as no selection.
				LibraryStore.this.normalIssues = true;
				LibraryStore.this.shiftX = 0;
				LibraryStore.this.currentIssue = contentStore.storeIssues.size()-1;
				setButtonColor(libraryButton, specialButton);
				postInvalidate();
			}			
		});
		
		specialButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same as the periodic toggle, but for the special list.
				LibraryStore.this.normalIssues = false;
				LibraryStore.this.shiftX = 0;
				LibraryStore.this.currentIssue = contentStore.storeIssuesSpecial.size()-1;
				setButtonColor(specialButton, libraryButton);
				postInvalidate();
			}			
		});
		
		supplementsButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The button is visible only when layoutButton set hasSupplement, and it sets that
				// only for an in-range currentIssue.
				MozzoIssue issue =null;
				if (normalIssues) {
					issue = contentStore.storeIssues.get(currentIssue);
				}
				else {
					issue = contentStore.storeIssuesSpecial.get(currentIssue);
				}
				
				if (issue != null) {
					LibraryStore.this.controller.showSupplement(issue);
				}
			}
		});
	
		// Children are drawn in the order they are added, so languetteView is drawn over the main
		// button.
		addView(button);
		addView(languetteView);
		addView(libraryButton);
		addView(specialButton);
		addView(supplementsButton);
		addView(info);
	}
	
	/**
	 * Gives the selected toggle the download-button gradient and press colours, and the other one
	 * the plain button colours. It does not redraw; callers post the invalidate.
	 */
	private void setButtonColor(MelvarexButton selected, MelvarexButton unselected) {
		selected.color1 = DOWNLOAD_BUTTON_COLOR1;
		selected.color2 = DOWNLOAD_BUTTON_COLOR2;
		selected.pressColor1 = DOWNLOAD_BUTTON_PRESS_COLOR1;
		selected.pressColor2 = DOWNLOAD_BUTTON_PRESS_COLOR2;
		unselected.color1 = BUTTON_COLOR_1;
		unselected.color2 = BUTTON_COLOR_2;
		unselected.pressColor1 = BUTTON_PRESSED_COLOR_1;
		unselected.pressColor2 = BUTTON_PRESSED_COLOR_2;
	}
	
	/**
	 * Launch currently displayed issue
	 */
	private void launchCurrentIssue() {
		// Callers check that currentIssue is in range for the selected list. From there: a
		// downloading issue goes back to downloadIssue, an issue on disk is opened, and any other
		// issue is offered to buyIssue.
		MozzoIssue issue;
		if (normalIssues) {
			issue = contentStore.storeIssues.get(currentIssue);
		}
		else {
			issue = contentStore.storeIssuesSpecial.get(currentIssue);
		}
		
		if (issue.downloading) {
			controller.downloadIssue(issue);
		}
		else if (issue.isOnHD(getContext())) {
			controller.readIssue(issue);
		}
		else {
			// The download below starts only when buyIssue returns false and the issue is already
			// owned.
			if (!controller.buyIssue(issue)) {
				if (issue.owned) {
					if (issue.paymentInProgress) {
						// Any open wait dialog is dismissed before a new one is shown, so only one
						// is kept on the controller.
						if (controller.waitDialog != null) {
							controller.waitDialog.dismiss();
						}
						
						controller.waitDialog = ProgressDialog.show(controller.getContext(), "", "Waiting for payment confirmation ...", true);
					}
					
					final MozzoIssue oDownloadIssue = issue;
					// downloadIssue runs on its own thread, off the UI thread that handles the
					// click.
					Thread oDownloadIssueThread = new Thread() {
						public void run() {
							controller.downloadIssue(oDownloadIssue);
						}
					};
					oDownloadIssueThread.start();
				}
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// The two toggles appear only when special issues exist, and this method never hides them
		// again.
		if (contentStore.ready && !contentStore.storeIssuesSpecial.isEmpty()) {
			libraryButton.setVisibility(View.VISIBLE);
			specialButton.setVisibility(View.VISIBLE);
		}
		
		// Center background switch
		if (contentStore.ready && shiftX == 0 && !contentStore.storeIssues.isEmpty()) {
			// The shared FILTER_BITMAP_STORE flag turns bitmap filtering on while the strip rests
			// and off in the else branch, while it moves or nothing is shown.
			button.setVisibility(View.VISIBLE);
			FILTER_BITMAP_STORE = FILTER_BITMAP_STORE_DEFAULT;
			// The price tag is shown only for the buy label. layoutButton sets that label, so this
			// check reads the text from the previous layout pass.
			if (button.getText().equals(BUY_TEXT))
				languetteView.setVisibility(View.VISIBLE);
			else
				languetteView.setVisibility(View.INVISIBLE);
			// Re-run on every draw so the label, supplements count and positions follow the
			// centred issue after scrolls and list switches.
			layoutButton(getLeft(), getTop(), getRight(), getBottom());
			
			if (hasSupplement) {
				supplementsButton.setVisibility(View.VISIBLE);
			}
			else {
				supplementsButton.setVisibility(View.INVISIBLE);
			}
		}
		else {
			languetteView.setVisibility(View.INVISIBLE);
			button.setVisibility(View.INVISIBLE);
			supplementsButton.setVisibility(View.INVISIBLE);
			FILTER_BITMAP_STORE = false;
		}
		
		if (backDrawer != null) {
			backDrawer.draw(canvas, landscape, getWidth(), getHeight());
		}
		else {
			// Self drawed background
			MozzoBitmap background = MozzoBitmapManager.instance.getFromResources(RES_DRAW_BACKGROUND);
	
			if (background != null) {				
				Paint p = new Paint();
				// Picks the scale that makes the bitmap cover the whole view. A 1000x800 bitmap in
				// a 500x600 view: ratio 2 gives height 400 < 600, so the ratio becomes 800/600;
				// the result is 750x600, with left at -125 so the overflow is cropped evenly.
				float resizeRatio = (float)background.width / (float)getWidth();
				if ((float)background.height/resizeRatio < (float)getHeight())
					resizeRatio = (float)background.height / (float)getHeight();
				
				int newWidth = (int)(background.width / resizeRatio);
				int newHeight = (int)(background.height / resizeRatio);
				// The right shift halves the values, centring dest. dest may start at negative
				// coordinates.
				Rect dest = new Rect((getWidth()-newWidth)>>1, (getHeight()-newHeight)>>1, (getWidth()+newWidth)>>1, (getHeight()+newHeight)>>1);
				Matrix m = new Matrix();
				m.setScale((float)dest.width()/(float)background.width,  (float)dest.height()/(float)background.height);
				m.postTranslate(dest.left, dest.top);
				p.setFilterBitmap(FILTER_BITMAP_STORE);
				
				if (hardwareAcc) {
					BitmapShader bs = new BitmapShader(background.bmp, TileMode.CLAMP, TileMode.CLAMP);
					bs.setLocalMatrix(m);
					p.setShader(bs);
					canvas.drawRect(0, 0, getWidth(), getHeight(), p);
				}
				else
					canvas.drawBitmap(background.bmp, m, p);
				
				// Unload bitmap from the cache
				background.lock = false;
				
					// The shadow layer uses the same dest and scale as the background, and only
					// once content is ready.
					background = MozzoBitmapManager.instance.getFromResources(RES_DRAW_SHADOW_BACKGROUND);
					if (background != null && contentStore.ready) {
						Paint backpaint = new Paint();
						m = new Matrix();
						m.setScale((float)dest.width()/(float)background.width,  (float)dest.height()/(float)background.height);
						m.postTranslate(dest.left, dest.top);
						backpaint.setFilterBitmap(FILTER_BITMAP_STORE);
						
						if (hardwareAcc) {
							BitmapShader backshader = new BitmapShader(background.bmp, TileMode.CLAMP, TileMode.CLAMP);
							backshader.setLocalMatrix(m);
							backpaint.setShader(backshader);
							canvas.drawRect(0, 0, getWidth(), getHeight(), backpaint);
						}
						else
							canvas.drawBitmap(background.bmp, m, backpaint);
						
						// Unload bitmap from the cache
						background.lock = false;
					}
			}
		}
		
		// Until contentStore is ready, one ripple frame is drawn at native size in the centre as a
		// loading animation.
		if (contentStore.ready)
			drawContents(canvas);
		else {
			// The frame is fetched before the counter moves, so the sequence starts at frame 17.
			MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(RES_DRAW_RIPPLE_1+nCurrentRipple);
			nCurrentRipple+=rippleSens;
			
			if (nCurrentRipple == 17)
				rippleSens = 1;
			else if (nCurrentRipple == 69)
				rippleSens = -1;
			
			if (ripple != null) {
				Paint paint = new Paint();
				Matrix m = new Matrix();
				paint.setFilterBitmap(FILTER_BITMAP_STORE);
				// A right shift halves the free space to centre the frame. It is not scaled.
				m.postTranslate((getWidth()-ripple.width)>>1, (getHeight()-ripple.height)>>1);
				
				if (hardwareAcc) {
					BitmapShader bs = new BitmapShader(ripple.bmp, TileMode.CLAMP, TileMode.CLAMP);
					bs.setLocalMatrix(m);
					paint.setShader(bs);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				}
				else
					canvas.drawBitmap(ripple.bmp, m, paint);
					
				// Unload bitmap from the cache
				ripple.lock = false;
			}
		}
		
		if (postDrawer != null) {
			postDrawer.draw(canvas, landscape, getWidth(), getHeight());
		}
	}
	
	/**
	 * Taps are ignored while the strip is shifted. x and y are screen coordinates, so the view's
	 * screen position is added to the hit rectangle.
	 */
	public void onSingleTap(float x, float y) {		
		if (shiftX != 0)
			return;
		
		int[] coord = new int[2];
		int pageH = (getHeight()<<1)/3;
		int pageW = (int)(PAGE_W_OVER_H * pageH);
		getLocationOnScreen(coord);
		// The hit area is centred horizontally, pageW wide, two thirds of the view height tall and
		// moved down by padding. In a 900-pixel view it spans from 150+padding to 750+padding.
		if (x >= coord[0]+((getWidth()-pageW)>>1) && x <= coord[0]+((getWidth()+pageW)>>1) && 
			y >= coord[1]+((getHeight()-pageH)>>1)+padding && y <= coord[1]+((getHeight()+pageH)>>1)+padding) {
			// As for the button, only with an issue at the selected index.
			if (currentIssue >= 0 && currentIssue < (normalIssues ? contentStore.storeIssues : contentStore.storeIssuesSpecial).size())
				launchCurrentIssue();
		}
	}
	
	/**
	 * Build the cover list from issue array
	 * @param list
	 */
	private void buildCoverList(ArrayList<MozzoIssue> list) {
		// Build list of covers to download
		for (Iterator<MozzoIssue> i = list.iterator(); i.hasNext();) {
			// Appends each issue whose cover is not on disk. coverToDownload must already exist,
			// and an issue that appears in several lists is queued each time.
			MozzoIssue currentIssue = i.next();
			if (!currentIssue.checkCoverPresent(getContext())) {
				coverToDownload.add(currentIssue);
			}
		}
	}
	
	/**
	 * Does nothing until contentStore is ready. Each call rebuilds the whole queue and starts a
	 * new download thread.
	 */
	public void initialize() {
		if (contentStore == null || !contentStore.ready)
			return;
		
		// Starts on the last periodic issue. It is -1 when that list is empty.
		currentIssue = contentStore.storeIssues.size()-1;
		
		// Build list of covers to download
		coverToDownload = new ArrayList<MozzoIssue>();
		buildCoverList(contentStore.storeIssues);
		buildCoverList(contentStore.storeIssuesSpecial);
		
		// Add supplement covers to download
		for (Iterator<ArrayList<MozzoIssue>> i = contentStore.supplements.values().iterator(); i.hasNext();) {
			ArrayList<MozzoIssue> current = i.next();
			buildCoverList(current);
		}
		
		// Fetches only the head of the queue. coverLoaded removes it and starts the next, so
		// covers download one at a time. A cover that fails is logged and passed over the same
		// way.
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (coverToDownload != null && !coverToDownload.isEmpty()) {
					try {
						// Passes this view as listener, so a successful download is expected to
						// call coverLoaded, which continues the queue.
						coverToDownload.get(0).downloadCover(getContext(), LibraryStore.this);
					}
					catch (ClientProtocolException e) {
						Log.e("MOZZO", "Exception caught while downloading cover", e);
						coverLoaded(coverToDownload.get(0));
					}
					catch (MozzoNotEnoughSpaceException e) {
						Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading cover", e);
						coverLoaded(coverToDownload.get(0));
					}
					catch (IOException e) {
						Log.e("MOZZO", "IOException caught while downloading cover", e);
						coverLoaded(coverToDownload.get(0));
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Issue k is drawn at centre - currentIssue*(pageW+interPage) + k*(pageW+interPage) + shiftX.
	 * For a width of 800, pageW 300, interPage 150 and currentIssue 2, covers start at -650, -200
	 * and 250, so issue 2 is centred.
	 */
	private void drawContents(Canvas canvas) {
		// The ripple also advances here, so placeholders for missing covers keep animating once
		// content is ready.
		nCurrentRipple+=rippleSens;
		if (nCurrentRipple == 17)
			rippleSens = 1;
		else if (nCurrentRipple == 69)
			rippleSens = -1;
		
		// Returns when the list being shown is empty. Neither toggle allows an empty selection to
		// draw anything.
		if ((!normalIssues || contentStore.storeIssues.isEmpty()) && (normalIssues || contentStore.storeIssuesSpecial.isEmpty()))
			return;
		
		int pageW = (int)(PAGE_W_OVER_H * pageHeight);
		int interPage = pageW>>1;
		int currentX = ((getWidth()-pageW)>>1)-currentIssue*(pageW+interPage)+shiftX;
		int buttonHeightFactor;
		// Same factor as in layoutButton: a fifteenth of the controller's shorter side, at least
		// 24. A 720-pixel side gives 48, and a 300-pixel side gives 20, raised to 24.
		if (controller.getHeight() < controller.getWidth())
			buttonHeightFactor = controller.getHeight();
		else
			buttonHeightFactor = controller.getWidth();
		
		buttonHeightFactor = buttonHeightFactor/15;
		if (buttonHeightFactor < 24)
			buttonHeightFactor = 24;
		// The cover area's bottom sits three factors above the view bottom, plus padding, leaving
		// room for the main button below.
		int currentY = (getHeight()-buttonHeightFactor*3)-pageHeight;
		
		Iterator<MozzoIssue> i;
		if (normalIssues)
			i = contentStore.storeIssues.iterator();
		else
			i = contentStore.storeIssuesSpecial.iterator();
		
		for (; i.hasNext();) {
			MozzoIssue currentIssue = i.next();
			// Checks rectangle is visible on screen
			if (currentX+pageW >= 0 && currentX < getWidth()) {
				MozzoBitmap bitmap = null;
				try {
					// The cover file is contentId + ".png". If it is missing, bitmap stays null
					// and the grey ripple placeholder is drawn.
					bitmap = MozzoBitmapManager.instance.getFromHD(currentIssue.contentId+".png");
				}
				catch (FileNotFoundException e) {}
				Rect dstRect = new Rect(currentX, padding+currentY, currentX+pageW, pageHeight+currentY+padding);
				
				if (bitmap != null) {
					// A cover whose ratio differs from PAGE_W_OVER_H is fitted inside the slot,
					// bottom-aligned and centred. In a 300x400 slot, ratio 1 gives 300x300 with
					// the top moved down 100, and ratio 0.5 gives 200x400 with the left moved 50.
					float ratio = (float)bitmap.width/(float)bitmap.height;
					if (ratio != (float)PAGE_W_OVER_H) {
						int newWidth = dstRect.width();
						int newHeight = (int)(newWidth/ratio);
						
						if (newHeight > dstRect.height()) {
							newHeight = dstRect.height();
							newWidth = (int)(newHeight*ratio);
						}

						dstRect.top = dstRect.bottom-newHeight;
						dstRect.left+=(pageW-newWidth)>>1;
						dstRect.right=dstRect.left+newWidth;
					}
				}
				
				// Draw the shadow
				MozzoBitmap shadow = MozzoBitmapManager.instance.getFromResources(RES_DRAW_SHADOW);
				if (shadow != null) {
					Paint paint = new Paint();
					// The shadow edge is 5% of the cover height. A cover 400 high gets a shadow 40
					// tall centred on its bottom edge, reaching 100 pixels past each side.
					float shadowEdge = dstRect.height() * 0.05f;
					Rect dstShadow = new Rect((int)(dstRect.left-5.0f*shadowEdge), (int)(dstRect.bottom-shadowEdge), (int)(dstRect.right+5.0f*shadowEdge), (int)(dstRect.bottom+shadowEdge));
					Matrix m = new Matrix();
					m.setScale((float)dstShadow.width()/(float)shadow.width,  (float)dstShadow.height()/(float)shadow.height);
					m.postTranslate(dstShadow.left, dstShadow.top);
					paint.setFilterBitmap(FILTER_BITMAP_STORE);
					
					if (hardwareAcc) {
						BitmapShader bs = new BitmapShader(shadow.bmp, TileMode.CLAMP, TileMode.CLAMP);
						bs.setLocalMatrix(m);
						paint.setShader(bs);
						canvas.drawRect(dstShadow.left, dstShadow.top, dstShadow.right, dstShadow.bottom, paint);
					}
					else
						canvas.drawBitmap(shadow.bmp, m, paint);
					
					// Unload bitmap from the cache
					shadow.lock = false;
				}
				
				// The characters at 0-3, 5-6 and 8-9 of publicationDate must be year, month and
				// day digits. A shorter or non-numeric string throws here and stops the draw.
				int year = Integer.parseInt(currentIssue.publicationDate.substring(0, 4));
				int month = Integer.parseInt(currentIssue.publicationDate.substring(5, 7));
				int day = Integer.parseInt(currentIssue.publicationDate.substring(8, 10));
				
				// Draw date
				java.util.GregorianCalendar date = new java.util.GregorianCalendar(year, month-1, day);
				String sDate;
				// Monthly and unknown periodicities show month and year. Weekly, and any
				// periodicity starting with "Daily", show the day too. The month name may be
				// lowercase in some locales, so its first letter is capitalised: index 0, or index
				// 3 after "dd ".
				if (currentIssue.periodicity.equals("Monthly")) {
					sDate = DateFormat.format("MMMM yyyy", date).toString();
					sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
				}
				else if (currentIssue.periodicity.equals("Weekly") || currentIssue.periodicity.startsWith("Daily")) {
					sDate = DateFormat.format("dd MMMM yyyy", date).toString();
					sDate = String.format("%s%s%s", sDate.substring(0, 3), Character.toUpperCase(sDate.charAt(3)), sDate.substring(4));
				}
				else {
					sDate = DateFormat.format("MMMM yyyy", date).toString();
					sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
				}
				
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setTextSize(this.getMeasuredHeight()*0.025f);
				paint.setAntiAlias(true);
				LinearGradient drawableGradient = new LinearGradient(0, dstRect.top-paint.getTextSize()-4, 0, dstRect.top+16, 0xFFDDDDDD, 0xFFBBBBBB, Shader.TileMode.REPEAT);
				Paint drawablePaint = new Paint();
				// Measured before the next capitalisation, which changes only the first character
				// and, in the daily format, that character is a digit.
				float textWidth = paint.measureText(sDate);
				sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
				
				drawablePaint.setAntiAlias(true);
				drawablePaint.setShader(drawableGradient);
				// The label tab runs from above the text to 16 pixels below the cover top. The
				// cover is drawn afterwards, so it hides the tab's lower part; drawing in the
				// other order would paint the tab over the cover.
				canvas.drawRoundRect(new RectF(dstRect.left, dstRect.top-paint.getTextSize()-6, dstRect.left+textWidth+12.0f, dstRect.top+16),8.0f, 8.0f, drawablePaint);
				drawablePaint.setShader(null);
				drawablePaint.setStyle(Style.STROKE);
				drawablePaint.setColor(0xFF999999);
				canvas.drawRoundRect(new RectF(dstRect.left, dstRect.top-paint.getTextSize()-4, dstRect.left+textWidth+12.0f, dstRect.top+16),8.0f, 8.0f, drawablePaint);
				// Works out to dstRect.left + 6, half of the 12-pixel padding.
				canvas.drawText(sDate, (dstRect.left+dstRect.left+textWidth+12.0f)*0.5f-0.5f*textWidth, dstRect.top-4, paint);
				
				// The cover bitmap is scaled onto the fitted dstRect, so any adjusted aspect from
				// above is kept.
				if (bitmap != null) {
					Paint p = new Paint();
					Matrix m = new Matrix();
					m.setScale((float)dstRect.width()/(float)bitmap.width,  (float)dstRect.height()/(float)bitmap.height);
					m.postTranslate(dstRect.left, dstRect.top);
					p.setFilterBitmap(FILTER_BITMAP_STORE);
					
					if (hardwareAcc) {
						BitmapShader bs = new BitmapShader(bitmap.bmp, TileMode.CLAMP, TileMode.CLAMP);
						bs.setLocalMatrix(m);
						p.setShader(bs);
						canvas.drawRect(dstRect, p);
					}
					else
						canvas.drawBitmap(bitmap.bmp, m, p);
					
					// Unload bitmap from the cache
					bitmap.lock = false;
				}
				else {
					// With no cover on disk, the slot is filled dark grey with an animated ripple
					// on top.
					Paint p = new Paint();
					p.setColor(Color.DKGRAY);
					p.setStyle(Style.FILL);
					canvas.drawRect(dstRect, p);
					
					MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(RES_DRAW_RIPPLE_1+nCurrentRipple);
					if (ripple != null) {
						Paint paintRipple = new Paint();
						Matrix m = new Matrix();
						RectF dst = new RectF();
						RectF src = new RectF(0, 0, ripple.width, ripple.height);
						paintRipple.setFilterBitmap(FILTER_BITMAP_STORE);
						
						// The ripple is a square a quarter of the cover width, centred. For a
						// 300x400 cover at (100, 50) the side is 75, and its top-left corner is at
						// (212, 212).
						dst.left=((dstRect.width()-dstRect.width()/4)>>1)+dstRect.left;
						dst.right=dst.left+dstRect.width()/4;
						dst.top=((dstRect.height()-dstRect.width()/4)>>1)+dstRect.top;
						dst.bottom=dst.top+dstRect.width()/4;
						
						m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
						
						if (hardwareAcc) {
							BitmapShader bs = new BitmapShader(ripple.bmp, TileMode.CLAMP, TileMode.CLAMP);
							bs.setLocalMatrix(m);
							paintRipple.setShader(bs);
							canvas.drawRect(0, 0, getWidth(), getHeight(), paintRipple);
						}
						else
							canvas.drawBitmap(ripple.bmp, m, paintRipple);
				
						// Unload bitmap from the cache
						ripple.lock = false;
					}
				}
				
				// Draw black contour
				Paint blackp = new Paint();
				blackp.setColor(Color.BLACK);
				blackp.setStyle(Style.STROKE);
				blackp.setAntiAlias(true);
				// The outline follows the fitted rect, not the full slot.
				canvas.drawRect(dstRect, blackp);
				
				// Draw download progression
				if (currentIssue.downloading) {
					try {
						// The status comes from the remote download service on every draw of a
						// visible downloading cover. If the call fails, the issue keeps its
						// earlier values.
						currentIssue.nbPages = controller.remoteService.getNbPages(currentIssue.contentId);
						currentIssue.fileLength = controller.remoteService.getFileLength(currentIssue.contentId);
						currentIssue.currentLength = controller.remoteService.getCurrentLength(currentIssue.contentId);
					}
					catch (RemoteException e) {
						Log.e("MOZZO", "RemoteException caught when asking download service for status on issue (when drawing contents in store component)", e);
					}
					
					if (DRAW_DOWNLOAD_ON_COVER) {
						// The value is used as a 0-1 fraction of the inner width. At 0.5 on a
						// 300-pixel cover, the outer fill spans 142 of 284 pixels.
						float percent = currentIssue.getDownloadedMZPercent();
						Paint pDl = new Paint();
						pDl.setAntiAlias(true);
						pDl.setColor(DOWNLOAD_BACK_COLOR);
						pDl.setStyle(Style.FILL);
						canvas.drawRoundRect(new RectF(dstRect.left+8, dstRect.bottom-16, dstRect.right-8, dstRect.bottom-8), 4f, 4f, pDl);
						if (percent > 0) {
							pDl.setColor(DOWNLOAD_MAIN_COLOR);
							canvas.drawRoundRect(new RectF(dstRect.left+8, dstRect.bottom-16, dstRect.left+8+(dstRect.right-dstRect.left-16)*percent, dstRect.bottom-8), 4f, 4f, pDl);
							pDl.setColor(DOWNLOAD_SECOND_COLOR);
							canvas.drawRoundRect(new RectF(dstRect.left+10, dstRect.bottom-14, dstRect.left+10+(dstRect.right-dstRect.left-20)*percent, dstRect.bottom-12), 4f, 4f, pDl);
						}
						pDl.setColor(DOWNLOAD_BORDER_COLOR);
						pDl.setStyle(Style.STROKE);
						canvas.drawRoundRect(new RectF(dstRect.left+8, dstRect.bottom-16, dstRect.right-8, dstRect.bottom-8), 4f, 4f, pDl);
					}
				}
			}
			
			// Moves one slot, a cover plus half a cover of gap, whether or not the cover was
			// drawn.
			currentX+=pageW+interPage;
		}
	}
	
	/**
	 * Called when a cover is downloaded (bitmap's manager).
	 */
	@Override
	public void coverLoaded(MozzoIssue issue) {
		// Removes the first equal entry, then starts the head of the queue on a new thread. It is
		// called both by downloads that finish and by the catch blocks after a failure.
		coverToDownload.remove(issue);
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (!coverToDownload.isEmpty()) {
					try {
						coverToDownload.get(0).downloadCover(getContext(), LibraryStore.this);
					}
					catch (ClientProtocolException e) {
						Log.e("MOZZO", "ClientProtocolException caught while downloading cover", e);
						coverLoaded(coverToDownload.get(0));
					}
					catch (MozzoNotEnoughSpaceException e) {
						Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading cover", e);
						coverLoaded(coverToDownload.get(0));
					}
					catch (IOException e) {
						Log.e("MOZZO", "IOException caught while downloading cover", e);
						coverLoaded(coverToDownload.get(0));
					}
				}
			}
		};
		thread.start();
		// Redraws so the newly saved cover replaces its placeholder.
		postInvalidate();
	}
	
	/**
	 * Call to know if the event occured on active UI zone.
	 * @param x
	 * @param y
	 * @param onPages
	 * @return
	 */
	public boolean isOver(float x, float y, boolean onPages) {
		// Coordinates are on screen. With onPages, only a band two thirds of the view height tall,
		// centred and moved down by padding, counts; a 900-pixel view gives 150+padding to
		// 750+padding.
		int[] coord = new int[2];
		boolean inside;
		
		getLocationOnScreen(coord);
		
		if (onPages) {
			int pageH = (getHeight()<<1)/3;
			int pageTop = (getHeight()>>1)-(pageH>>1)+padding;
			inside = x >= coord[0] && x <= coord[0]+getWidth() && y >= coord[1]+pageTop && y <= coord[1]+pageTop+pageH;
		}
		else {
			inside = x >= coord[0] && x <= coord[0]+getWidth() && y >= coord[1] && y <= coord[1]+getHeight();
		}
		
		return inside;
	}
	
	/**
	 * On scroll of store item.
	 * @param dx
	 * @param dy
	 */
	public void onScroll(float dx, float dy) {
		// Only shiftX changes while dragging. currentIssue is updated later, in stopScrolling.
		scrolling = true;
		shiftX-=dx;
		clipShiftX();
				
		postInvalidate();
	}
	
	/**
	 * Prevents scrolling outside current screen
	 */
	private boolean clipShiftX() {
		// Returns true when it had to clamp. With a slot of 450, interPage 150, 5 issues and
		// currentIssue 2, shiftX is held between -1350 and 1200.
		int pageW = (int)(PAGE_W_OVER_H * pageHeight);
		int interPage = pageW>>1;
		// Scroll position in strip coordinates, with the slot width the drawing uses.
		int currentX = currentIssue*(pageW+interPage)-shiftX+interPage;
		int maxX;
		
		if (normalIssues)
			maxX = contentStore.storeIssues.size()*(pageW+interPage)+interPage;
		else
			maxX = contentStore.storeIssuesSpecial.size()*(pageW+interPage)+interPage;
		
		if (currentX > maxX) {
			shiftX+=currentX-maxX;
			return true;
		}
		else if (currentX < -interPage) {
			shiftX-=-interPage-currentX;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stops any running animation. The interpolator is built from velocityX to 0 over
	 * |0.75*velocityX| ms, so a velocity of 2000 runs 1500 ms; type 2 makes valueInterpolated add
	 * 4% of each value to shiftX.
	 */
	public void onSwipe(int direction, float velocityX, float velocityY) {
		clearAnimation();
		animating = false;
		SimpleInterpolator unshift = new SimpleInterpolator(this, velocityX, 0);
		unshift.setDuration((int)(Math.abs(0.75f*velocityX)));
		unshift.setAnimationListener(this);
		animationType = 2;
		startAnimation(unshift);
	}

	/**
	 * Snaps to the nearest issue. With a slot of 450, interPage 150, currentIssue 2 and shiftX
	 * -300: currentX is 1350, (1350+75)/450 gives target 3, and shiftX becomes 150. That is then
	 * animated to 0.
	 */
	public void stopScrolling() {
		int pageW = (int)(PAGE_W_OVER_H * pageHeight);
		int interPage = pageW>>1;
		int currentX = currentIssue*(pageW+interPage)-shiftX+interPage;
		
		// Determine target
		int target;
		// Integer division truncates toward zero, and the bounds checks below keep target within
		// the selected list.
		target = ((currentX+((interPage>>1))) / (pageW+interPage));
		
		if (target < 0)
			target = 0;
		else if (normalIssues && target >= contentStore.storeIssues.size())
			target = contentStore.storeIssues.size()-1;
		else if (!normalIssues && target >= contentStore.storeIssuesSpecial.size())
			target = contentStore.storeIssuesSpecial.size()-1;
		
		// Re-expresses the same on-screen position relative to the new index, so the covers do not
		// jump when currentIssue changes.
		shiftX=(pageW+interPage)*target-(currentIssue*(pageW+interPage)-shiftX);
		currentIssue = target;
		scrolling = false;
		unshiftAnimation();
	}
	
	/**
	 * Over 500 ms, moves shiftX from its current value to 0, leaving currentIssue centred.
	 */
	private void unshiftAnimation() {
		SimpleInterpolator unshift = new SimpleInterpolator(this, shiftX, 0);
		unshift.setDuration(500);
		unshift.setAnimationListener(this);
		animationType = 1;
		startAnimation(unshift);
	}
	
	/**
	 * Type 1 sets shiftX to the value. Type 2 adds a share of each value, so the fling slows as
	 * the values shrink.
	 */
	@Override
	public void valueInterpolated(float value) {
		if (animationType == 1)
			shiftX = (int)value;
		else if (animationType == 2) {
			shiftX += (int)(0.04f*value);
		}
		
		// A fling that runs into either end of the strip snaps at once instead of waiting for the
		// animation to end.
		if (clipShiftX() && animationType == 2) {
			stopScrolling();
		}
		
		postInvalidate();
	}
	
	/**
	 * A fling that finishes snaps to the nearest issue, and the snap starts a type 1 animation.
	 * When that one ends, animating is cleared.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		postInvalidate();
		
		if (animating && animationType == 2)
			stopScrolling();
		else
			animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	/**
	 * At size change.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Read again on each layout; every draw path in this class uses this field except the info
		// button.
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		layoutButton(l, t, r, b);
	}
	
	/**
	 * Sets the main button label and hasSupplement for the current issue, measures and places
	 * every child, and sets pageHeight for drawContents, clipShiftX and stopScrolling.
	 */
	private void layoutButton(int l, int t, int r, int b) {
		if (currentIssue >= 0 && 
			((normalIssues && currentIssue<contentStore.storeIssues.size()) || 
			(!normalIssues && currentIssue<contentStore.storeIssuesSpecial.size()))) {
			
			boolean checkSupplement = true;
			hasSupplement = false;
			MozzoIssue issue;
			
			if (normalIssues)
				issue = contentStore.storeIssues.get(currentIssue);
			else
				issue = contentStore.storeIssuesSpecial.get(currentIssue);
			
			// The label checks run in order: downloading, already on disk, owned or free, and
			// otherwise for sale.
			if (issue.downloading)
				button.setText(DOWNLOADING_TEXT);
			else if (issue.isOnHD(getContext()))
				button.setText(READ_TEXT);
			else if (issue.owned || issue.price == 0f)
				button.setText(DOWNLOAD_TEXT);
			else {
				button.setText(BUY_TEXT);
				// Supplements are not offered for an issue that still has to be bought.
				checkSupplement = false;
			}
			
			// Check if there's any supplement
			if (checkSupplement) {
				ArrayList<MozzoIssue> supp = contentStore.supplements.get(issue.contentId);
				if (supp != null && supp.size() > 0) {
					supplementsButton.setText(supp.size()+" "+SUPPL+" ");
					hasSupplement = true;
				}
			}
		}
		
		int buttonHeightFactor;
		if (controller.getHeight() < controller.getWidth())
			buttonHeightFactor = controller.getHeight();
		else
			buttonHeightFactor = controller.getWidth();
			
		// Download button height is proportional to the screen size
		buttonHeightFactor = buttonHeightFactor/15;
		if (buttonHeightFactor < 24)
			buttonHeightFactor = 24;
		
		// First measures the button at its natural width with the factor as a height hint. The buy
		// branch then widens it.
		button.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
		
		// Get languette
		if (button.getText().equals(BUY_TEXT)) {
			MozzoBitmap bmpLanguette = MozzoBitmapManager.instance.getFromResources(RES_DRAW_PRICE);
			if (bmpLanguette!=null) {
				languetteH = (int)((float)button.getMeasuredHeight()*1.5f);
				languetteW = (int)((float)(bmpLanguette.width*languetteH) / (float)bmpLanguette.height);
				languetteShiftX = languetteW*10/bmpLanguette.width;
				languetteShiftY = languetteH*11 / bmpLanguette.height;
				button.measure(MeasureSpec.makeMeasureSpec(languetteW+button.getMeasuredWidth()-languetteShiftX*3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button.getMeasuredHeight(), MeasureSpec.EXACTLY));
				button.leftAlign = true;
				bmpLanguette.lock = false;
				languetteView.measure(MeasureSpec.makeMeasureSpec(languetteW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(languetteH, MeasureSpec.EXACTLY));
			}
		}
		else {
			// The languette sizes from the last buy layout are kept. languetteView stays hidden,
			// because onDraw shows it only for the buy label.
			button.leftAlign = false;
		}
		
		// Height minus two factors, the header and three more factors, and three more again when
		// any supplements exist. At a height of 1000, factor 48 and header 100, that gives 660, or
		// 516 with supplements.
		pageHeight = getHeight()-buttonHeightFactor*2-controller.header.getHeight();
		pageHeight -= buttonHeightFactor*3;
		if (contentStore.supplements != null && contentStore.supplements.size() > 0)
			pageHeight -= buttonHeightFactor*3;
		// l and r are the frame edges passed in, so the button is centred on their midpoint. Its
		// top is two factors above the view bottom.
		button.layout((r+l-button.getMeasuredWidth())>>1, getHeight()-buttonHeightFactor*2, (r+l+button.getMeasuredWidth())>>1, getHeight()-buttonHeightFactor*2+button.getMeasuredHeight());
		// The tag's right edge is the button's right edge minus an eighth of the button height
		// plus languetteShiftX. Its top is raised languetteShiftY above the button.
		languetteView.layout(button.getRight()-languetteView.getMeasuredWidth()-button.getMeasuredHeight()/8+languetteShiftX, button.getTop()-languetteShiftY, button.getRight()-button.getMeasuredHeight()/8+languetteShiftX, button.getTop()-languetteShiftY+languetteH);
		
		libraryButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
		specialButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
		supplementsButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
		// Both toggles are measured again at the wider of their two natural widths, so they match.
		int max;
		if (libraryButton.getMeasuredWidth() > specialButton.getMeasuredWidth())
			max = libraryButton.getMeasuredWidth();
		else
			max = specialButton.getMeasuredWidth();
		
		libraryButton.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(libraryButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
		specialButton.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(specialButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
		// Leaves two gaps on each outer side and one between the toggles. At a width of 800 with
		// toggles 200 wide, the gap is 80, and they span 160-360 and 440-640.
		int inter = (this.getMeasuredWidth()-(max<<1))/5;
		libraryButton.layout(inter<<1, controller.header.getMeasuredHeight(), (inter<<1)+max, controller.header.getMeasuredHeight()+libraryButton.getMeasuredHeight());
		specialButton.layout(inter*3+max, controller.header.getMeasuredHeight(), inter*3+max+max, controller.header.getMeasuredHeight()+specialButton.getMeasuredHeight());
		
		// When special issues exist, the toggles occupy the top, so the supplements button goes 16
		// pixels below them. Otherwise it sits directly under the header.
		if (contentStore.storeIssuesSpecial != null && contentStore.storeIssuesSpecial.size() > 0)
			supplementsButton.layout((getWidth()-supplementsButton.getMeasuredWidth())>>1, controller.header.getMeasuredHeight()+specialButton.getMeasuredHeight()+16, (getWidth()+supplementsButton.getMeasuredWidth())>>1, controller.header.getMeasuredHeight()+specialButton.getMeasuredHeight()+16+supplementsButton.getMeasuredHeight());
		else
			supplementsButton.layout((getWidth()-supplementsButton.getMeasuredWidth())>>1, controller.header.getMeasuredHeight(), (getWidth()+supplementsButton.getMeasuredWidth())>>1, controller.header.getMeasuredHeight()+supplementsButton.getMeasuredHeight());
	
		// The info button is a square one factor wide, a quarter-factor from the left edge, with
		// its top at the header bottom.
		int minW = buttonHeightFactor;
		
		info.measure(MeasureSpec.makeMeasureSpec(minW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minW, MeasureSpec.EXACTLY));
		info.layout(minW>>2, controller.header.getHeight(), (minW>>2)+minW, controller.header.getHeight()+minW);
	}

	/**
	 * Set issue as current
	 * @param issue
	 */
	public void goToIssue(MozzoIssue issue) {
		// Always switches to the periodic list. indexOf matches by equals and gives -1 for an
		// issue not in that list, which the index checks treat as no selection.
		normalIssues = true;
		shiftX = 0;
		
		currentIssue = contentStore.storeIssues.indexOf(issue);
		setButtonColor(libraryButton, specialButton);
		postInvalidate();
	}
}
