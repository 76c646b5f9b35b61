/*
 * Draws over the whole view an optional shade, then a rounded gradient panel sized to fit two
 * lines of text: the application label and the version name. onSingleTap ignores where the tap
 * lands and asks LibraryController to close the popup.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Overlay behind the store's info button: a panel naming the application and its version over
 * the shaded screen. A tap anywhere closes it.
 */
public class InfoPopup extends View {
	private LibraryController controller;

	public InfoPopup(Context context, LibraryController controller) {
		super(context);
		this.controller = controller;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
		}

		String[] lines = { getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString(), version() };
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);
		// The text size is a twentieth of the shorter side: on a 720 by 1280 view it is 36.
		textPaint.setTextSize((getWidth() < getHeight() ? getWidth() : getHeight()) / 20f);
		// The panel is 30% wider than the longer line and four text sizes tall, so with size 36 it
		// is 144 high and centred on the view.
		float w = Math.max(textPaint.measureText(lines[0]), textPaint.measureText(lines[1])) * 1.3f;
		float h = textPaint.getTextSize() * 4;
		RectF panel = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);

		Paint panelPaint = new Paint();
		panelPaint.setAntiAlias(true);
		panelPaint.setShader(new LinearGradient(0, panel.top, 0, panel.bottom, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(panel, 16, 16, panelPaint);

		// Baselines sit 1.6 and 3.0 text sizes below the panel top, 57.6 and 108 for size 36, both
		// inside the 144-high panel.
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], (getWidth() - textPaint.measureText(lines[i])) / 2, panel.top + textPaint.getTextSize() * (1.6f + 1.4f * i), textPaint);
	}

	private String version() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty second line instead of failing the draw.
			return "";
		}
	}

	public void onSingleTap(float x, float y) {
		controller.closeInfoPopup();
	}
}
