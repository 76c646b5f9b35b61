package com.melvarex.mozzo;

import android.graphics.Bitmap;

import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;

/**
 * Cache entry owned by MozzoBitmapManager; source marks its origin: 0 zip, 1 mz, 2 resource, 3
 * file by name.
 */
public class MozzoBitmap {
	public int count;
	public Bitmap bmp;
	public int width, height;
	public MozzoTile tile;
	public MozzoIACView component;
	public String name;
	public int offset, uncompressedSize;
	public boolean mini;
	public MozzoPage page;
	public volatile boolean lock = false;
	public boolean recycled = false;
	public int source;
}
