package com.melvarex.mozzo.generic;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Optional skin: when set on a library view or a button, it draws in place of the default look.
 */
public interface UIDrawer {
	public void draw(Canvas canvas, boolean landscape, int width, int height);
	public void draw(Canvas canvas, boolean landscape, int width, int height, Rect rect);
	public void draw(Canvas canvas, boolean landscape, int width, int height, String text);
}
