/*
 * Draws a scrollable shelf of issue covers and turns touch input into scroll, snap, read and
 * delete actions. Each draw paints a background and header title (or hands both to a pluggable
 * drawer), sizes the page slots, then places every visible cover from disk. In portrait the covers
 * form one horizontal row; in landscape they form a two-column vertical grid clipped below the
 * title. Scrolling keeps a pixel offset, shift, relative to the settled issue index: drags and
 * fling interpolation change it, clipShift bounds it, and stopScrolling re-bases it on the nearest
 * issue before a short animation returns it to zero. Taps are hit-tested with the same slot
 * geometry as drawing, and only once shift is back at zero.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class Library extends ViewGroup implements Animation.AnimationListener, SimpleInterpolatorListener {

	/**
	 * Supplies the store used by the free-issue button, the size used for button layout, and the
	 * readIssue and deleteIssue actions fired by taps.
	 */
	private LibraryController controller;
	
	/**
	 * Assigned from outside this class; its LOCK_LIBRARY object guards every read of libraryIssues
	 * here except in onSingleTap.
	 */
	public ContentStore contentStore;
	public boolean landscape = false;
	/**
	 * Offset added above the landscape title; titleHeight is this plus the computed header band.
	 */
	public int headerHeight = 0;
	private int titleHeight = 0;
	/**
	 * When set, it replaces the built-in background and title drawing entirely, and titleHeight is
	 * then not updated by onDraw.
	 */
	public UIDrawer drawer = null; 
	/**
	 * Drawn behind each cover with the cover's fitted rectangle, before the cover bitmap itself.
	 */
	public UIDrawer backPageDrawer = null;
	/**
	 * The slot sizes below stay at -1 until determinePageSize fills them during the first onDraw
	 * that has issues; isOver uses pageHeight <= 0 to detect this.
	 */
	private int pageWidth = -1;
	private int interPage = -1;
	private int interPageV = -1;
	private int pagePerScreen = -1;
	private int pageHeight = -1;
	/**
	 * Settled scroll index: the issue at the left edge in portrait; in landscape the top visible
	 * row is currentIssue >> 1.
	 */
	private int currentIssue = 0;
	public boolean animating = false;
	/**
	 * 1 means the snap animation, whose values are written straight into shift; 2 means a fling,
	 * whose values are added to shift a little per frame.
	 */
	private int animationType = -1;
	/**
	 * Pixel offset added to the settled position; zero means at rest on currentIssue.
	 */
	public int shift = 0;
	public boolean scrolling = false;
	/**
	 * Tab and trash sizes are reset to -1 at the start of each drawContents and recomputed from
	 * the first cover drawn; onSingleTap reads the tab values from the last draw to find the
	 * delete zone.
	 */
	private int languetteHeight = -1;
	private int languetteWidth = -1;
	private int languetteXBorder = -1;
	private int languetteYBorder = -1;
	private int trashWidth = -1;
	private int trashHeight = -1;
	private int trashX = -1;
	private int trashY = -1;
	/**
	 * Refreshed on every onDraw; it chooses between shader-filled rectangles and matrix drawBitmap
	 * for every bitmap drawn.
	 */
	private boolean hardwareAcc = false;

	/**
	 * Hidden at creation and made visible by onDraw once the store is ready, notFree and hasFree;
	 * nothing here hides it again.
	 */
	public MelvarexButton freeButton;
	

	public Library(Context context, LibraryController controller) {
		super(context);
		this.controller = controller;
		freeButton = new MelvarexButton(context);
		freeButton.setVisibility(View.INVISIBLE);
		freeButton.setText(GenericConsts.FREE_ISSUE);
		freeButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Library.this.controller.store.goToIssue(Library.this.controller.contentStore.firstFree);
			}
		});
		
		addView(freeButton);
		
		// ViewGroups skip onDraw by default; without this the shelf would never paint.
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until the view has a size, because the slot arithmetic divides by sizes
		// derived from width and height.
		if (getWidth() > 0 && getHeight() > 0) {
			if (controller.contentStore.ready && controller.contentStore.notFree && controller.contentStore.hasFree) {
				freeButton.setVisibility(View.VISIBLE);
			}
			
			hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
			
			// Activation du filtre si on n'est pas en déplacement
			if (shift != 0) {
				GenericConsts.FILTER_BITMAP_LIBRARY = false;
			} else {
				GenericConsts.FILTER_BITMAP_LIBRARY = GenericConsts.FILTER_BITMAP_LIBRARY_DEFAULT;
			}
			
			if (drawer != null) {
				drawer.draw(canvas, landscape, getWidth(), getHeight());
			} else if (landscape) {	                                                               
				// fond de la librairie
				MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LIBRARY_LANDSCAPE_BACK);
				if (back != null) {
					Paint backPaint = new Paint();
					RectF srcRect = new RectF(0, 0, back.width, back.height);
					RectF dstRect =  new RectF(0, 0, getWidth(), getHeight());
					Matrix m = new Matrix();
					// FILL stretches the background to the whole view regardless of its aspect
					// ratio.
					m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
					// With hardware acceleration the bitmap is painted through a clamped shader
					// carrying the same matrix, and the rectangle is then filled with it; the
					// software path draws it with the matrix directly.
					if(hardwareAcc) {
						BitmapShader shader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
						shader.setLocalMatrix(m);
						backPaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
						backPaint.setShader(shader);
						canvas.drawRect(dstRect, backPaint);
					} else {
						canvas.drawBitmap(back.bmp, m, backPaint);
					}
					// Clears the lock flag of the manager's bitmap once it has been drawn; every
					// bitmap drawn in this class is handled the same way.
					back.lock = false;
				}
				
				// The header height is derived from the height the portrait layout would have at
				// this width. For example, a full height of 500 and a container ratio of 0.8 give
				// a 100-pixel header and a 50-pixel title.
				float libraryFullHeight = GenericConsts.PORTRAIT_RATIO_LIBRARY_HEIGHT * getWidth() / GenericConsts.LANDSCAPE_RATIO_LIBRARY_WIDTH;
				int libraryHeader = (int)(libraryFullHeight - GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT * libraryFullHeight);
		
				// texte
				Paint textPaint = new Paint();
		        Rect bound = new Rect();
		        textPaint.setColor(GenericConsts.LIBRARY_HEADER_TITLE_COLOR);
		        textPaint.setAntiAlias(true);
		        textPaint.setTextSize(libraryHeader >> 1);
		        textPaint.getTextBounds(GenericConsts.LIBRARY_HEADER_TITLE, 0, GenericConsts.LIBRARY_HEADER_TITLE.length(), bound);
		        // interPage is -1 before the first page sizing, so 16 pixels is used as the left
		        // margin then. Subtracting bound.top, which is negative above the baseline, puts
		        // the glyph tops half a text-height below headerHeight.
		        canvas.drawText(GenericConsts.LIBRARY_HEADER_TITLE, interPage > 0 ? interPage : 16, headerHeight + bound.height() * .5f - bound.top, textPaint);
		        
		        // Cover drawing uses this as its clip top and row origin. determinePageSize
		        // subtracts it from the usable height, and isOver treats only touches below it as
		        // over the shelf.
		        titleHeight = headerHeight + libraryHeader;
			} else {
				MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LIBRARY_PORTRAIT_BACK);
				if (back != null) {
					Paint backPaint = new Paint();
					RectF srcRect = new RectF(0, 0, back.width, back.height);
					RectF dstRect =  new RectF(0, 0, getWidth(), getHeight());
					Matrix m = new Matrix();
					m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
					if(hardwareAcc) {
						BitmapShader shader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
						backPaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
						shader.setLocalMatrix(m);
						backPaint.setShader(shader);
						canvas.drawRect(dstRect, backPaint);
					} else {
						canvas.drawBitmap(back.bmp, m, backPaint);
					}
					back.lock = false;
				}
				
				// texte
				Paint textPaint = new Paint();
				// The header is the band above the page container. For example, a height of 1000
				// and a ratio of 0.7 leave 300 pixels, so the text size is 150.
				int libraryHeader = (int)((float)getHeight() - (float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
		        Rect bound = new Rect();
		        textPaint.setAntiAlias(true);
		        textPaint.setColor(GenericConsts.LIBRARY_HEADER_TITLE_COLOR);
		        textPaint.setTextSize(libraryHeader >> 1);
		        textPaint.getTextBounds(GenericConsts.LIBRARY_HEADER_TITLE, 0, GenericConsts.LIBRARY_HEADER_TITLE.length(), bound);
		        // This baseline puts the centre of the glyph box at half the header height plus
		        // 1.5 times the descent below the baseline, so the title sits roughly centred in
		        // the band.
		        canvas.drawText(GenericConsts.LIBRARY_HEADER_TITLE, interPage > 0 ? interPage : 16, .5f * (libraryHeader - bound.top) + bound.bottom, textPaint);
			}
			
			boolean canDrawIssues;
			
			// The lock is held only to test for issues; sizing must come before drawContents
			// because every slot position depends on it.
			synchronized (contentStore.LOCK_LIBRARY) {
				canDrawIssues = (contentStore != null && contentStore.libraryIssues != null && !contentStore.libraryIssues.isEmpty());
			}
			
			// sommaires
			if (canDrawIssues) {
				determinePageSize();
				drawContents(canvas);
			}
		}
	}
	
	private void drawContents(Canvas canvas) {
		// Tab and trash sizes are cleared so they are rebuilt from this pass's slot width, which
		// changes with orientation and view size.
		languetteHeight = -1;
		languetteWidth = -1;
		languetteXBorder = -1;
		languetteYBorder = -1;
		trashWidth = -1;
		trashHeight = -1;
		trashX = -1;
		trashY = -1;
		
		synchronized (contentStore.LOCK_LIBRARY) {
			Iterator<MozzoIssue> i = contentStore.libraryIssues.iterator();
			
			if (landscape) {
				// Covers are clipped below the title so they never scroll over it; the clip is undone
				// after them.
				int nSaveCount = canvas.save();
				canvas.clipRect(new Rect(0, titleHeight, getWidth(), getHeight()));
				
				// Each row is pageHeight + interPageV tall, and currentIssue >> 1 is the row
				// index. For example, currentIssue 4, pageHeight 300, interPageV 20, shift 0 and
				// titleHeight 100 give -540. Two rows further down, issues 4 and 5 land at 100,
				// right under the title.
				int currentY = -(currentIssue>>1) * (pageHeight + interPageV) + shift + titleHeight;
				boolean bOdd = false;
				MozzoIssue current;
				while (i.hasNext()) {
					current = i.next();
					
					// Rows lying wholly below the view or wholly above its top are skipped without
					// loading their bitmaps.
					if (currentY < getHeight() && ((currentY + interPageV + pageHeight) >= 0)) {
						try {
							MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");
							
							if (bitmap != null) {
								Rect dstRect; 
								// pages
								Paint paint = new Paint();
								// Even positions take the left column starting at interPage; odd
								// positions take the right column starting at 2*interPage +
								// pageWidth.
								if (!bOdd) {
									dstRect = new Rect(interPage, currentY + interPageV, interPage + pageWidth, currentY + pageHeight + interPageV);
								} else {
									dstRect = new Rect((interPage << 1) + pageWidth, currentY + interPageV, (interPage + pageWidth) << 1, currentY + pageHeight + interPageV);
								}
								
								// The unfitted slot is kept because drawLanguette sizes the tab
								// from the slot width, not from the fitted cover.
								Rect orgRect = new Rect(dstRect);
								
								// A cover whose aspect ratio differs from the page ratio is fitted
								// inside the slot: first at full width, then at full height if
								// that is too tall. It is then bottom-aligned and centred
								// horizontally. For example, a 200x600 cover in a 200x300 slot
								// becomes 100x300 and is shifted right by 50.
								float ratio = (float)bitmap.width / bitmap.height;
								if (ratio != GenericConsts.PAGE_W_OVER_H) {
									int newWidth;
									int newHeight;
									
									newWidth = dstRect.width();
									newHeight = (int)(newWidth / ratio); 
									
									if (newHeight > dstRect.height()) {
										newHeight = dstRect.height(); 
										newWidth = (int)(newHeight * ratio);
									}
									
									dstRect.top = dstRect.bottom - newHeight;
									// Subtraction binds tighter than the shift, so this is half of
									// (pageWidth - newWidth).
									dstRect.left = dstRect.left + (pageWidth - newWidth >> 1);
									dstRect.right = dstRect.left + newWidth;
								}
								
								paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
								if (backPageDrawer != null) backPageDrawer.draw(canvas, landscape, getWidth(), getHeight(), dstRect);
								Matrix m = new Matrix();
								m.setScale((float)dstRect.width() / bitmap.width, (float)dstRect.height() / bitmap.height);
								m.postTranslate(dstRect.left, dstRect.top);
								if(hardwareAcc) {
									BitmapShader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
									shader.setLocalMatrix(m);
									paint.setShader(shader);
									canvas.drawRect(dstRect, paint);
								} else {
									canvas.drawBitmap(bitmap.bmp, m, paint);
								}
								bitmap.lock = false;
								// Tab and date are drawn after the cover so they sit on top of it.
								drawLanguette(canvas, dstRect, orgRect);
								drawDate(canvas, dstRect, current);
							}
						} catch (FileNotFoundException e) {
							Log.e("MOZZO", "FileNotFoundException caught while drawing library contents", e);
						}
					}
					
					// Y advances only after the right-hand issue, so each pair shares a row.
					if (bOdd) {
						currentY += pageHeight + interPageV;
					}
					bOdd = (!bOdd);
				}
				canvas.restoreToCount(nSaveCount);
			} else {
				// Covers are centred vertically in the page container at the bottom of the view.
				// For example, a height of 1000, a ratio of 0.7 and a pageHeight of 500 give
				// currentY = 300 + 100 = 400.
				int pageContainerHeight = (int)((float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				
				// Each issue takes pageWidth + interPage horizontally, so the slot of currentIssue
				// starts at x = shift.
				int currentX = -(currentIssue) * (pageWidth + interPage) + shift;
				int currentY = getHeight() - pageContainerHeight + (pageContainerHeight - pageHeight >> 1);
				
				MozzoIssue current;
				while (i.hasNext()) {
					current = i.next();
					if (currentX < getWidth() && ((currentX + interPage + pageWidth) >= 0)) {
						try {
							MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");
							
							if (bitmap != null) {
								// pages
								Rect dstRect = new Rect(currentX + interPage, currentY, currentX + interPage + pageWidth, currentY + pageHeight);
								Rect orgRect = new Rect(dstRect);
								Paint paint = new Paint();
								
								float ratio = (float)bitmap.width / bitmap.height;
								if (ratio != GenericConsts.PAGE_W_OVER_H) {
									int newWidth;
									int newHeight;
									
									newWidth = dstRect.width(); 
									newHeight = (int)(newWidth / ratio); 
									
									if (newHeight > dstRect.height()) {
										newHeight = dstRect.height(); 
										newWidth = (int)(newHeight * ratio);
									}
									
									dstRect.top = dstRect.bottom - newHeight;
									dstRect.left = dstRect.left + (pageWidth - newWidth >> 1);
									dstRect.right = dstRect.left + newWidth;
								}
								
								if (backPageDrawer != null) backPageDrawer.draw(canvas, landscape, getWidth(), getHeight(), dstRect);
								Matrix m = new Matrix();
								m.setScale((float)dstRect.width() / bitmap.width, (float)dstRect.height() / bitmap.height);
								m.postTranslate(dstRect.left, dstRect.top);
								if(hardwareAcc) {
									BitmapShader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
									shader.setLocalMatrix(m);
									paint.setShader(shader);
									canvas.drawRect(dstRect, paint);
								} else {
									canvas.drawBitmap(bitmap.bmp, m, paint);
								}
								bitmap.lock = false;
								drawLanguette(canvas, dstRect, orgRect);
								drawDate(canvas, dstRect, current);
							}
						} catch (FileNotFoundException e) {
							Log.e("MOZZO", "FileNotFoundException caught while drawing library contents", e);
						}
					}
					
					currentX += pageWidth + interPage;
				}
			}
		}
	}
	
	private void drawDate(Canvas canvas, Rect dstRect, MozzoIssue issue) {
		// Only ten-character values are drawn, read as year at 0-3, month at 5-6 and day at 8-9.
		// Integer.parseInt throws if those characters are not digits.
		if (issue.publicationDate.length() == 10) {
			int year = Integer.parseInt(issue.publicationDate.substring(0, 4));
			int month = Integer.parseInt(issue.publicationDate.substring(5, 7));
			int day = Integer.parseInt(issue.publicationDate.substring(8, 10));
			
			// GregorianCalendar months count from zero, hence month - 1.
			GregorianCalendar date = new GregorianCalendar(year, month - 1, day);
			String sDate;
			if (issue.periodicity.equals("Monthly")) {
				sDate = DateFormat.format("MMMM yyyy", date).toString();
				sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
			} else if (issue.periodicity.equals("Weekly") || issue.periodicity.startsWith("Daily")) {
				sDate = DateFormat.format("dd MMMM yyyy", date).toString();
				// In the "dd MMMM yyyy" layout the day and space fill indices 0-2, so index 3 is
				// the month's first letter, which is upper-cased here.
				sDate = String.format("%s%s%s", sDate.substring(0, 3), Character.toUpperCase(sDate.charAt(3)), sDate.substring(4));
			} else {
				sDate = DateFormat.format("MMMM yyyy", date).toString();
				sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
			}
			
			Paint textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			if (landscape) {
				// The text is 2% of the view height in landscape and 5% in portrait. It is centred
				// over the fitted cover with its baseline 8 pixels above the cover top.
				textPaint.setTextSize(getMeasuredHeight() * .02f);		
			} else {
				textPaint.setTextSize(getMeasuredHeight() * .05f);
			}
			textPaint.setAntiAlias(true);
			float textWidth;
			textWidth = textPaint.measureText(sDate);
			canvas.drawText(sDate, (int)(dstRect.left + dstRect.right - textWidth) >> 1 , dstRect.top - 8, textPaint);
		}
	}
	
	private void drawLanguette(Canvas canvas, Rect dstRect, Rect orgRect) {
		// languette lue
		Paint paint = new Paint();
		MozzoBitmap languette = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LANGUETTE);
		// The first call of each pass fixes the tab at half the slot width, with the height
		// following the bitmap's aspect. The borders are 6 and 9 source pixels scaled to that
		// size. For example, a 200-wide slot and a 120x90 bitmap give 100x75 with borders 5 and 7.
		if (languetteWidth == -1) {
			languetteWidth = orgRect.right - orgRect.left >> 1;
			languetteHeight = (int)((float)languetteWidth * ((float)languette.height / languette.width));
			languetteXBorder = (int)(((float)languetteWidth / languette.width) * 6);
			languetteYBorder = (int)(((float)languetteHeight / languette.height) * 9);
		}
		// The tab is anchored to the bottom-right corner of the fitted cover and overhangs it by
		// the borders.
		Rect dstLanguette = new Rect(dstRect.right - languetteWidth + languetteXBorder, dstRect.bottom - languetteHeight + languetteYBorder, 
				dstRect.right + languetteXBorder, dstRect.bottom + languetteYBorder);
		Matrix m = new Matrix();
		m.setScale((float)dstLanguette.width() / languette.width, (float)dstLanguette.height() / languette.height);
		m.postTranslate(dstLanguette.left, dstLanguette.top);
		paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
		if(hardwareAcc) {
			BitmapShader shader = new BitmapShader(languette.bmp, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			canvas.drawRect(dstLanguette, paint);
		} else {
			canvas.drawBitmap(languette.bmp, m, paint);
		}
		languette.lock = false;
			
		// languette poubelle
		MozzoBitmap trash = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_POUBELLE);
		// The trash is scaled by the same factor as the tab, so this block relies on
		// languetteWidth having been set just above.
		if (trashWidth == -1) {
			trashWidth = (int)(trash.width * ((float)languetteWidth / languette.width));
			trashHeight = (int)(trashWidth * ((float)trash.height / trash.width));
			trashX = (int)(24 * (trashWidth / (float)trash.width));
			trashY = (int)(30 * (trashHeight / (float)trash.height));
		}
		// The trash is offset 24 and 30 source pixels, scaled, up and left from the cover's
		// corner, plus the tab borders, so it lies over the tab.
		Rect dstTrash = new Rect(dstRect.right - trashX + languetteXBorder, dstRect.bottom - trashY + languetteYBorder, 
				dstRect.right - trashX + languetteXBorder + trashWidth, dstRect.bottom - trashY + languetteYBorder + trashHeight);
		m = new Matrix();
		m.setScale((float)dstTrash.width() / trash.width, (float)dstTrash.height() / trash.height);
		m.postTranslate(dstTrash.left, dstTrash.top);
		paint = new Paint();
		paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
		if(hardwareAcc) {
			BitmapShader shader = new BitmapShader(trash.bmp, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			canvas.drawRect(dstTrash, paint);
		} else {
			canvas.drawBitmap(trash.bmp, m, paint);
		}
		trash.lock = false;
	}
	
	private void determinePageSize() {
		// Portrait values are cached: they are recomputed only when the derived page height
		// changes.
		if (!landscape) {
			int pageHeight = (int)(((float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_HEIGHT));
			if (this.pageHeight != pageHeight) {
				this.pageHeight = pageHeight;
				pageWidth = (int)(pageHeight * GenericConsts.PAGE_W_OVER_H);
				// As many whole pages as fit are placed, and the leftover width is split into
				// pagePerScreen + 1 equal gaps. For example, a width of 1000 and pages 240 wide
				// give 4 pages and 8-pixel gaps. If the minimum gap is 10, one page is dropped,
				// giving 3 pages and 70-pixel gaps.
				pagePerScreen = (getWidth() / pageWidth);
				interPage = (getWidth() - pagePerScreen * pageWidth) / (pagePerScreen + 1);
				
				if (interPage < GenericConsts.PORTRAIT_LIBRARY_MIN_INTERPAGE) {
					pagePerScreen --;
					interPage = (getWidth() - pagePerScreen * pageWidth) / (pagePerScreen + 1);
				}
			}
		} else {
			// Landscape always recomputes: two columns share the width with three gaps. The rows
			// that fit below the title then get evenly spread vertical gaps, with one row dropped
			// if the gap falls under the minimum.
			interPage = (int)(getWidth() * GenericConsts.LANDSCAPE_RATIO_LIBRARY_INTERPAGE_H);
			pageWidth = (getWidth() - interPage * 3) >> 1;
			pageHeight = (int)(pageWidth / GenericConsts.PAGE_W_OVER_H);
			pagePerScreen = (getHeight() - titleHeight) / pageHeight;
			interPageV = (getHeight() - titleHeight - pagePerScreen * pageHeight) / (pagePerScreen + 1);
			
			if (interPageV < GenericConsts.LANDSCAPE_LIBRARY_MIN_INTERPAGE) {
				pagePerScreen --;
				interPageV = (getHeight() - titleHeight - pagePerScreen * pageHeight) / (pagePerScreen + 1);
			}
		}
	}

	/**
	 * Hit test in screen coordinates, false until pages have been sized. Landscape covers the area
	 * below the title spanning both columns; portrait covers the full-width band of the cover row.
	 */
	public boolean isOver(float x, float y) {
		if (pageHeight <= 0) {
			return false;
		} else if (landscape) {
			int[] coord = new int[2]; 
			getLocationOnScreen(coord);
			
			return y > coord[1] + titleHeight && x >= coord[0] + interPage && x <= coord[0] + interPage * 2 + (pageWidth << 1);
		} else {
			int[] coord = new int[2];

			int pageContainerHeight = (int)((float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
			int currentY = getHeight() - pageContainerHeight + (pageContainerHeight - pageHeight >> 1);
			
			getLocationOnScreen(coord);
			return y >= coord[1] + currentY && y <= coord[1] + currentY + pageHeight;
		}
	}

	/**
	 * Any running animation is cancelled, then the velocity along the scroll axis is interpolated
	 * down to 0. The duration in ms is half its absolute value, so 2000 px/s runs for 1000 ms.
	 */
	public void onSwipe(int direction, float velX, float velY) {
		clearAnimation();
		animating = false;
		SimpleInterpolator interpolator = new SimpleInterpolator(this, landscape ? velY : velX, 0);
		interpolator.setDuration((int)Math.abs((landscape ? velY : velX) * .5f));
		interpolator.setAnimationListener(this);
		animationType = 2;
		startAnimation(interpolator);
	}

	public void onAnimationEnd(Animation animation) {
		// A fling that ends while still flagged as animating is snapped to an issue; the end of
		// the snap animation only clears the flag.
		if (animating && animationType == 2) {
			stopScrolling();
		} else {
			animating = false;
		}
	}

	public void onAnimationRepeat(Animation animation) { }

	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	/**
	 * For the snap, shift follows the interpolated value down to 0. For a fling, 2% of the
	 * decaying velocity is added each frame. A fling that hits a bound is snapped at once.
	 */
	public void valueInterpolated(float value) {
		if (animationType == 1) {
			shift = (int) value;
		} else if (animationType == 2) {
			shift += (int)(0.02f * value);
		} 
		
		if (clipShift() && animationType == 2) {
			stopScrolling();
		}
		
		postInvalidate();	
	}
	
	/**
	 * Converts shift into an absolute scroll position and pulls shift back when that position
	 * leaves [-gap, max]. Returns true if it changed.
	 */
	private boolean clipShift() {
		boolean changed = false;
		
		if (landscape) {
			int currentY = (currentIssue>>1) * (pageHeight + interPageV) - shift;
			int maxY;
			synchronized (contentStore.LOCK_LIBRARY) {
				if (contentStore.libraryIssues.size() >> 1 >= pagePerScreen) {
					// ceil(size / 2) rows, minus the rows that fit on screen, plus one gap. For
					// example, 7 issues, rows of 320, 2 rows per screen and a gap of 20 give 4*320
					// - 640 + 20 = 660.
					maxY = ((contentStore.libraryIssues.size() - 1 >> 1) + 1) * (pageHeight + interPageV) - pagePerScreen * (pageHeight + interPageV) + interPageV;
				} else {
					maxY = interPageV;
				}
			}
			
			if (currentY < -interPageV) {
				shift -= -interPageV - currentY;
				changed = true;
			} else if (currentY > maxY) {
				shift += currentY - maxY;
				changed = true;
			}
		} else {
			int currentX = currentIssue * (pageWidth + interPage) - shift;
			int maxX;
			synchronized (contentStore.LOCK_LIBRARY) {
				if (contentStore.libraryIssues.size() >= pagePerScreen) {
					// The last screen may show a full set of pages. For example, 10 issues,
					// columns of 300 and 3 per screen give 2100 + interPage.
					maxX = contentStore.libraryIssues.size() * (pageWidth + interPage) - pagePerScreen * (pageWidth + interPage) + interPage;
				} else {
					maxX = interPage;
				}
			}

			if (currentX < -interPage) {
				shift -= -interPage - currentX;
				changed = true;
			} else if (currentX > maxX) {
				shift += currentX - maxX;
				changed = true;
			}
		}
		
		return changed;
	}

	/**
	 * Truncating division picks the issue at the current position; in landscape that is the first
	 * issue of its row. Shift is then rewritten so nothing moves on screen, and the snap animation
	 * slides it to zero.
	 */
	public void stopScrolling() {
		if (landscape) {
			int currentY = (currentIssue>>1) * (interPageV + pageHeight) - shift;
			int issue = ((currentY / (interPageV + pageHeight)) << 1);
			
			synchronized (contentStore.LOCK_LIBRARY) {
				if (issue >= contentStore.libraryIssues.size()) {
					issue = contentStore.libraryIssues.size() - 1;
				}
				if (issue < 0) {
					issue = 0;
				}
			}
			
			// This keeps the drawn position unchanged while re-basing on the new issue. In
			// portrait, for example, columns of 300, currentIssue 2 and shift -450 give position
			// 1050 and issue 3, so shift becomes 900 - 1050 = -150.
			shift = (issue >> 1) * (pageHeight + interPageV) - ((currentIssue>>1) * (pageHeight + interPageV) - shift);
			currentIssue = issue;
			
			scrolling = false;
			unshiftAnimation();
		} else {
			int currentX = currentIssue * (interPage + pageWidth) - shift;
			int issue = (currentX / (interPage + pageWidth));
			
			synchronized (contentStore.LOCK_LIBRARY) {
				// The portrait index is capped so the last screen stays full, then raised to 0
				// when fewer issues than pagePerScreen exist.
				if (issue > contentStore.libraryIssues.size() - pagePerScreen) {
					issue = contentStore.libraryIssues.size() - pagePerScreen;
				}
				if (issue < 0) {
					issue = 0;
				}
			}
			
			shift = (pageWidth + interPage) * issue - (currentIssue * (pageWidth + interPage) - shift);
			currentIssue = issue;
			
			scrolling = false;
			unshiftAnimation();
		}
	}
	
	private void unshiftAnimation() {
		// Animates shift from its current value to 0 in 500 ms as animation type 1.
		SimpleInterpolator interpolator = new SimpleInterpolator(this, shift, 0);
		interpolator.setDuration(500);
		interpolator.setAnimationListener(this);
		animationType = 1;
		startAnimation(interpolator);
	}

	/**
	 * Drag deltas along the scroll axis move the shelf and are clamped on every event. Snapping
	 * waits for stopScrolling.
	 */
	public void onScroll(float dx, float dy) {
		scrolling = true;
		
		if (landscape) {
			shift -= dy;
		} else {
			shift -= dx;
		}
		
		clipShift();
		postInvalidate();
	}

	public void onSingleTap(float x, float y) {
		// Taps are ignored until the shelf has settled with shift at zero.
		if (shift == 0) {
			int[] coord = new int[2];
			getLocationOnScreen(coord);
			
			if (landscape) {
				int currentY = -(currentIssue>>1) * (pageHeight + interPageV) + shift + titleHeight;
				boolean bOdd = false;
				
				MozzoIssue current;
				Iterator<MozzoIssue> i = contentStore.libraryIssues.iterator();
				while (i.hasNext()) {
					current = i.next();
					
					if (currentY < getHeight() && ((currentY + interPageV + pageHeight) >= 0)) {
						Rect dstRect; 
						if (!bOdd) {
							dstRect = new Rect(interPage, currentY + interPageV, interPage + pageWidth, currentY + pageHeight + interPageV);
						} else {
							dstRect = new Rect((interPage << 1) + pageWidth, currentY + interPageV, (interPage + pageWidth) << 1, currentY + pageHeight + interPageV);
						}
						
						// Screen coordinates are made view-local by subtracting the view's screen
						// origin, then tested against the unfitted slot, laid out as in
						// drawContents.
						if (dstRect.contains((int) (x - coord[0]), (int) (y - coord[1]))) {
							if (!bOdd) {
								// A tap right of and below the slot corner minus the tab size,
								// plus its border, is treated as a tap on the tab and deletes the
								// issue; anywhere else on the cover opens it.
								if (x - coord[0] > interPage + pageWidth - languetteWidth + languetteXBorder && 
										y - coord[1] > currentY + interPageV + pageHeight - languetteHeight + languetteYBorder) {
									controller.deleteIssue(current);
								} else {
									controller.readIssue(current);
								}
							} else {
								if (x - coord[0] > ((interPage + pageWidth) << 1) - languetteWidth + languetteXBorder && 
										y - coord[1] > currentY + interPageV + pageHeight - languetteHeight + languetteYBorder) {
									controller.deleteIssue(current);
								} else {
									controller.readIssue(current);
								}
							}
							
							// Only the first slot containing the tap acts.
							return;
						}
					}
					
					if (bOdd) {
						currentY += pageHeight + interPageV;
					}
					bOdd = (!bOdd);
					
				}
			} else {
				int pageContainerHeight = (int)((float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				
				int currentX = -(currentIssue) * (pageWidth + interPage) + shift;
				int currentY = getHeight() - pageContainerHeight + (pageContainerHeight - pageHeight >> 1);
				
				MozzoIssue current;
				Iterator<MozzoIssue> i = contentStore.libraryIssues.iterator();
				while (i.hasNext()) {
					current = i.next();
					
					if (currentX < getWidth() && ((currentX + interPage + pageWidth) >= 0)) {
						Rect dstRect = new Rect(currentX + interPage, currentY, currentX + interPage + pageWidth, currentY + pageHeight);
						
						if (dstRect.contains((int) (x - coord[0]), (int) (y - coord[1]))) {
							if (x - coord[0] > currentX + interPage + pageWidth - languetteWidth + languetteXBorder && 
									y - coord[1] > currentY + pageHeight - languetteHeight + languetteYBorder) {
								controller.deleteIssue(current);
							} else {
								controller.readIssue(current);
							}
							
							return;
						}
					}

					currentX += pageWidth + interPage;
				}
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The button side is one fifteenth of the controller's smaller dimension, with a minimum
		// of 24; for example, 720 gives 48.
		int index = 15;
		int buttonSide;
		if ( controller.getHeight() < controller.getWidth()) {
			buttonSide = controller.getHeight();
		} else {
			buttonSide = controller.getWidth();
		}
		buttonSide = (int)(buttonSide/index);
		if ( buttonSide < 24 ) {
			buttonSide = 24;
		}
		
		if ( landscape ) {
			freeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonSide, MeasureSpec.UNSPECIFIED));

			// Landscape centres the button horizontally, with its bottom half a button side above
			// the view's bottom.
			int ll = (getWidth() - freeButton.getMeasuredWidth()) >> 1;
			int tt = getHeight() - (buttonSide >> 1) - freeButton.getMeasuredHeight();
			freeButton.layout(ll, tt, (getWidth() + freeButton.getMeasuredWidth()) >> 1, tt + freeButton.getMeasuredHeight());
		} else {
			int libraryHeader = (int)((float)getHeight() - (float)getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
			freeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonSide, MeasureSpec.UNSPECIFIED));

			// Portrait right-aligns the button with a margin of half a button side and centres it
			// vertically in the header band.
			int ll = getWidth() - freeButton.getMeasuredWidth() - (buttonSide >> 1);
			int tt = (libraryHeader - buttonSide) >> 1;
			freeButton.layout(ll, tt, (getWidth() - (buttonSide >> 1)), (libraryHeader + buttonSide) >> 1);
		}
	}
}
