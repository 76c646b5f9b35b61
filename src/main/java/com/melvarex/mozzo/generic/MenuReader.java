/*
 * Draws and animates the reader's sliding bottom menu: a languette strip with a centered arrow,
 * and beneath it a dark panel of three icon buttons that jump to the first page, open page
 * navigation or finish the activity. The reader controller sizes and places it through measure and
 * layout, which take the height from the screen's shorter side and the vertical position from
 * opened, animating and slide. A tap on the languette starts a SimpleInterpolator.
 * onAnimationStart sets animating, valueInterpolated copies each value into slide and requests
 * layout, and onAnimationEnd flips opened and resets slide.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class MenuReader extends ViewGroup implements
		MozzoCmptOverController, SimpleInterpolatorListener, Animation.AnimationListener {
	private MenuButton homeButton, coverButton, pagesButton;
	private MozzoReaderController controller;

	public int languetteHeight, languetteWidth;
	public volatile boolean animating = false;
	public volatile boolean opened = false;
	/**
	 * Pixel offset of the panel during an animation, between 0 and the panel height (measured
	 * height minus languetteHeight); it is reset to 0 when an animation ends.
	 */
	public int slide = 0;

	/**
	 * Refreshed on each onLayout; it selects the shader-based drawing path both in onDraw and in
	 * MenuButton.onDraw.
	 */
	private boolean hardwareAcc = false;

	public MenuReader(Context context, MozzoReaderController controller) {
		super(context);

		this.controller = controller;

		this.homeButton = new MenuButton(context);
		this.homeButton.id = GenericConsts.RES_DRAW_HOME_BUTTON;
		this.homeButton.altId = GenericConsts.RES_DRAW_HOME_BUTTON_ALT;
		// Children are added as home, cover, pages, but onLayout places them left to right as
		// cover, home, pages.
		addView(homeButton);

		this.coverButton = new MenuButton(context);
		this.coverButton.id = GenericConsts.RES_DRAW_COVER_BUTTON;
		this.coverButton.altId = GenericConsts.RES_DRAW_COVER_BUTTON_ALT;
		addView(coverButton);

		this.pagesButton = new MenuButton(context);
		this.pagesButton.id = GenericConsts.RES_DRAW_PAGES_BUTTON;
		this.pagesButton.altId = GenericConsts.RES_DRAW_PAGES_BUTTON_ALT;
		addView(pagesButton);

		coverButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts a slide from the current state and jumps to page 0 at once, without
				// waiting for the animation.
				slideMenu();
				MenuReader.this.controller.magView.goToPage(0);
			}
		});

		pagesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only when no page navigation exists yet: it creates one, closes the other
				// activated components and routes events to the new one. Flipping opened and
				// clearing animating and slide then puts the menu straight into its other rest
				// position, with no animation.
				if (MenuReader.this.controller.pageNav == null) {
					MenuReader.this.controller.pageNavigation();

					MenuReader.this.controller.magView.closeAllActivated(true);
					MenuReader.this.controller.magView.routeEventsToActivated = true;
					MenuReader.this.controller.magView.activatedComponent
							.add(MenuReader.this.controller.pageNav);

					opened = !opened;
					animating = false;
					slide = 0;
				}
			}
		});

		// Closes the reader by finishing the hosting activity; the view's context must be an
		// Activity for this cast.
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});

		// ViewGroup skips onDraw by default; without this the arrow, shadow, panel and labels
		// would not be painted.
		this.setWillNotDraw(false);
	}

	@Override
	public void layout(MozzoReaderController mozzoReaderController) {
		// Example with controller bottom 800, measured height 140 and languetteHeight 40: closed
		// at rest (slide 0) gives top 760 and bottom 900, so only the languette shows. With slide
		// 100 it gives 660 to 800, the same as the open rest position from the first branch, so a
		// slide ends without a jump.
		if (this.opened && this.slide == 0 && !this.animating) {
			this.layout(mozzoReaderController.getLeft(), mozzoReaderController
					.getBottom()
					- this.getMeasuredHeight(), mozzoReaderController
					.getRight(), mozzoReaderController.getBottom());
		} else
			this.layout(mozzoReaderController.getLeft(),
					mozzoReaderController.getBottom() - languetteHeight
							- this.slide,
					mozzoReaderController.getRight(),
					mozzoReaderController.getBottom()
							+ (this.getMeasuredHeight() - languetteHeight)
							- this.slide);
	}

	@Override
	public void measure(MozzoReaderController mozzoReaderController, int width,
			int height) {

		// The height scales with the shorter screen side, so it is the same in either orientation,
		// and is clamped to MIN_MENU_HEIGHT..MAX_MENU_HEIGHT unless FORCE_MENU_HEIGHT is anything
		// other than -1.
		int toUse = width < height ? width : height;
		int h;

		if (GenericConsts.FORCE_MENU_HEIGHT != -1) {
			h = GenericConsts.FORCE_MENU_HEIGHT;
		} else {
			h = (int) (toUse * GenericConsts.RATIO_MENU_HEIGHT);

			if (h > GenericConsts.MAX_MENU_HEIGHT)
				h = GenericConsts.MAX_MENU_HEIGHT;
			else if (h < GenericConsts.MIN_MENU_HEIGHT)
				h = GenericConsts.MIN_MENU_HEIGHT;
		}

		languetteHeight = GenericConsts.MENU_LANGUETTE_HEIGHT;
		languetteWidth = GenericConsts.MENU_LANGUETTE_WIDTH;

		this.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(languetteHeight + h,
						MeasureSpec.EXACTLY));
	}

	@Override
	public void onDraw(Canvas canvas) {
		LinearGradient gradientShadow = new LinearGradient(0, languetteHeight >> 1,
				0, languetteHeight, 0x00000000,
				0x55000000, Shader.TileMode.CLAMP);
		Paint shadow = new Paint();
		shadow.setShader(gradientShadow);
		canvas.drawRect(0, languetteHeight >> 1, this.getMeasuredWidth(),
				languetteHeight, shadow);

		MozzoBitmap arrow = MozzoBitmapManager.instance
				.getFromResources(GenericConsts.RES_DRAW_ARROW);
		if (arrow != null) {
			// The arrow is scaled to the languette height, keeping its aspect ratio, and centered.
			// For example, a 60x20 bitmap with languetteHeight 40 becomes 120 wide and spans 340
			// to 460 on an 800-wide menu.
			float arrow_height = (float) languetteHeight;
			float arrow_width = ((float) arrow.width * arrow_height)
					/ ((float) arrow.height);
			RectF dst = new RectF(0.5f
					* ((float) this.getMeasuredWidth() - arrow_width), 0,
					0.5f * ((float) this.getMeasuredWidth() + arrow_width),
					arrow_height);
			Paint paint = new Paint();

			Matrix m = new Matrix();
			m.setScale(dst.width() / ((float) arrow.width), dst.height()
					/ ((float) arrow.height));
			m.postTranslate(dst.left, dst.top);
			paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP_DEFAULT);
			
			// Accelerated canvases get the bitmap through a BitmapShader with the same matrix,
			// filling dst; others draw it directly with the matrix.
			if (hardwareAcc) {
				BitmapShader shader = new BitmapShader(arrow.bmp,
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shader.setLocalMatrix(m);
				paint.setShader(shader);
				canvas.drawRect(dst, paint);

			} else
				canvas.drawBitmap(arrow.bmp, m, paint);

			arrow.lock = false;
		}

		if (this.animating || this.opened) {
			Paint back = new Paint();
			back.setColor(0xFF222222);
			back.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, languetteHeight, this.getMeasuredWidth(),
					this.getMeasuredHeight() + languetteHeight, back);

			Paint textPaint = new Paint();
			textPaint
					.setTextSize((getMeasuredHeight() - languetteHeight) * 0.2f);
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setAntiAlias(true);

			float tw = textPaint.measureText(GenericConsts.FIRST_PAGE);
			// Java's + binds tighter than >>, so (left + right) >> 1 is the button's center. The
			// baseline sits textSize below the top of the button's lower third, under the icon
			// that MenuButton draws in the top two thirds. All three labels use coverButton's
			// height, which equals the others' after onLayout.
			canvas.drawText(GenericConsts.FIRST_PAGE, (coverButton.getLeft() +
					coverButton.getRight() >> 1) -
					0.5f * tw, coverButton.getBottom() -
					coverButton.getMeasuredHeight() / 3 +
					textPaint.getTextSize(), textPaint);

			tw = textPaint.measureText(GenericConsts.PAGES);
			canvas.drawText(GenericConsts.PAGES, (pagesButton.getLeft() +
					pagesButton.getRight() >>
					1) -
					0.5f * tw, pagesButton.getBottom() -
					coverButton.getMeasuredHeight() / 3 +
					textPaint.getTextSize(), textPaint);

			tw = textPaint.measureText(GenericConsts.STORE);
			canvas.drawText(GenericConsts.STORE, (homeButton.getLeft() +
					homeButton.getRight() >>
					1) -
					0.5f * tw, homeButton.getBottom() -
					coverButton.getMeasuredHeight() / 3 +
					textPaint.getTextSize(), textPaint);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Hit test in screen coordinates on the languette only. For example, width 800 and
	 * languetteWidth 120 accept x from left+340 to left+460, and y from top to
	 * top+languetteHeight. Taps during an animation are consumed and ignored.
	 */
	@Override
	public synchronized boolean onSingleTap(float absciss, float ordinate) {
		if (animating)
			return true;

		int coord[] = new int[2];
		this.getLocationOnScreen(coord);

		if (absciss >= coord[0]
				+ ((this.getMeasuredWidth() - languetteWidth) >> 1)
				&& absciss <= coord[0]
						+ ((this.getMeasuredWidth() + languetteWidth) >> 1)
				&& ordinate >= coord[1]
				&& ordinate <= coord[1] + languetteHeight) {
			this.slideMenu();
			return true;
		}

		return false;
	}

	private void slideMenu() {
		SimpleInterpolator interpolator = null;
		// Closing runs from the panel height to 0, and opening runs from 0 to the panel height,
		// over 500 ms. This view is passed to the interpolator and also registered as its
		// animation listener.
		if (this.opened)
			interpolator = new SimpleInterpolator(this, this
					.getMeasuredHeight()
					- languetteHeight, 0f);
		else
			interpolator = new SimpleInterpolator(this, 0f, this
					.getMeasuredHeight()
					- languetteHeight);

		interpolator.setDuration(500);
		interpolator.setAnimationListener(this);
		this.startAnimation(interpolator);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Ending flips opened and zeroes slide, so the next layout uses the rest position of the
		// new state.
		this.opened = !this.opened;
		this.animating = false;
		this.slide = 0;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		this.animating = true;
	}

	@Override
	public void valueInterpolated(float interpolation) {
		// Values that arrive before onAnimationStart, or after the pages button has cleared
		// animating, do not change slide; layout is requested either way.
		if (animating)
			this.slide = (int) interpolation;

		this.requestLayout();
	}

	/**
	 * onScale, onScroll, onSwipe and onDoubleTap share one rule. While open, they start a closing
	 * slide unless one is running and return false, leaving the gesture unconsumed. While closed,
	 * they consume it only during an animation.
	 */
	@Override
	public synchronized boolean onScale(float firstAbscissa, float firstOrdinate, float factor) {
		if (opened) {
			if (!animating)
				slideMenu();

			return false;
		} else {
			return animating;
		}
	}

	@Override
	public synchronized boolean onScroll(float distanceX, float distanceY, float firstAbscissa, float firstOrdinate) {
		if (opened) {
			if (!animating)
				slideMenu();

			return false;
		} else {
			return animating;
		}
	}

	@Override
	public synchronized boolean onSwipe(int direction, float firstAbscissa, float firstOrdinate, float velocityX,
			float velocityY) {
		if (opened) {
			if (!animating)
				slideMenu();

			return false;
		} else {
			return animating;
		}
	}

	@Override
	public synchronized boolean onDoubleTap(float firstAbscissa, float firstOrdinate) {
		if (opened) {
			if (!animating)
				slideMenu();

			return false;
		} else {
			return animating;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		
		MozzoBitmap cover = MozzoBitmapManager.instance
				.getFromResources(GenericConsts.RES_DRAW_COVER_BUTTON);

		if (cover != null) {
			int top = languetteHeight;
			// Icons take the panel height and the cover bitmap's aspect ratio, with equal gaps
			// around them. For measured 800x140, languette 40 and an 80x100 cover, iconH is 100,
			// iconW 80 and interIcon 140, giving cover 140-220, home 360-440 and pages 580-660.
			int iconH = (this.getMeasuredHeight() - languetteHeight);
			int iconW = (int) ((float) cover.width / (float) cover.height * iconH);
			int interIcon = (this.getMeasuredWidth() - iconW * 3) / 4;
			cover.lock = false;

			coverButton.layout(interIcon, top, interIcon + iconW, top + iconH);
			homeButton.layout((interIcon << 1) + iconW, top,
					(interIcon + iconW) << 1, top + iconH);
			pagesButton.layout(interIcon * 3 + (iconW << 1), top,
					(interIcon + iconW) * 3, top + iconH);

			// The buttons are measured to the icon size after layout, because MenuButton.onDraw
			// and the label placement read the measured sizes.
			coverButton.measure(
					MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
			pagesButton.measure(
					MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
			homeButton.measure(
					MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
		}
	}

	private class MenuButton extends Button {
		public int id, altId;

		public MenuButton(Context context) {
			super(context);

			// The empty state-list background asks for a redraw on every state change, so pressing
			// swaps between the id and altId icons; it reports no change of its own.
			this.setBackgroundDrawable(new StateListDrawable() {
				protected synchronized boolean onStateChange(int[] states) {
					postInvalidate();
					return false;
				}
			});

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			this.setLayoutParams(params);
		}

		@Override
		public void onDraw(Canvas canvas) {
			MozzoBitmap bmp;
			if (this.isPressed())
				bmp = MozzoBitmapManager.instance.getFromResources(altId);
			else
				bmp = MozzoBitmapManager.instance.getFromResources(id);
			// Without its icon in memory, the button is not drawn this time.
			if (bmp == null)
				return;

			// The icon fills the middle two thirds of the width and the top two thirds of the
			// height. An 80x100 button gives 13 to 66 by 0 to 66 with integer division, leaving
			// the bottom third for the label that MenuReader draws.
			Rect dstIcon = new Rect(this.getMeasuredWidth() / 6, 0,
					this.getMeasuredWidth() * 5 / 6,
					this.getMeasuredHeight() * 2 / 3);
			Paint paint = new Paint();

			Matrix m = new Matrix();
			m.setScale(((float) dstIcon.width()) / ((float) bmp.width),
					((float) dstIcon.height()) / ((float) bmp.height));
			m.postTranslate(dstIcon.left, dstIcon.top);
			paint.setFilterBitmap(true);
			
			if (hardwareAcc) {
				BitmapShader shader = new BitmapShader(bmp.bmp,
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shader.setLocalMatrix(m);
				paint.setShader(shader);
				canvas.drawRect(dstIcon, paint);

			} else
				canvas.drawBitmap(bmp.bmp, m, paint);

			bmp.lock = false;
		}
	}
}
