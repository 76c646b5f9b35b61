package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Progress bar drawn like the download bar on the store covers; percent goes from 0 to 1.
 */
public class MelvarexProgressBar extends View {
	public float percent = 0;

	public MelvarexProgressBar(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		float radius = getHeight() / 2f;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
		if (percent > 0) {
			paint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
			canvas.drawRoundRect(new RectF(0, 0, getWidth() * percent, getHeight()), radius, radius, paint);
			// A lighter highlight over the upper half of the filled part.
			paint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
			canvas.drawRoundRect(new RectF(2, 2, getWidth() * percent - 2, radius), radius / 2, radius / 2, paint);
		}
		paint.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
	}
}
