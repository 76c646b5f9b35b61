/*
 * Draws a button entirely by hand: a gradient rounded body, an optional blurred shadow under its
 * lower half and a centred or left-aligned label squeezed to fit. Callers set the public colour,
 * shadow and alignment fields, or a buttonDrawer that takes over all drawing. A custom background
 * drawable turns each state change into a redraw, letting onDraw pick press colours from
 * isPressed. onMeasure widens the button from its label when no exact width is given.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;

public class MelvarexButton extends Button {

	public boolean shadow = GenericConsts.BUTTON_SHADOW;
	public int shadowColor1 = GenericConsts.BUTTON_SHADOW_COLOR_1;
	public int shadowColor2 = GenericConsts.BUTTON_SHADOW_COLOR_2;
	public int pressColor1 = GenericConsts.BUTTON_PRESSED_COLOR_1;
	public int pressColor2 = GenericConsts.BUTTON_PRESSED_COLOR_2;
	public int color1 = GenericConsts.BUTTON_COLOR_1;
	public int color2 = GenericConsts.BUTTON_COLOR_2;
	public int textColor = GenericConsts.BUTTON_TEXT_COLOR;
	public UIDrawer buttonDrawer;
	public boolean leftAlign = false;

	public MelvarexButton(Context context) {
		super(context);
		// Replaces the default background; each press or release reaches onStateChange, which
		// requests a redraw so the pressed gradient shows.
		this.setBackgroundDrawable(new StateListDrawable() {
			@Override
			protected synchronized boolean onStateChange(int[] states) {
				postInvalidate();
				return false;
			}
		});
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// super.onDraw is never called, so Button's own text is not drawn and the label below is
		// painted manually.
		if (this.buttonDrawer != null) {
			this.buttonDrawer.draw(canvas, true, this.getWidth(), this.getHeight(), this.getText().toString());
		} else {
			// Body height h is a fraction of the view, the shadow reaching below it; e.g. h 36
			// gives a shadow from y 18 to the bottom with radius 18, body radius 9, text size 18
			// and baseline 24.
			int h = (int) (this.getHeight() * GenericConsts.BUTTON_HEIGHT_RATIO);
			if (this.shadow) {
				Paint shadowPaint = new Paint();
				LinearGradient gradientShadow = new LinearGradient(0, h - (h >> 1), 0, this.getHeight(), this.shadowColor1, this.shadowColor2, Shader.TileMode.REPEAT);
				shadowPaint.setAntiAlias(true);
				shadowPaint.setShader(gradientShadow);
				shadowPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
				canvas.drawRoundRect(new RectF(0, h - (h >> 1), this.getWidth(), this.getHeight()), h >> 1, h >> 1, shadowPaint);
			}
			LinearGradient gradient;
			if (this.isPressed()) {
				gradient = new LinearGradient(0, 0, 0, h, this.pressColor1, this.pressColor2, Shader.TileMode.REPEAT);
			} else {
				gradient = new LinearGradient(0, 0, 0, h, this.color1, this.color2, Shader.TileMode.REPEAT);
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(gradient);
			canvas.drawRoundRect(new RectF(0, 0, this.getWidth(), h), h >> 2, h >> 2, paint);
			Paint paintText = new Paint();

			int availableLengthForText = this.getWidth() * 9 / 10;

			// TODO : ajouter un champ 'texte' qui gère tout seul le
			// isPressed()?
			// ou je fais une classe à établir sur size de textes avec
			// découpage auto / / coupure en .. ?
			paintText.setColor(this.textColor);
			paintText.setAntiAlias(true);
			paintText.setTextSize(h / 2f);
			float textWidth = paintText.measureText(this.getText().toString());
			// Labels wider than 90% of the width are squeezed: width 100 leaves 90, so a 120 px
			// label gets scaleX 0.75 and is remeasured for centring.
			if (textWidth > availableLengthForText) {
				paintText.setTextScaleX(availableLengthForText / textWidth);
				textWidth = paintText.measureText(this.getText().toString());
			}
			if(this.leftAlign) {
				canvas.drawText(this.getText().toString(), (h >> 2), (h * 0.5f) + (h/6f), paintText);
			} else {
				canvas.drawText(this.getText().toString(), (this.getWidth() - textWidth) * 0.5f, (h * 0.5f) + (h/6f), paintText);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// An exact width, as a parent may impose, is kept as given.
			if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				int h = (int) ( MeasureSpec.getSize(heightMeasureSpec) * GenericConsts.BUTTON_HEIGHT_RATIO);
				Paint paintText = new Paint();
				paintText.setAntiAlias(true);
				paintText.setTextSize(h / 2f);
				// Width becomes 1.5 times the larger of label width and height spec, e.g. height
				// 32 with a 20 px label gives 48, with a 60 px label 90.
				int w = (int) paintText.measureText(this.getText().toString());
				if(w < MeasureSpec.getSize(heightMeasureSpec)) {
					w = MeasureSpec.getSize(heightMeasureSpec);
				}
				super.onMeasure(MeasureSpec.makeMeasureSpec(w*3/2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
			}
	}

}
