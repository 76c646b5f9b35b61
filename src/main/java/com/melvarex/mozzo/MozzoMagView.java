/*
 * Renders a paged magazine reader. Pages are shown as a two-page spread, or one page at a time
 * when MozzoConsts.POWERPOINT_MODE is set. onDraw paints each page either as one scaled bitmap or
 * as a grid of HD tiles, and the pictoLayer child draws component pictograms and close buttons on
 * top. computeDimension turns the view size, currentZoom and the file's page size into magWidth,
 * magHeight and the page-to-screen ratios that every draw and hit-test method reads, while shiftX
 * and shiftY pan the content. Each gesture callback goes first to the controller, then to the
 * activated component views, and otherwise starts a zoom, scroll, flip or fade animation. A flip
 * or page jump is prepared by beforeFlip and completed in onAnimationEnd, which moves currentPage,
 * reloads HD data and components and autostarts one component.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAC_Text;
import com.melvarex.mozzo.IAC.MozzoIAC_Tooltip;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;
import com.melvarex.mozzo.zones.MozzoZone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

/**
 * The core View managing all features of the reader, including multi-touch gesture
 * and scale animation.
 */
public class MozzoMagView extends RelativeLayout implements Animation.AnimationListener, MozzoGestureListener, MozzoHDLoadedListener{
	
	/**
	 * Maximum zoom ratio relative to screen dimensions, 1.0 means fill screen 
	 */
	private final static float MAX_ZOOM_RATIO = 1.0f;
	
	/**
	 * Default size ratio relative to screen dimensions, 1.0 means fill screen 
	 */
	public final static float RATIO_TO_SCREEN = 1.0f;
	
	/**
	 * MozzoReaderController reference
	 */
	public MozzoReaderController controller;
	
	/**
	 * Holds a reference to the current mz file.
	 */
    public MozzoMzFile mzFile;
    
    /**
     * Gesture detection helper, holds all the touch events.
     * @see MozzoGestureFilter
     */
    public MozzoGestureFilter gestureFilter;
    /**
     * Defines the current zoom, range: 1 to max_zoom. When it equals 1, then picture will exactly fill the screen (while keeping its
     * ratio). The object sizes are scaled relative to this property.
     */
    public float currentZoom;
    /**
     * Index of the current page.
     */
    public int currentPage;
    
    /**
     * Horizontal offset applied to the pages while flipping.
     */
    public float translateXForFlip;

    /**
     * True while a zoom animation is running.
     */
    public volatile boolean zooming;
    /**
     * flipping is true while a MozzoTranslatePageAnimation runs and fadeToPage while the goToPage
     * MozzoAlphaAnimation runs. flipLeftToRight set to true means the flip goes to earlier pages.
     * All gesture handlers return early while either flag, or zooming, is set.
     */
    private boolean flipping, flipLeftToRight, fadeToPage;
    /**
     * Page requested by goToPage; onAnimationEnd copies it into currentPage when the fade ends.
     */
    private int destinationPage;
    /**
     * Alpha in 0..255 read by drawPage during a flip or fade: pages of the current spread get 255
     * minus this value and incoming pages get the value itself.
     */
    public int flipAlpha;
    
    /**
     * Upper zoom bound, computed in computeDimension as mzFile.height / adaptedHeight, so at
     * max_zoom one file pixel maps to one screen pixel vertically. Example: file height 1024
     * fitted into 800 pixels gives max_zoom 1.28. onScale clamps to it and a double tap zooms
     * straight to it.
     */
    private float max_zoom;
    /**
     * Defines the pan on the x axis relative to the center, range: (screen width - object width)/2 to (object width - screen width)/2.
     */
    public float shiftX;
    /**
     * Defines the pan on the y axis relative to the center, range: (screen height - object height)/2 to (object height - screen height)/2.
     */
    public float shiftY;
    /**
     * Width of the object view relative to the current zoom.
     */
    public int magWidth;
    /**
     * Height of the object view relative to the current zoom.
     */
    public int magHeight;
    
    /**
     * Pinch point of the last onScale call in unzoomed content coordinates. scale_org_width and
     * scale_org_height hold that point's offset from the content centre and are used to keep the
     * pinched point in place while the zoom changes.
     */
    public int [] scaleCoord;
    public int scale_org_width;
    public int scale_org_height;
    
    /**
     * On-screen width and height of one HD tile. A tile covers 256 file pixels, so the value is
     * the displayed page size times 256 divided by the file page size.
     */
    private float m_wRatioForHD;
    private float m_hRatioForHD;
    /**
     * Screen pixels per file pixel for one page. Picto and zone positions are multiplied by these
     * ratios to get screen positions, and touch positions are divided by them to get file
     * coordinates.
     */
    public float m_wRatioForPicto;
    public float m_hRatioForPicto;
    
    /**
     * Components of the left and right page of the current spread, filled by loadComponents and
     * set to null when a flip or fade starts. In single-page mode only leftComponents is used.
     */
    private ArrayList<MozzoIAComponent> leftComponents, rightComponents;
    /**
     * Mask views registered through addMaskView, split by the page they belong to. The lists are
     * kept even when a view is detached, so addMaskViews can re-attach it after an orientation
     * change.
     */
    private ArrayList<MozzoMaskView> rightMaskViews, leftMaskViews;
    /**
     * Layer drawing the pictos of the current pages and the close buttons of the activated components.
     */
    public View pictoLayer;
    /**
     * Current width of the MozzoMagView.
     */
    public int parentWidth;
    /**
     * Current height of the MozzoMagView.
     */
    public int parentHeight;
    /**
     * Indicate the current screen orientation, true if the current orientation is landscape.
     */
    public boolean landscape = false;
    
    /**
     * When true, each gesture is first offered to every activated view with no hit test.
     * closeActivated sets it back to false.
     */
    public boolean routeEventsToActivated;
    
    /**
     * List of the currently displayed pop-up for the visible complex mzf components.
     */
    public ArrayList<MozzoIACView> activatedComponent = new ArrayList<MozzoIACView>();
    
    /**
     * Pixels taken off magHeight in computeDimension when the fitted height equals the measured
     * height.
     */
    public int padding = 0;
    
    /**
     * Bitmap filtering flag applied to every Paint in this view. It is turned off while zooming,
     * flipping or fading, and onAnimationEnd resets it to MozzoConsts.FILTER_BITMAP_DEFAULT.
     */
    public volatile boolean filteringOn = true;
    
    /**
     * Time of the last doLayout. onLayout uses it to run doLayout at most once every 35 ms.
     */
    private long lastTimeLayout = 0;
    
    /**
     * Source area of one HD tile bitmap. drawPage maps it onto a destination rect of m_wRatioForHD
     * by m_hRatioForHD.
     */
    private RectF srcRectForHD = new RectF(0,0,256,256);
    
    /**
     * When false, the picto animation stops updating pictoAnimationFactor and no longer
     * invalidates pictoLayer.
     */
    public volatile boolean pictoLayerAnimated = true;
    
    /**
     * Progress of the repeating picto animation. It runs from 0 to 1 and back again, and holds -1
     * until the first animation frame.
     */
    private float pictoAnimationFactor = -1;
    
    /**
     * Refreshed on every onLayout. When true, bitmaps are painted through a BitmapShader on a rect
     * or path instead of drawBitmap with a matrix.
     */
    private boolean hardwareAcc = false;
    
	public MozzoMagView(Context context, MozzoMzFile mzFile, MozzoReaderController controller) {
		super(context);
		// The shared bitmap manager gets the file before init runs, because init starts loading
		// pages straight away.
		MozzoBitmapManager.instance.mzFile = mzFile;
		
		this.controller = controller;
		
		// Overlay child that draws the pictos of the visible pages and a close button for each
		// activated rectangle-zone component. It is kept as the topmost child by the bringToFront
		// calls in this class.
		pictoLayer = new View(context) {
			
			@Override
			public void onDraw(Canvas canvas) {	
				
				// Pictos are skipped while pages slide or fade, because their positions only match
				// the pages at rest.
				if ((!fadeToPage) && (!MozzoMagView.this.flipping)) {

					if (MozzoConsts.POWERPOINT_MODE) {
						if (mzFile.getPage(currentPage) != null && leftComponents != null)
							drawPagePictos(canvas, leftComponents, false);
					} else {

						int nLeft;

						// Odd indices are left pages. currentPage 5 gives spread 5–6 and
						// currentPage 6 also gives 5–6; page 0 pairs with a left index of -1.
						if ((currentPage & 1) == 1)
							nLeft = currentPage;
						else
							nLeft = currentPage - 1;

						// In portrait only the page equal to currentPage is visible, so only its
						// pictos are drawn.
						if (mzFile.getPage(nLeft) != null && leftComponents != null
								&& (landscape || !landscape && currentPage == nLeft))
							drawPagePictos(canvas, leftComponents, false);

						if (mzFile.getPage(nLeft + 1) != null && rightComponents != null
								&& (landscape || !landscape && currentPage == nLeft +1))
							drawPagePictos(canvas, rightComponents, true);
					}
				}
				
				// Without the close bitmap no close buttons are drawn at all. The method returns
				// only after the pictos have been drawn.
				MozzoBitmap closeBmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				if(closeBmp == null)
					return;
				RectF srcRect = new RectF(0,0,closeBmp.width, closeBmp.height);
				
				
				
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				MozzoPage right;
				int nRightPage;
				
				// Right page of the current spread, used below to move right-page close buttons by
				// half a spread.
				if ((currentPage & 1) == 1)
					nRightPage = currentPage + 1;
				else
					nRightPage = currentPage;
				
				right = mzFile.getPage(nRightPage);
				Paint filtering = new Paint();
				filtering.setFilterBitmap(filteringOn);
				
				while(i.hasNext()) {
					MozzoIACView current = i.next();
					// Only rectangle zones get a close button. Text and Popup components never get
					// one.
					if(current.getComponent() != null && current.getComponent().zone != null && current.getComponent().zone.maskType.equals("rectangle")) {
						
						
						if(current.getComponent().getClass() != MozzoIAC_Text.class && current.getComponent().getClass() != MozzoIAC_Popup.class) {
								
							// The button is centred on the zone's top-right corner and drawn at
							// twice the bitmap size. Example: a 24x24 bitmap, corner (500,100) and
							// ratio 0.5 give the rect (238,38)-(262,62) before the view offset is
							// added. Tooltips move the corner 8 pixels left and down.
							int x = current.getComponent().zone.xInPage + current.getComponent().zone.maskWidth;
							int y = current.getComponent().zone.yInPage;
							
							if (current.getComponent().getClass() == MozzoIAC_Tooltip.class) {
								x -= 8;
								y += 8;
							}
							
							Matrix matrix = new Matrix();
							RectF dstRect = new RectF((x - closeBmp.width) * m_wRatioForPicto,  (y - closeBmp.height) * m_hRatioForPicto,  (x + closeBmp.width) * m_wRatioForPicto,  (y + closeBmp.height) * m_hRatioForPicto);
							
							// Adds the offset that centres the content in the view, plus the
							// current pan.
							dstRect.left = dstRect.left + (getWidth() - magWidth >> 1) + shiftX;
							dstRect.right = dstRect.right + (getWidth() - magWidth >> 1) + shiftX;
							dstRect.top = dstRect.top + (getHeight() - magHeight >> 1) + shiftY;
							dstRect.bottom = dstRect.bottom + (getHeight() - magHeight >> 1) + shiftY;
								
							// In a landscape spread the right page starts half a magWidth to the
							// right.
							if (!MozzoConsts.POWERPOINT_MODE && (landscape && current.getPage() == right)) {
								dstRect.left = dstRect.left + (magWidth >> 1);
								dstRect.right = dstRect.right + (magWidth >> 1);
							}
						
							matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);	
							
							
							// With hardware acceleration the bitmap is painted as a shader over
							// dstRect; the shader's matrix places the bitmap inside that rect.
							if(hardwareAcc) {
								BitmapShader shader = new BitmapShader(closeBmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						        shader.setLocalMatrix(matrix);
						        filtering.setShader(shader);
						        canvas.drawRect(dstRect, filtering);
							}
							else
								canvas.drawBitmap(closeBmp.bmp, matrix, filtering);
							
							// Every drawing path in this class clears the bitmap's lock flag right
							// after painting it.
							closeBmp.lock = false;
						}
					}
				}
				
				
			}
			
			// Draws the picto of each component that has one and whose hidePicto is false. picto.x
			// and picto.y are the centre of the picto in page coordinates, and the picto's effect
			// is animated through pictoAnimationFactor. An IOException while loading a picto is
			// logged and skips only that picto.
			public void drawPagePictos(Canvas canvas, ArrayList<MozzoIAComponent> components, boolean onRight) {
				
				Iterator<MozzoIAComponent> i = components.iterator();
				
				while(i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if(currentComponent.picto != null && !currentComponent.hidePicto) {
						Paint filtering = new Paint();
						filtering.setFilterBitmap(filteringOn);
						try {
							MozzoBitmap pictoBmp = MozzoBitmapManager.instance.getFromZip(currentComponent.picto.name, null);
							RectF dstRect;
							RectF srcRect = new RectF(0,0,pictoBmp.width, pictoBmp.height);
							
							// The rect starts at the origin with the on-screen picto size; its
							// position is added later with postTranslate.
							dstRect = new RectF(0,0,currentComponent.picto.width * m_wRatioForPicto ,currentComponent.picto.height * m_hRatioForPicto);
							
							Matrix matrix = new Matrix();
							
							boolean hasAlpha = false;
							float angle = 0;
							
							// apply effect
							if (currentComponent.picto.effect != null && !currentComponent.picto.effect.equals("None")) {
								
								if (currentComponent.picto.effect.equals("Bump")) {

									// Bump grows the rect by up to 10% on every side. With a
									// factor of 1, a 40x40 rect becomes (-4,-4)-(44,44).
									dstRect = new RectF(
											-dstRect.right * pictoAnimationFactor * 0.1f,
											-dstRect.bottom * pictoAnimationFactor * 0.1f,
											dstRect.right + dstRect.right * pictoAnimationFactor * 0.1f, 
											dstRect.bottom + dstRect.bottom * pictoAnimationFactor * 0.1f);
								}
								else if (currentComponent.picto.effect.equals("Alpha")) {
									
									// Alpha fades the picto between fully transparent and opaque
									// in step with the animation.
									filtering.setAlpha((int) (255 * pictoAnimationFactor));
									hasAlpha = true;
								}
								else if (currentComponent.picto.effect.equals("Rotate")) {
									
									// Rotate swings by ±10 degrees: a factor of 0 gives -10, 0.5
									// gives 0 and 1 gives +10.
									angle = (pictoAnimationFactor - 0.5f) * 20f;
								}
							}
							
							// The pre-operations act in bitmap space before the rect mapping, so
							// the picto turns about its own centre. The post-translations then
							// move it from the origin to its place in the view.
							matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
							matrix.preTranslate(pictoBmp.width >> 1, pictoBmp.height >> 1);
							matrix.preRotate(currentComponent.picto.angle  + angle);
							matrix.preTranslate(-(pictoBmp.width >> 1), -(pictoBmp.height >> 1));
							matrix.postTranslate((getWidth() - magWidth >> 1) + shiftX, (getHeight() - magHeight >> 1) + shiftY);
							// Converts the picto centre to its top-left corner by subtracting half
							// its width and height before scaling.
							matrix.postTranslate(m_wRatioForPicto * (currentComponent.picto.x - (currentComponent.picto.width >> 1)), m_hRatioForPicto * (currentComponent.picto.y - (currentComponent.picto.height >> 1)));
							
							if (!MozzoConsts.POWERPOINT_MODE && landscape && onRight)
								matrix.postTranslate(magWidth >> 1, 0);
							
							if(hardwareAcc) {
								BitmapShader shader = new BitmapShader(pictoBmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						        shader.setLocalMatrix(matrix);
						        filtering.setShader(shader);
						        
						        // The bitmap outline is carried through the same matrix, so the
						        // filled path covers exactly the rotated and scaled picto.
						        Path path = new Path();
								path.moveTo(0, 0);
								path.lineTo(pictoBmp.width, 0);
								path.lineTo(pictoBmp.width, pictoBmp.height);
								path.lineTo(0, pictoBmp.height);
								path.transform(matrix);
								
								// The colour matrix subtracts the paint's alpha value from the
								// alpha channel of every pixel, and is used only for the Alpha
								// effect on the shader path.
								if (hasAlpha) {
									
									ColorMatrix cm = new ColorMatrix();
									cm.set(new float[] { 1, 0, 0, 0, 0,
							                	 0, 1, 0, 0, 0,
							                	 0, 0, 1, 0, 0,
							                	 0, 0, 0, 1, -filtering.getAlpha()});
									
									filtering.setColorFilter(new ColorMatrixColorFilter(cm));
								}
								
						        canvas.drawPath(path, filtering);
							}
							else
								canvas.drawBitmap(pictoBmp.bmp, matrix, filtering);
							
							pictoBmp.lock = false;
						} catch (IOException e) {
							Log.e("MOZZO", "IOException caught while drawing picto", e);
						}
						
					}
				}
			}
			
		};

		
		// Loads pages 0 to 2, the HD data of page 0 and the first components.
		this.init(mzFile);
		
		
		// Runs for one second in each direction without end, so pictoAnimationFactor keeps moving
		// between 0 and 1. Each frame invalidates only pictoLayer.
		Animation animation = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(pictoLayerAnimated) {
					pictoAnimationFactor = interpolatedTime;
					pictoLayer.postInvalidate();
				}
			}
		};
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        startAnimation(animation);
        pictoLayer.startAnimation(animation);
		
		// pictoLayer becomes a child here; later insertions use bringToFront to keep it above
		// component views.
		this.addView(pictoLayer);
	}
	
	/**
	 * Resets pan, zoom, flags and component lists, then loads the data for page 0. A JSONException
	 * from loadAllComponents shows ERROR_LOADING_IA, and any exception while loading pages shows
	 * ERROR_INIT_MAG. The context must be an Activity, because it is cast to one both for the
	 * gesture filter and for the dialogs.
	 */
	private void init(MozzoMzFile mzFile) {
		
		this.setWillNotDraw(false);
		
		this.gestureFilter = new MozzoGestureFilter((Activity) this.getContext(), this);
		
		this.mzFile = mzFile;
		
		shiftX = 0;
		shiftY = 0;
		zooming = false;
		flipping = false;
		leftComponents = null;
		rightComponents = null;
		leftMaskViews = null;
		rightMaskViews = null;
		routeEventsToActivated = false;
    	
    	try {
			mzFile.loadAllComponents(getContext(), this);
		} catch (JSONException e) {
			
			((Activity)this.getContext()).showDialog(MozzoConsts.ERROR_LOADING_IA);
		}
		
		currentPage = 0;
    	currentZoom = 1f;
    	
    	try {
			// Pages 1 and 2 are preloaded as well (page 2 only in spread mode), so the first
			// forward flip already has bitmaps to draw.
			mzFile.load(0);
			mzFile.loadHD(0, this);
			
			this.loadComponents();
			mzFile.load(1);
			if (!MozzoConsts.POWERPOINT_MODE)
				mzFile.load(2);
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while initializing main view", e);
			((Activity) this.getContext()).showDialog(MozzoConsts.ERROR_INIT_MAG);
		}
		
	}
	
	/**
	 * Loads components for the spread that contains currentPage: odd currentPage gives pages
	 * (currentPage, currentPage+1), and even gives (currentPage-1, currentPage). At page 0 the
	 * left request is for index -1.
	 */
	private synchronized void loadComponents() {
		if (MozzoConsts.POWERPOINT_MODE)
			leftComponents = mzFile.loadComponents(currentPage, getContext(), this);
		else {
			if ((currentPage & 1) == 1) {
				leftComponents = this.mzFile.loadComponents(currentPage, getContext(), this);
				rightComponents = this.mzFile.loadComponents(currentPage + 1, getContext(), this);
			}
			else {
				leftComponents = this.mzFile.loadComponents(currentPage - 1, getContext(), this);
				rightComponents = this.mzFile.loadComponents(currentPage, getContext(), this);
			}
				
		}
		
	}
	
	
	
	/**
	 * Dimensions are recomputed on every measure pass, before the superclass measures the
	 * children, so magWidth and magHeight follow each size change.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		
		this.computeDimension(specSizeW, specSizeH);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Draws one page at index. It uses a whole-page bitmap when getBitmapForSize returns one, and
	 * otherwise the page's HD tiles. onRight moves the page by half a spread. current says whether
	 * the page belongs to the spread at rest (true) or is an incoming page during a flip or fade,
	 * which sets its offset and alpha. All exceptions are logged and the page is left undrawn.
	 */
	private void drawPage(int index, boolean onRight, boolean current, Canvas canvas) {

		try {
			if(this.mzFile.getPage(index) != null) {
				try {
					// Requests a bitmap at half of magWidth in a spread. The last argument is true
					// only when zoomed in with no animation running; a null result sends drawing
					// to the tile loop below.
					MozzoBitmap pageBmp = this.mzFile.getPage(index).getBitmapForSize(landscape && !MozzoConsts.POWERPOINT_MODE ? magWidth >> 1 : magWidth, magHeight, !zooming && !flipping && !fadeToPage && currentZoom > 1);
					if(pageBmp != null) {
						Rect srcRect = new Rect(0,0,pageBmp.width,pageBmp.height);
						RectF dstRect = new RectF(0, 0, landscape ? magWidth >> 1 : magWidth, magHeight);
						
						Paint paint = new Paint();
						
						if (!MozzoConsts.POWERPOINT_MODE && landscape && onRight) {
							dstRect.left = dstRect.left + (magWidth >> 1);
							dstRect.right = dstRect.right + (magWidth >> 1);
						}
						
						// zoom
						dstRect.left = dstRect.left + (getWidth() - magWidth >> 1) + shiftX;
						dstRect.right = dstRect.right + (getWidth() - magWidth >> 1) + shiftX;
						dstRect.top = dstRect.top + (getHeight() - magHeight >> 1) + shiftY;
						dstRect.bottom = dstRect.bottom + (getHeight() - magHeight >> 1) + shiftY;
						
						// flip
						if(flipping) {
							// Pages of the current spread move by translateXForFlip. Incoming
							// pages are one magWidth further away: to the left when flipping left
							// to right, and to the right otherwise. Example: magWidth 800,
							// translateXForFlip -200, forward flip: the current pages are at -200
							// and the next pages at +600.
							dstRect.left = dstRect.left + translateXForFlip + (current ? 0 : magWidth) * (flipLeftToRight ? -1 : 1);
							dstRect.right = dstRect.right + translateXForFlip + (current ? 0 : magWidth) * (flipLeftToRight ? -1 : 1);
							
							// fade
							paint.setAlpha(current ? 255-flipAlpha : flipAlpha);
						}
						else if(fadeToPage && current) { 
							// fade
							paint.setAlpha(255-flipAlpha);
						}
						
						paint.setFilterBitmap(filteringOn);
						
						canvas.drawBitmap(pageBmp.bmp, srcRect, dstRect, paint);
		
						pageBmp.lock = false;
					}
					else {
						
						
						
						// Tiles are stored column by column. t advances one tile height per tile
						// and, after hd_rows tiles, returns to the top while l moves one tile
						// width to the right. Example with hd_rows 3: tiles 0–2 form column 0 and
						// tile 3 starts column 1.
						MozzoPage page = this.mzFile.getPage(index);
						Iterator<MozzoTile> i = page.hd_tiles.iterator();
						int top = 0;
						float l = (getWidth() - magWidth >> 1) + shiftX;
						float t = (getHeight() - magHeight >> 1) + shiftY;
						
						if (!MozzoConsts.POWERPOINT_MODE && landscape && onRight)
							l += (magWidth >> 1);
						
						while(i.hasNext()) {
							MozzoTile currentTile = i.next();
							// Tiles lying wholly outside the view are neither loaded nor drawn,
							// but the loop still advances the position for them.
							if (!(l > this.getWidth() || t > this.getHeight() || l + m_wRatioForHD < 0 || t + m_hRatioForHD < 0)) {
								RectF dstRect = new RectF(l,t,l + m_wRatioForHD, t + m_hRatioForHD);
								try {
									// A missing tile bitmap is read synchronously from the mz file
									// at the page's hd_offset plus the tile's offset.
									if(currentTile.bmp == null) {
										MozzoBitmapManager.instance.getFromMz(page.hd_offset+currentTile.offset, currentTile.size, currentTile, null, false);
									}
									
									Paint paint = new Paint();
									paint.setFilterBitmap(filteringOn);
									
									Matrix m = new Matrix();
									
									// Stretches the 256x256 tile source over the on-screen tile
									// rect.
									m.setRectToRect(srcRectForHD, dstRect, Matrix.ScaleToFit.FILL);
									
									canvas.drawBitmap(currentTile.bmp.bmp, m, paint);
									currentTile.bmp.lock = false;
									
								} catch (IOException e) {
									System.out.println(e);
									e.printStackTrace();
								}
							}
							t += m_hRatioForHD;
							top++;
							if(top >= page.hd_rows) {
								t = (getHeight() - magHeight >> 1) + shiftY;
								top = 0;
								l += m_wRatioForHD;
							}
						}
					}
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while drawing HD tiles", e);
				}
					
			}
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while drawing HD tiles", e);
		}
	}

	/**
	 * Incoming pages are drawn first and the current spread last, so during a flip or fade the
	 * current pages are painted over them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// nRightPage stays -1 in single-page mode, where only nLeftPage is drawn.
		int nLeftPage = -1;
		int nRightPage = -1;
		
		try {
			
			if (MozzoConsts.POWERPOINT_MODE)
				nLeftPage = currentPage;
			else {
				
				if ((currentPage & 1) == 1)
					nLeftPage = currentPage;
				else
					nLeftPage = currentPage - 1;

				if ((currentPage & 1) == 1)
					nRightPage = currentPage + 1;
				else
					nRightPage = currentPage;
			}
			
			if (flipping) {

				int nNext;

				// In single-page or portrait mode, the incoming page is one step away in the flip
				// direction.
				if (MozzoConsts.POWERPOINT_MODE || !landscape) {
					if (!flipLeftToRight)
						nNext = currentPage + 1;
					else
						nNext = currentPage - 1;
				}
				else {
					// Left page of the incoming spread. Forward: from 5 it is 7 (+2) and from 6 it
					// is 7 (+1). Backward: from 5 it is 3 (-2) and from 6 it is 3 (-3).
					if (!flipLeftToRight) {
						if ((currentPage & 1) == 1)
							nNext = currentPage + 2;
						else
							nNext = currentPage + 1;
					}
					else {
						if ((currentPage & 1) == 1)
							nNext = currentPage - 2;
						else
							nNext = currentPage - 3;
					}
				}

				drawPage(nNext, false, false, canvas);

				// Right page of the incoming spread. Forward: from 5 it is 8 and from 6 it is 8.
				// Backward: from 5 it is 4 and from 6 it is 4.
				if (landscape && !MozzoConsts.POWERPOINT_MODE) {
					if (!flipLeftToRight) {
						if ((currentPage & 1) == 1)
							nNext = currentPage + 3;
						else
							nNext = currentPage + 2;
					}
					else {
						if ((currentPage & 1) == 1)
							nNext = currentPage - 1;
						else
							nNext = currentPage - 2;
					}

					drawPage(nNext, true, false, canvas);
				}
			}
			else if (fadeToPage) {
				// During a fade the destination spread is drawn underneath as the incoming pages.
				// Example: destinationPage 6 draws 5 on the left and 6 on the right.
				if (!MozzoConsts.POWERPOINT_MODE && landscape) {
					int nLeft;
					int nRight;
					
					if ((destinationPage & 1) == 1)
						nLeft = destinationPage;
					else
						nLeft = destinationPage - 1;
					
					nRight = nLeft + 1;
					
					drawPage(nLeft, false, false, canvas);
					if(landscape)
						drawPage(nRight, true, false, canvas);
				}
				else
					drawPage(destinationPage, false, false, canvas);
			}
			
			if (MozzoConsts.POWERPOINT_MODE) {
				if (mzFile.getPage(nLeftPage) != null)
					drawPage(nLeftPage, false, true, canvas);
			}
			else {
				// In portrait each half of the spread is drawn only when it equals currentPage, so
				// exactly one page shows.
				if(mzFile.getPage(nLeftPage) != null && (landscape || !landscape && currentPage == nLeftPage))
					drawPage(nLeftPage, false, true, canvas);
				
				if(mzFile.getPage(nRightPage) != null && (landscape || !landscape && currentPage == nRightPage))
					drawPage(nRightPage, true, true, canvas);
			}
			
			
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while drawing pages", e);
		}
		
	}
	
	/**
	 * Re-attaches masks that are not already children and starts their effect. Each mask is
	 * inserted just below the activated component view with the smallest layer greater than its
	 * own, or on top when there is none. pictoLayer is then brought back to the front.
	 */
	private void addMaskViews(ArrayList<MozzoMaskView> masks) {
		if(masks != null) {
			Iterator<MozzoMaskView> i = masks.iterator();
			while(i.hasNext()) {
				MozzoMaskView currentMask = i.next();
				
				if(this.indexOfChild(currentMask) == -1) {
					
	    			// on cherche ou mettre la vue par rapport au layer
	        		int count = this.getChildCount();
	        		int maskLayer = currentMask.getComponent().layer;
	        		// Tracks the smallest higher layer found so far. Example: a mask on layer 2
	        		// among views on layers 1, 5 and 3 is inserted at the index of the layer-3
	        		// view.
	        		int currentLayer = Integer.MAX_VALUE;
	        		int index = -1;
	        		for(int j = 0; j < count; j++)  {
	        			View child = this.getChildAt(j);
	        			if(MozzoIACView.class.isInstance(child)) {
	        				MozzoIACView current = (MozzoIACView)child;
	        				if(current.getComponent() != null) {
	        					if(current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
	        						currentLayer = current.getComponent().layer;
	        						index = this.indexOfChild(child);
	    						}
	            			}
	        			}
	        		}
	        		if(index != -1)
	        				this.addView(currentMask, index);
	        			else
	        				this.addView(currentMask);
	        		
					
					currentMask.startEffect();
				}
			}
		}
		this.pictoLayer.bringToFront();
	}
	
	/**
	 * Stores the parent size and handles orientation changes in spread mode. It then fits the page
	 * or spread into the view keeping its aspect ratio, applies currentZoom, and derives max_zoom
	 * and the HD and picto ratios that drawing and hit testing read.
	 */
	public void computeDimension(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		
		if (!MozzoConsts.POWERPOINT_MODE) {
			// Runs only when the orientation flips. Going to portrait detaches, without unloading,
			// the masks of the spread half that is now hidden: the right masks when currentPage is
			// odd. It also closes activated views that belong to another page. Going to landscape
			// re-attaches both mask lists.
			if (landscape != parentWidth > parentHeight) {

				if (parentWidth <= parentHeight) {

					if ((currentPage & 1) == 1)
						removeMaskViews(rightMaskViews, false);
					else
						removeMaskViews(leftMaskViews, false);

					// Iterates over a copy because closeActivated removes entries from
					// activatedComponent.
					Iterator<MozzoIACView> i = new ArrayList<MozzoIACView>(activatedComponent).iterator();

					while (i.hasNext()) {
						MozzoIACView current = i.next();
						if (this.mzFile.getPage(currentPage) != current.getPage() && current.getPage() != null)
							closeActivated(current);
					}
				}
				else {
					this.addMaskViews(this.leftMaskViews);
					this.addMaskViews(this.rightMaskViews);
				}
			}
			landscape = parentWidth > parentHeight;
		}
		
		float physicalWidth;
		
		// A landscape spread is two pages wide, so the physical width doubles.
		if (MozzoConsts.POWERPOINT_MODE || !landscape)
			physicalWidth = mzFile.width;
		else
			physicalWidth = (mzFile.width << 1);
		
		float physicalHeight = mzFile.height;
		float physicalRatio = physicalWidth / physicalHeight;
		
		// Fits to the width first and falls back to the height if the content would be too tall.
		// Example: a 1280x800 view with a 1536x1024 spread (ratio 1.5) gives height 853, which is
		// over 800, so the result is 1200x800.
		float adaptedWidth = RATIO_TO_SCREEN * parentWidth;
		float adaptedHeight = adaptedWidth / physicalRatio;
		
		if (adaptedHeight > RATIO_TO_SCREEN * parentHeight) {
			adaptedHeight = RATIO_TO_SCREEN * parentHeight;
			adaptedWidth = adaptedHeight * physicalRatio;
		}
		
		
		magWidth = (int) (currentZoom * adaptedWidth);
		magHeight = (int) (currentZoom * adaptedHeight);
		
		// When the fitted height fills the measured height, padding is removed from it and the
		// width is recomputed from the ratio.
		if (magHeight == getMeasuredHeight()) {
			magHeight -= padding;
			magWidth = (int) (magHeight * physicalRatio);
		}

		max_zoom = (mzFile.height * RATIO_TO_SCREEN) / adaptedHeight;

		// Shifting left by 8 multiplies by 256, the tile size. Example: magWidth 1200 in landscape
		// gives 600 per page, and 600*256/768 = 200 pixels per tile.
		m_wRatioForHD = (float) ((MozzoConsts.POWERPOINT_MODE || !landscape ? magWidth << 8 : (magWidth >> 1) << 8)) / mzFile.width;
		m_hRatioForHD = (float) (magHeight << 8) / mzFile.height;
		
		// Continuing the example, 600/768 gives 0.78125 screen pixels per file pixel.
		m_wRatioForPicto = (float) ((MozzoConsts.POWERPOINT_MODE || !landscape ? magWidth : magWidth >> 1)) / mzFile.width;
		m_hRatioForPicto = (float) ((magHeight)) / mzFile.height;
	}

	/**
	 * Listener for the zoom, scroll, flip and fade animations. A finished zoom only clears its
	 * flag. A finished flip or fade moves currentPage, loads HD data for the new spread, rebuilds
	 * components and autostarts one of them. Every case ends with a layout request.
	 */
	public void onAnimationEnd(Animation animation) {
		this.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
		if(zooming) {
			zooming = false;
		}
		else if(flipping) {
			flipping = false;
			
			// prevPage and nextPage choose a step of one or two pages using the same checks as
			// flipPage.
			if (flipLeftToRight)
				prevPage();
			else
				nextPage();
			
			// HD data is loaded for currentPage and its spread partner: the next page when
			// currentPage is odd, the previous one when it is even.
			mzFile.loadHD(currentPage, this);
			
			if (!MozzoConsts.POWERPOINT_MODE) {
				if ((currentPage & 1) == 1)
					mzFile.loadHD(currentPage + 1, this);
				else
					mzFile.loadHD(currentPage - 1, this);
			}
			
			
			// The masks were detached in beforeFlip; the lists are cleared so that loadComponents
			// can fill them again for the new pages.
			leftMaskViews = null;
			rightMaskViews = null;
			leftComponents = null;
			rightComponents = null;
			loadComponents();
			
			autostartComponent();
		}
		else if(fadeToPage) {
			this.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
			// The old spread is unloaded before currentPage is overwritten below, because the
			// indices are computed from the old value.
			mzFile.getPage(currentPage).unload();
			if (!MozzoConsts.POWERPOINT_MODE) {
				if ((currentPage & 1) == 1) {
					if (mzFile.getPage(currentPage + 1) != null)
						mzFile.getPage(currentPage + 1).unload();
				}
				else {
					if (mzFile.getPage(currentPage - 1) != null)
						mzFile.getPage(currentPage - 1).unload();
				}
			}
			
			currentPage = destinationPage;
			fadeToPage =false;
			
			mzFile.loadHD(currentPage, this);
			
			if (!MozzoConsts.POWERPOINT_MODE) {
				if ((currentPage & 1) == 1)
					mzFile.loadHD(currentPage + 1, this);
				else
					mzFile.loadHD(currentPage - 1, this);
			}
			
			
			leftMaskViews = null;
			rightMaskViews = null;
			leftComponents = null;
			rightComponents = null;
			loadComponents();
			
			autostartComponent();
		}
		
		
		this.requestLayout();
	}
	
	/**
	 * Activates at most one component flagged autostart, and only the first flagged one in list
	 * order. In a landscape spread the right page is searched only when nothing starts on the left
	 * page. Otherwise only the list of the single visible page is searched.
	 */
	private void autostartComponent() {
		ArrayList<MozzoIAComponent> components;
		
		if (landscape && !MozzoConsts.POWERPOINT_MODE) {
			int nLeft;

			if ((currentPage & 1) == 1)
				nLeft = currentPage;
			else
				nLeft = currentPage - 1;
			
			// only one component is started: the right page is checked only if the left one has none
			if(this.leftComponents != null) {
				Iterator<MozzoIAComponent> i = this.leftComponents.iterator();
				while(i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if(currentComponent.autostart) {
						currentComponent.activate(this, this.mzFile.getPage(nLeft));
						return;
					}
				}
			}
			if(this.rightComponents != null) {
				Iterator<MozzoIAComponent> i = this.rightComponents.iterator();
				while(i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if(currentComponent.autostart) {
						currentComponent.activate(this, this.mzFile.getPage(nLeft +1));
						break;
					}
				}
			}
		}
		else {
			
			
			if (MozzoConsts.POWERPOINT_MODE)
				components = leftComponents;
			else {
				// An even currentPage is the right page of its spread, so its components are in
				// rightComponents.
				if ((currentPage & 1) == 0)
					components = this.rightComponents;
				else
					components = this.leftComponents;
				
			}
			
			if(components != null) {
				Iterator<MozzoIAComponent> i = components.iterator();
				while(i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if(currentComponent.autostart) {
						currentComponent.activate(this, this.mzFile.getPage(currentPage));
						break;
					}
				}
			}
		}
	}


	/**
	 * Required by Animation.AnimationListener; a repeat needs no handling.
	 */
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	/**
	 * Detaches the masks that are currently children. With unload true each mask is unloaded;
	 * otherwise only its animation is unset, so addMaskViews can attach it again later.
	 */
	private void removeMaskViews(ArrayList<MozzoMaskView> masks, boolean unload) {
		if(masks != null) {
			Iterator<MozzoMaskView> i = masks.iterator();
			while(i.hasNext()) {
				MozzoMaskView currentMask = i.next();
				if(this.indexOfChild(currentMask) == -1)
					continue;
				
				if(unload)
					currentMask.unload();
				else
					currentMask.unsetAnimation();
				this.removeView(currentMask);
			}
		}
	}

	/**
	 * Filtering is turned off while pages move and turned back on in onAnimationEnd.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		if(flipping || fadeToPage)
			this.filteringOn = false;
	}
	

	/**
	 * Must be called after flipping or fadeToPage is set and before the animation starts, since
	 * both flags decide what it does. It closes every activated view, including permanent ones,
	 * and drops components and masks. It then releases data that will leave the window and
	 * preloads the incoming pages.
	 */
	public void beforeFlip() {
		
		if(flipping || fadeToPage) {
			closeAllActivated(true); 
			leftComponents = null;
			rightComponents = null;
			
			removeMaskViews(leftMaskViews, true);
			if (!MozzoConsts.POWERPOINT_MODE)
				removeMaskViews(rightMaskViews, true);
			
			leftMaskViews = null;
			rightMaskViews = null;
		}
		
		if(fadeToPage) {
			
			if (MozzoConsts.POWERPOINT_MODE) {
				// Single-page mode: when moving forward by one page, the page behind is unloaded;
				// for any other destination, the next page is unloaded.
				if (destinationPage == currentPage + 1)
					mzFile.unload(currentPage - 1);
				else
					mzFile.unload(currentPage + 1);
			}
			else {
				if ((currentPage & 1) == 1) {

					// Keeps the neighbouring spreads only when the destination lies in them.
					// Example: from 5 (spread 5–6) to 3, pages 3 and 4 stay loaded while 7 and 8
					// are unloaded.
					if (destinationPage != currentPage - 2 && destinationPage != currentPage - 1) {
						mzFile.unload(currentPage - 2);
						mzFile.unload(currentPage - 1);
					}


					if (destinationPage != currentPage + 2 && destinationPage != currentPage + 3) {
						mzFile.unload(currentPage + 2);
						mzFile.unload(currentPage + 3);
					}
				}
				else {

					// Same rule for an even currentPage. From 6 the spreads before and after are
					// 3–4 and 7–8.
					if (destinationPage != currentPage - 2 && destinationPage != currentPage - 3) {
						mzFile.unload(currentPage - 2);
						mzFile.unload(currentPage - 3);
					}

					if (destinationPage != currentPage + 1 && destinationPage != currentPage + 2) {
						mzFile.unload(currentPage + 1);
						mzFile.unload(currentPage + 2);
					}
				}
			}
			
		}
		else if(flipping) {
			// A flip releases only the HD data of the current spread; its bitmaps stay loaded
			// because they are drawn while sliding out.
			mzFile.unloadHD(currentPage);
			
			if (!MozzoConsts.POWERPOINT_MODE) {
				if ((currentPage & 1) == 1)
					mzFile.unloadHD(currentPage + 1);
				else
					mzFile.unloadHD(currentPage - 1);
			}
			
		}
		
		
		// Loads the destination page and its spread partner.
		if(fadeToPage) {
			try {
				mzFile.load(destinationPage);
				if (!MozzoConsts.POWERPOINT_MODE) {
					if ((destinationPage & 1) == 1)
						mzFile.load(destinationPage + 1);
					else
						mzFile.load(destinationPage - 1);
				}
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while preparing page flipping", e);
			}
		}
		else if(flipping) {
			try {
				if (MozzoConsts.POWERPOINT_MODE) {
					if (flipLeftToRight)
						mzFile.load(currentPage - 1);
					else
						mzFile.load(currentPage + 1);
					
				}
				else {
					// Preloads the spread that comes into view. Backward from 5 it loads 3 and 4,
					// backward from 6 it loads 4 and 3. Forward from 5 it loads 7 and 8, forward
					// from 6 it loads 8 and 7.
					if (flipLeftToRight) {
						mzFile.load(currentPage - 2);
						if ((currentPage & 1) == 1)
							mzFile.load(currentPage - 1);
						else
							mzFile.load(currentPage - 3);
					}
					else {
						mzFile.load(currentPage + 2);
						if ((currentPage & 1) == 1)
							mzFile.load(currentPage + 3);
						else
							mzFile.load(currentPage + 1);
					}
				}
				
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while preparing page flipping", e);
			}
		}
	}
	
	/**
	 * Converts a screen point into coordinates relative to the top-left corner of the displayed
	 * content, at the current zoom. Example: the view at screen x 0, width 1280, magWidth 1200 and
	 * shiftX 0 put the content at x 40, so a touch at 640 becomes 600.
	 */
	public void getInMagCoord(float x, float y, int[] coordOutput) {
		
		int [] coord = new int[2];
		this.getLocationOnScreen(coord);
		coordOutput[0] = (int) (x - coord[0] - (getWidth() - magWidth >> 1) - shiftX);
		coordOutput[1] = (int) (y - coord[1]- (getHeight() - magHeight >> 1) - shiftY);
	}
	
	/**
	 * Handles a double tap in this order: the controller, a busy check, activated views when
	 * routing is on, and activated views under the tap. If none of these consumes it, the zoom
	 * toggles around the tap point. Playing video views are closed before the zoom animation
	 * starts.
	 */
	public void onDoubleTap(float x, float y) {
		
		if(controller.onDoubleTap(x, y))
			return;
		
		if(flipping || zooming || fadeToPage)
			return;
		
		Iterator<MozzoIACView> i;
		
		// when no activated view handles the event, it goes on with the normal handling
		if(this.routeEventsToActivated) {
			i = activatedComponent.iterator();
			while(i.hasNext()) {
				MozzoIACView current = i.next();
				if(current.acceptDoubleTap()) {
					if(current.onDoubleTap(x, y))
						return;
				}
			}
		}
		
		int [] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		
		i = activatedComponent.iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			
			if(current.acceptDoubleTap()) {
				if(this.checkActivatedComponentForCoord(current, coord)) {
					if (current.onDoubleTap(x, y))
						return;
				}
			}
		}
		
		// Taps outside the displayed content do not zoom.
		if(coord[0] < 0 || coord[1] < 0 || coord[0] > magWidth || coord[1] > magHeight) return;
		
		MozzoZoomAnimation zoomAnimation;
		
		// Toggles zoom: from 1 it goes to max_zoom, from any other value back to 1. The boolean
		// argument is true when zooming out.
		if(this.currentZoom == 1)  {
			zoomAnimation = new MozzoZoomAnimation(1f, max_zoom, coord[0], coord[1], false, this);
		}
		else {
			zoomAnimation = new MozzoZoomAnimation(currentZoom, 1f, coord[0], coord[1], true, this);
		}
		zoomAnimation.setDuration(250);
	    zoomAnimation.setAnimationListener(this);
	    zooming = true;
	    this.filteringOn = false;
	    
	    // Iterates over a copy, since closeActivated removes entries from activatedComponent.
	    i = new ArrayList<MozzoIACView>(activatedComponent).iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			if(current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
				closeActivated(current);
			}
		}
		
	    startAnimation(zoomAnimation);
	}
	
	/**
	 * When zoom is 1, swipe direction 3 flips forward and direction 4 flips backward. When zoomed
	 * in, the swipe instead pans with a 500 ms scroll animation at 2% of the velocity; a velocity
	 * of 1500 gives 30.
	 */
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		
		if(controller.onSwipe(direction, startX, startY, velocityX, velocityY))
			return;
		
		if(flipping || zooming || fadeToPage)
			return;

		Iterator<MozzoIACView> i;
		
		if(this.routeEventsToActivated) {
			i = activatedComponent.iterator();
			while(i.hasNext()) {
				MozzoIACView current = i.next();
				if(current.acceptSwipe()) {
					if(current.onSwipe(direction, startX, startY, velocityX, velocityY))
						return;
				}
			}
		}
		
		int [] coord = new int[2];
		this.getInMagCoord(startX, startY, coord);
		
		i = activatedComponent.iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			if(this.checkActivatedComponentForCoord(current, coord)) {
				if(current.acceptSwipe()) {
					if (current.onSwipe(direction, startX, startY, velocityX, velocityY))
						return;
				}
			}
		}
		
		if(this.currentZoom == 1)  {
			if(direction == 3) {
				flipPage(false);
			} 
			else if(direction == 4) {
				flipPage(true);
			}
		}
		else {
			MozzoScrollAnimation animation = new MozzoScrollAnimation(velocityX * 0.02f, velocityY * 0.02f, this);
			animation.setAnimationListener(this);
			animation.setDuration(500);
			startAnimation(animation);
		}
	}

	/**
	 * Starts a 350 ms slide only if the target page exists. flipping is set before beforeFlip is
	 * called because beforeFlip reads it. MozzoTranslatePageAnimation gets 1 for a left-to-right
	 * flip and -1 otherwise.
	 */
	private void flipPage(boolean leftToRight) {
		
		flipLeftToRight = leftToRight;
		
		if (MozzoConsts.POWERPOINT_MODE) {
			if(flipLeftToRight ? mzFile.getPage(currentPage - 1) != null
							   : mzFile.getPage(currentPage + 1) != null) {
				flipping = true;
				beforeFlip();
				
				MozzoTranslatePageAnimation animation = new MozzoTranslatePageAnimation(this, leftToRight ? 1 : -1);
				animation.setDuration(350);
				animation.setAnimationListener(this);
				startAnimation(animation);
			}
		}
		else {
			// In landscape a flip is allowed if either a full spread step (±2) or a single step
			// (±1) exists. nextPage and prevPage use the same order. From the left page (odd) of a
			// spread, the next page is its right page, on the same spread.
			if(flipLeftToRight ? (landscape && mzFile.getPage(currentPage - 2) != null) || mzFile.getPage(currentPage - 1) != null 
							   : (landscape && mzFile.getPage(currentPage + 2) != null) || (mzFile.getPage(currentPage + 1) != null && !(landscape && (currentPage & 1) == 1))) {
				flipping = true;
				beforeFlip();
				
				MozzoTranslatePageAnimation animation = new MozzoTranslatePageAnimation(this, leftToRight ? 1 : -1);
				animation.setDuration(350);
				animation.setAnimationListener(this);
				startAnimation(animation);
			}
		}
	}

	/**
	 * Called when a backward flip ends. In a landscape spread it steps back two pages when that
	 * page exists, otherwise one. In single-page mode it always steps back one, since flipPage
	 * already checked that the page exists. When ENABLE_FLURRY is set, each step logs a readPages
	 * event with the new page.
	 */
	private void prevPage() {
		
		if (MozzoConsts.POWERPOINT_MODE) {
			currentPage--;
			if(MozzoConsts.ENABLE_FLURRY) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("contentName", mzFile.name);
				params.put("contentDate", mzFile.date);
				params.put("currentPage", currentPage+"");
				FlurryAgent.onEvent("readPages", params);
			}
		}
		else {
			if (landscape && mzFile.getPage(currentPage - 2) != null) {
				currentPage -= 2;
				if(MozzoConsts.ENABLE_FLURRY) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("contentName", mzFile.name);
					params.put("contentDate", mzFile.date);
					params.put("currentPage", currentPage+"");
					FlurryAgent.onEvent("readPages", params);
				}
			}
			else if (mzFile.getPage(currentPage - 1) != null) {
				currentPage --;
				if(MozzoConsts.ENABLE_FLURRY) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("contentName", mzFile.name);
					params.put("contentDate", mzFile.date);
					params.put("currentPage", currentPage+"");
					FlurryAgent.onEvent("readPages", params);
				}
			}
		}
	}

	/**
	 * Forward counterpart of prevPage, using the same step rules and the same event logging.
	 * Example: from 5 in landscape with page 7 present, currentPage becomes 7.
	 */
	private void nextPage() {
		if (MozzoConsts.POWERPOINT_MODE) {
			currentPage++;
			if(MozzoConsts.ENABLE_FLURRY) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("contentName", mzFile.name);
				params.put("contentDate", mzFile.date);
				params.put("currentPage", currentPage+"");
				FlurryAgent.onEvent("readPages", params);
			}
		}
		else {
			if (landscape && mzFile.getPage(currentPage + 2) != null) {
				currentPage += 2;
				if(MozzoConsts.ENABLE_FLURRY) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("contentName", mzFile.name);
					params.put("contentDate", mzFile.date);
					params.put("currentPage", currentPage+"");
					FlurryAgent.onEvent("readPages", params);
				}
			}
			else if (mzFile.getPage(currentPage + 1) != null) {
				currentPage ++;
				if(MozzoConsts.ENABLE_FLURRY) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("contentName", mzFile.name);
					params.put("contentDate", mzFile.date);
					params.put("currentPage", currentPage+"");
					FlurryAgent.onEvent("readPages", params);
				}
			}
		}
	}

	/**
	 * Pans only when zoomed in: the scroll delta is subtracted from the shift, and the result is
	 * clipped so that content edges never move inside the view. No page flip comes from scrolling.
	 */
	public void onScroll(float x, float y, float startX, float startY) {
		if(controller.onScroll(x, y, startX, startY))
			return;
		
		if(fadeToPage || flipping || zooming)
			return;
		
		Iterator<MozzoIACView> i;
		
		if(this.routeEventsToActivated) {
			i = activatedComponent.iterator();
			while(i.hasNext()) {
				MozzoIACView current = i.next();
				if(current.acceptScroll()) {
					if(current.onScroll(x, y, startX, startY))
						return;
				}
			}
		}
		
		int [] coord = new int[2];
		this.getInMagCoord(startX, startY, coord);
		
		i = activatedComponent.iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			if(current.acceptScroll()) {
				if(this.checkActivatedComponentForCoord(current, coord)) {
					if (current.onScroll(x, y, startX, startY))
						return;
				}
			}
		}
		
		if(this.currentZoom > 1) {
			
			shiftX = shiftX - x;
			shiftY = shiftY - y;
			this.clipShifts();
			this.requestLayout();
			
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		
    	// doLayout is limited to once per 35 ms while redraws are always posted. Example: two
    	// layout passes 20 ms apart run doLayout once and invalidate twice.
    	if(System.currentTimeMillis() - lastTimeLayout > 35) {
    		doLayout();
    		lastTimeLayout = System.currentTimeMillis();
    	}
    	this.postInvalidate();
	}
	
	/**
	 * Lays out every activated view and every mask, and stretches pictoLayer over the whole view.
	 * It iterates a copy of activatedComponent, so a view's layout may change the list.
	 */
	public void doLayout() {
		
		for (MozzoIACView current : new ArrayList<MozzoIACView>(activatedComponent))
			current.layout();
		if(this.leftMaskViews != null) {
			for (MozzoMaskView current : leftMaskViews)
				current.layout();
		}
		if (!MozzoConsts.POWERPOINT_MODE) {
			if(this.rightMaskViews != null) {
				for (MozzoMaskView current : rightMaskViews)
					current.layout();
			}
		}
		this.pictoLayer.layout(0, 0, getWidth(), getHeight());
		pictoLayer.postInvalidate();
	}

	/**
	 * Callback for finished HD loads; requesting layout also redraws through onLayout.
	 */
	public void hdLoaded() {
		this.requestLayout();
	}

	/**
	 * Handles a single tap in this order: the controller, a busy check, and routed activated
	 * views. Next come close-button hits and activated views under the tap. Last, the tap is
	 * hit-tested against the page's components to activate or toggle one.
	 */
	public void onSingleTap(float x, float y) {
		if(controller.onSingleTap(x, y))
			return;
		
		if(zooming || fadeToPage || flipping)
			return;
		
		Iterator<MozzoIACView> i;
		
		if(this.routeEventsToActivated) {
			i = activatedComponent.iterator();
			while(i.hasNext()) {
				MozzoIACView current = i.next();
				if(current.onSingleTap(x, y)) return;
			}
		}
		
		int [] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		
		i = activatedComponent.iterator();
		MozzoPage right = null;
		if (!MozzoConsts.POWERPOINT_MODE) {
			int nRightPage;
			if ((currentPage & 1) == 1)
				nRightPage = currentPage + 1;
			else
				nRightPage = currentPage;

			right = mzFile.getPage(nRightPage);
		}

		while(i.hasNext()) {
			MozzoIACView current = i.next();
			
			if(current.getComponent() != null && current.getComponent().zone != null && current.getComponent().zone.maskType.equals("rectangle")) {
				if(current.getComponent().getClass() != MozzoIAC_Text.class) {
					
					// Converts the tap from content coordinates into file coordinates of the page
					// that holds the activated view.
					int coordY = (int) (coord[1] / m_hRatioForPicto);
					int coordX;
					
					if (MozzoConsts.POWERPOINT_MODE) {
						coordX = (int) (coord[0] / m_wRatioForPicto);
					}
					else {
						// In a landscape spread, right-page views measure x from the middle of the
						// spread.
						if (landscape && current.getPage() == right)
							coordX = (int) ((coord[0] - (magWidth >> 1)) / m_wRatioForPicto);
						else
							coordX = (int) (coord[0] / m_wRatioForPicto);
					}
					
					// touch on the close button at the top right corner of the zone
					MozzoZone zone = current.getComponent().zone;
					// The close target reaches 48 file pixels around the zone's top-right corner.
					// Example: a zone at x 100 with width 400 and y 50 accepts x in 452..548 and y
					// in 2..98. Only Text components are excluded here.
					if(coordX >= zone.xInPage + zone.maskWidth - 48 && coordX <= zone.xInPage + zone.maskWidth + 48
							&& coordY >= zone.yInPage - 48 && coordY <= zone.yInPage + 48) {
						this.closeActivated(current);
						return;	
					}
					else {
						if(this.checkActivatedComponentForCoord(current, coord)) {
							if (current.onSingleTap(x, y)) return;
						}
					}
				}
			}
			else if(this.checkActivatedComponentForCoord(current, coord)) {
				if (current.onSingleTap(x, y)) return;
			}
		}
		
		// In a landscape spread, an x beyond one page width falls on the right page and is made
		// relative to it. Example: with width 768, x 900 becomes 132 on the right page.
		coord[0] = (int) (coord[0] / m_wRatioForPicto);
		coord[1] = (int) (coord[1] / m_hRatioForPicto);
		
		if (landscape && !MozzoConsts.POWERPOINT_MODE) {
			if(coord[0] > this.mzFile.width) {
				if(this.rightComponents != null) {
					checkTouchOnComponents(this.rightComponents, coord[0] - this.mzFile.width, coord[1], true);
				}
			}
			else {
				if(this.leftComponents != null) {
					checkTouchOnComponents(this.leftComponents, coord[0], coord[1], false);
				}
			}
		}
		else if (MozzoConsts.POWERPOINT_MODE) {
			checkTouchOnComponents(this.leftComponents, coord[0], coord[1], false);
		}
		else {
			// In portrait, an odd currentPage is a left page and an even one is a right page,
			// which decides the component list to test.
			if((currentPage & 1) == 1) {
				if(this.leftComponents != null) {
					checkTouchOnComponents(this.leftComponents, coord[0], coord[1], false);
				}
			}
			else {
				if(this.rightComponents != null) {
					checkTouchOnComponents(this.rightComponents, coord[0], coord[1], true);
				}
			}
		}
	}
	
	/**
	 * Handles only the first component that contains the point and that either ignores picto
	 * activation or had its picto touched. If an activated view for that component exists, is
	 * outside a rectangle zone and is not a Text component, it is closed instead, which makes the
	 * tap a toggle. Otherwise the component is activated on its page.
	 */
	private void checkTouchOnComponents(ArrayList<MozzoIAComponent> components, int x, int y, boolean rightPage) {
		Iterator<MozzoIAComponent> i = components.iterator();
		while(i.hasNext()) {
			MozzoIAComponent component = i.next();
			if(component.onTouch(x, y, false) && (!component.activateWithPicto || component.touchPicto)) {
				// activate
				int nPage;

				if(MozzoConsts.POWERPOINT_MODE)
					nPage = currentPage;
				else if (landscape) {

					// Right page index: currentPage itself when even, currentPage + 1 when odd.
					// For the left page the rule is reversed.
					if (rightPage) {
						if ((currentPage & 1) == 0)
							nPage = currentPage;
						else
							nPage = currentPage + 1;
					}
					else {
						if ((currentPage & 1) == 0)
							nPage = currentPage - 1;
						else
							nPage = currentPage;
					}
				}
				else
					nPage = currentPage;

				boolean closed = false;
				
				Iterator<MozzoIACView> j = activatedComponent.iterator();
				while(j.hasNext()) {
					MozzoIACView current = j.next();
					// Views in rectangle zones are skipped here; they are closed through the
					// corner button in onSingleTap.
					if(current.getComponent() != null && current.getComponent().zone != null && current.getComponent().zone.maskType.equals("rectangle"))
						continue;
					if(current.getComponent() != null && current.getComponent() == component) {
						if(current.getComponent() == null || current.getComponent().getClass() != MozzoIAC_Text.class) {
							closeActivated(current);
							closed = true;
							break;
						}
					}
				}
				if(!closed)
					component.activate(this, this.mzFile.getPage(nPage));
				break;
			}
		}
	}
	
	/**
	 * Jumps to any page with a 750 ms fade. fadeToPage and destinationPage are set first because
	 * beforeFlip reads them. The destination spread is loaded before the animation starts, and
	 * onAnimationEnd makes it current. Example: page 6 loads 5 and 6, and page 0 loads -1 and 0.
	 */
	public void goToPage(int page) {
		fadeToPage = true;
		destinationPage = page;
		
		beforeFlip();
		
		int nLeft;
		int nRight = -1;
		
		if (MozzoConsts.POWERPOINT_MODE)
			nLeft = destinationPage;
		else  {
			
			if ((destinationPage & 1) == 1)
				nLeft = destinationPage;
			else
				nLeft = destinationPage - 1;
			
			nRight = nLeft + 1;
		}
		
		try {
			this.mzFile.load(nLeft);
			
			if (!MozzoConsts.POWERPOINT_MODE)
				this.mzFile.load(nRight);
			
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while going to another page", e);
		}
		
		if(MozzoConsts.ENABLE_FLURRY) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("contentName", mzFile.name);
			params.put("contentDate", mzFile.date);
			params.put("currentPage", destinationPage+"");
			FlurryAgent.onEvent("readPages", params);
		}
		
		
		MozzoAlphaAnimation animation = new MozzoAlphaAnimation(this, currentZoom, 1f);
		animation.setDuration(750);
		animation.setAnimationListener(this);
		startAnimation(animation);
	}
	
	/**
	 * Closes all non-permanent activated views, then registers the view and places it by layer.
	 * The view is inserted below the lowest higher layer, or moved to the top when there is none.
	 * pictoLayer is then raised, and Popup views are raised above it.
	 */
	public void addComponentView(MozzoIACView view) {
		closeAllActivated(false);
		activatedComponent.add(view);
		int count = this.getChildCount();
		int maskLayer = view.getComponent().layer;
		// Only views with a layer below 9999 can become the insertion point.
		int currentLayer = 9999;
		int index = -1;
		for(int i = 0; i < count; i++)  {
			View child = this.getChildAt(i);
			if(MozzoIACView.class.isInstance(child)) {
				MozzoIACView current = (MozzoIACView)child;
				if(current.getComponent() != null) {
					if(current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
						currentLayer = current.getComponent().layer;
						index = this.indexOfChild(child);
					}
				}
			}
		}
		// A view that is already a child is made visible and moved, so it is never added twice.
		if(((View)view).getParent() != this) {
			if(index != -1)
				this.addView((View)view, index);
			else
				this.addView((View)view);
		}
		else {
			((View)view).setVisibility(View.VISIBLE);
			if(index != -1) {
				this.removeView((View)view);
				this.addView((View)view, index);
			}
			else
				((View)view).bringToFront();
		}
		
		pictoLayer.bringToFront();
		if(view.getComponent() != null && view.getComponent().getClass() == MozzoIAC_Popup.class)
			((View)view).bringToFront();
		this.requestLayout();
	}

	/**
	 * Ignores factor 1 and busy states. Otherwise the pinch goes to the controller and then to the
	 * activated views; if none consumes it and it falls on the content, the view zooms. The target
	 * zoom is clamped to [1, max_zoom]: 1.2 × 1.5 = 1.8 becomes 1.28 when max_zoom is 1.28. The
	 * new zoom is applied in a posted Runnable, and video views are closed first.
	 */
	public void onScale(float x, float y, float factor) {
		if(factor == 1 || zooming || flipping || fadeToPage)
			return;
		if(controller.onScale(x, y, factor))
			return;
		
		if(flipping || zooming || fadeToPage)
			return;
		
		Iterator<MozzoIACView> i;
		
		if(this.routeEventsToActivated) {
			i = activatedComponent.iterator();
			while(i.hasNext()) {
				MozzoIACView current = i.next();
				if(current.acceptScale()) {
					if(current.onScale(x, y, factor))
						return;
				}
			}
		}
		
		int [] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		
		this.scaleCoord = new int[2];
		// Divides by currentZoom to get unzoomed content coordinates, then subtracts half the
		// unzoomed content size to get the pinch offset from the content centre.
		this.scaleCoord[0] = (int) (coord[0]/this.currentZoom);
		this.scaleCoord[1] = (int) (coord[1]/this.currentZoom);
		this.scale_org_width = (int)(this.scaleCoord[0] - magWidth/this.currentZoom*0.5f);
		this.scale_org_height = (int)(this.scaleCoord[1] - magHeight/this.currentZoom*0.5f);
		
		i = activatedComponent.iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			if(current.acceptScale()) {
				if(this.checkActivatedComponentForCoord(current, coord)) {
					if (current.onScale(x, y, factor))
						return;
				}
			}
		}
		
		if(coord[0] < 0 || coord[1] < 0 || coord[0] > magWidth || coord[1] > magHeight) return;
		
		float destZoom = this.currentZoom * factor;
		
		if(destZoom < 1) {
			destZoom = 1;
		}
		else if(destZoom > max_zoom) {
			destZoom = max_zoom;
		}
		
		i = new ArrayList<MozzoIACView>(activatedComponent).iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			if(current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
				closeActivated(current);
			}
		}

		final float dZoom = destZoom;
		
		this.post(new Runnable() {
			
			public void run() {
				currentZoom = dZoom;
				// With offset o, the shift o*(1 - dZoom) puts the pinched point at shiftX +
				// o*dZoom = o from the view centre. Example: o = 100 and dZoom 1.5 give shiftX
				// -50.
				shiftX = MozzoMagView.this.scale_org_width - MozzoMagView.this.scale_org_width*dZoom;
				shiftY = MozzoMagView.this.scale_org_height - MozzoMagView.this.scale_org_height*dZoom;
				// Dimensions are recomputed after currentZoom changes, because clipShifts and the
				// layout read the new magWidth and magHeight.
				MozzoMagView.this.computeDimension(MozzoMagView.this.parentWidth, MozzoMagView.this.parentHeight);
				MozzoMagView.this.clipShifts();
				MozzoMagView.this.doLayout();
				
				MozzoMagView.this.invalidate();
			}
		});
	}
	
	/**
	 * Tests whether a content-space point falls inside an activated view's component. The point is
	 * converted to file coordinates, and in a landscape spread one page width is subtracted for
	 * views not on the left page. The test uses onTouch with true. Returns false for a null view
	 * or component.
	 */
	public boolean checkActivatedComponentForCoord(MozzoIACView component, int[] coord) {
		if (component != null && component.getComponent() != null) {
			
			int coordX = (int) (coord[0] / m_wRatioForPicto);
			int coordY = (int) (coord[1] / m_hRatioForPicto);
			
			
			if (landscape && !MozzoConsts.POWERPOINT_MODE) {
				int nLeft;

				if ((currentPage & 1) == 1)
					nLeft = currentPage;
				else
					nLeft = currentPage - 1;
				
				// Pages are compared by reference to the MozzoPage objects that mzFile returns.
				if (component.getPage() == mzFile.getPage(nLeft)) {
					if (component.getComponent().onTouch(coordX, coordY, true))
						return true;
				}
				else {
					if (component.getComponent() != null) {
						if (component.getComponent().onTouch(coordX - mzFile.width, coordY, true))
							return true;
					}
				}
			}
			else {
				if (component.getComponent().onTouch(coordX, coordY, true))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Limits the pan to ±(magWidth - width)/2 on each axis, and centres the content on an axis
	 * where it fits. Example: magWidth 1600 in a 1280 view allows shiftX in [-160, 160].
	 */
	public void clipShifts() {
		
		if (this.magWidth > this.getWidth()) {
			if (shiftX > (magWidth - this.getWidth()) >> 1) 
				shiftX = (magWidth - this.getWidth()) >> 1;
			if (shiftX < (this.getWidth() - magWidth) >> 1)
				shiftX = (this.getWidth() - magWidth) >> 1;
		}
		else 
			shiftX = 0;
		
		
		if (this.magHeight > this.getHeight()) {
			if (shiftY > (magHeight - this.getHeight()) >> 1) 
				shiftY = (magHeight - this.getHeight()) >> 1;
			if (shiftY < (this.getHeight() - magHeight) >> 1)
				shiftY = (this.getHeight() - magHeight) >> 1;
		}
		else 
			shiftY = 0;
		
	}
	
	/**
	 * Records the mask in the list of its page and inserts it as a child below the next higher
	 * component layer. In portrait, a mask for the hidden half of the spread is only recorded, and
	 * addMaskViews attaches it after a switch to landscape. pictoLayer is then raised.
	 */
	public synchronized void addMaskView(MozzoMaskView maskView, MozzoPage page) {
		
		int nRight = -1;
		MozzoPage rightPage = null;
		
		if (MozzoConsts.POWERPOINT_MODE) {
			
			if(this.leftMaskViews == null) 
				this.leftMaskViews = new ArrayList<MozzoMaskView>();
			this.leftMaskViews.add(maskView);
		}
		else {
			
			if ((currentPage & 1) == 1)
				nRight = currentPage + 1;
			else
				nRight = currentPage;

			rightPage = mzFile.getPage(nRight);
			if(page == rightPage) {
				if(this.rightMaskViews == null)
					this.rightMaskViews = new ArrayList<MozzoMaskView>();
				this.rightMaskViews.add(maskView);
			}
			else {
				if(this.leftMaskViews == null)
					this.leftMaskViews = new ArrayList<MozzoMaskView>();
				this.leftMaskViews.add(maskView);
			}
			
		}
		
		int count = this.getChildCount();
		int maskLayer = maskView.getComponent().layer;
		int currentLayer = Integer.MAX_VALUE;
		int index = -1;
		for(int i = 0; i < count; i++)  {
			View child = this.getChildAt(i);
			if(MozzoIACView.class.isInstance(child)) {
				MozzoIACView current = (MozzoIACView)child;
				if(current.getComponent() != null) {
					if(current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
						currentLayer = current.getComponent().layer;
						index = this.indexOfChild(child);
					}
				}
			}
		}
		
		// In portrait the mask is attached only when its page is the visible one. Example: with
		// currentPage 6 (the right page), a mask for page 6 is attached while one for page 5 is
		// only listed.
		if((!landscape && ((page == rightPage && currentPage == nRight) ||
				          (page != rightPage && currentPage != nRight)
				       )
		    ) || landscape || MozzoConsts.POWERPOINT_MODE) {
			if(index != -1)
				this.addView(maskView, index);
			else
				this.addView(maskView);
		}
		
		this.pictoLayer.bringToFront();
		this.requestLayout();
	}

	/**
	 * Activates the first component with the given name, and only if page is part of the current
	 * window: the current page in single-page mode, or the left or right page of the spread. Pages
	 * are matched by reference.
	 */
	public synchronized void activateComponent(MozzoPage page, String componentName) {
		if (MozzoConsts.POWERPOINT_MODE) {
			
			if (mzFile.getPage(currentPage) == page && leftComponents != null) {
				Iterator<MozzoIAComponent> i = this.leftComponents.iterator();
				while(i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if(currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page);
						break;
					}
				}
			}
		}
		else {
			int nLeft;

			if ((currentPage & 1) == 1)
				nLeft = currentPage;
			else
				nLeft = currentPage - 1;
			
			if(this.mzFile.getPage(nLeft) == page && this.leftComponents != null) {
				Iterator<MozzoIAComponent> i = this.leftComponents.iterator();
				while(i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if(currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page);
						break;
					}
				}
				return;
			}
			if(this.mzFile.getPage(nLeft + 1) == page && this.rightComponents != null) {
				Iterator<MozzoIAComponent> i = this.rightComponents.iterator();
				while(i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if(currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page);
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Unloads the view and removes it from activatedComponent. For a view with a page, it shows
	 * the picto again and takes the view out of the hierarchy. The shared MozzoRealVideoView
	 * instance is only hidden without hardware acceleration; every other view is removed. Event
	 * routing is switched off.
	 */
	public void closeActivated(MozzoIACView toClose) {
		toClose.unload();
		
		activatedComponent.remove(toClose);

		if(toClose != null && toClose.getPage() != null) {
			
			if(toClose.getComponent() != null)
			toClose.getComponent().hidePicto = false;
			
			if(toClose == MozzoRealVideoView.instance && !MozzoHardwareAcc.isHardwareAccelerated((View)toClose))
				((View)toClose).setVisibility(View.GONE);
			else
				this.removeView((View)toClose);
			
			routeEventsToActivated = false;
			
			this.requestLayout();
		}
		
	}
	
	/**
	 * Closes every activated view, including permanent ones, and unloads the masks of the current
	 * pages.
	 */
	public void destroy() {
		this.closeAllActivated(true);
		removeMaskViews(leftMaskViews, true);
		if (!MozzoConsts.POWERPOINT_MODE)
			removeMaskViews(rightMaskViews, true);
	}

	

	/**
	 * Touch-up has no position, so it is passed to activated views without a hit test. The first
	 * view that consumes it ends the search.
	 */
	public void onTouchUp() {
		if(this.fadeToPage || this.flipping || this.zooming)
			return;
		
		Iterator<MozzoIACView> i;
		
		if(this.routeEventsToActivated) {
			i = activatedComponent.iterator();
			while(i.hasNext()) {
				MozzoIACView current = i.next();
				if(current.onTouchUp()) return;
			}
		}
		
		i = activatedComponent.iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			if(current.acceptTouchUp()) {
				if(current.onTouchUp())
					return;
			}
		}
	}

	/**
	 * Unlike touch-up, touch-down is hit-tested against each activated view even while routing is
	 * on.
	 */
	public void onTouchDown(float x, float y) {
		if(this.fadeToPage || this.flipping || this.zooming)
			return;
		
		int [] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		
		Iterator<MozzoIACView> i;
		
		if(this.routeEventsToActivated) {
			i = activatedComponent.iterator();
			while(i.hasNext()) {
				MozzoIACView current = i.next();
				if(this.checkActivatedComponentForCoord(current, coord)) {
					if(current.onTouchDown(x, y)) return;
				}
			}
		}
		
		i = activatedComponent.iterator();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			if(current.acceptTouchDown()) {
				if(this.checkActivatedComponentForCoord(current, coord)) {
					if(current.onTouchDown(x, y))
						return;
				}
			}
		}
	}
	
	/**
	 * Collects the views first and closes them afterwards, because closeActivated removes entries
	 * from activatedComponent and would otherwise change the list under its iterator. With
	 * includePermanent false, permanent components stay open.
	 */
	public void closeAllActivated(boolean includePermanent) {
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
		while(i.hasNext()) {
			MozzoIACView current = i.next();
			
			if(!includePermanent && (current.getComponent() != null && current.getComponent().permanent)) 
				continue;
			
			toClose.add(current);
			
		}
		i = toClose.iterator();
		while(i.hasNext()) { 
			
			closeActivated(i.next());
			
		}
	}

}
