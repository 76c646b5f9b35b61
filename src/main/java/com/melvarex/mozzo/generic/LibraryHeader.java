package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;

/**
 * Banner across the top of the library screen: a dark band with the logo in its middle.
 */
public class LibraryHeader extends View {
	public boolean landscape = false;

	public LibraryHeader(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, 0, getHeight(), 0xFF3A3A3A, 0xFF111111, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

		MozzoBitmap logo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO);
		if (logo != null) {
			// The logo keeps its ratio at 80% of the banner height.
			float scale = getHeight() * 0.8f / logo.height;
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			m.postTranslate((getWidth() - logo.width * scale) / 2, getHeight() * 0.1f);
			Paint bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			canvas.drawBitmap(logo.bmp, m, bitmapPaint);
			logo.lock = false;
		}
	}
}
