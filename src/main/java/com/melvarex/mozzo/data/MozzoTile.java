package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoBitmap;

/**
 * One 256x256 tile of a page's HD image. offset is relative to the page's hd_offset in the .mz
 * file, size is the tile's byte count there; bmp is set and cleared by MozzoBitmapManager.
 */
public class MozzoTile
{
	public int offset;
	public int size;
	public MozzoBitmap bmp = null;

	public MozzoTile(int offset, int size)
	{
		this.offset = offset;
		this.size = size;
	}
}
