package com.melvarex.mozzo.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoHDLoadedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A page of a Mozzo file: header offsets, the HD image split into tiles, and the two smaller
 * bitmaps "tb" and "mtb".
 */
public class MozzoPage
{
	/**
	 * Static, so one lock is shared by every page: tile loading on one page waits on addTile or
	 * unloadHD of any other page.
	 */
	static final Object HD_Lock = new Object();
	
	// Positions dans le fichier Mozzo (entêtes)
	public int hd_offset;
	public int tb_offset;
	public int mtb_offset;
	
	// Dimensions de l'image HD
	public int hd_width;
	public int hd_height;
	
	// Nombre de rangées/colonnes de tuiles pour l'image HD
	public int hd_rows;
	public int hd_columns;
	
	// Si l'image HD est en cours de chargement
	private volatile boolean hd_loading;
	// Si les tuiles HD ont été chargées
	public boolean hd_loaded;
	
	// Tuiles HD
	public ArrayList<MozzoTile> hd_tiles;
	// Taille totale des tuiles
	private int tiles_size;
	
	// Tailles des autres bitmaps
	public int tb_size;
	public int mtb_size;
	
	// Bitmaps
	public MozzoBitmap tb_bitmap;
	public MozzoBitmap mtb_bitmap;

	public ArrayList<MozzoIAComponent> components = null;
	
	public MozzoPage(int hd_offset, int hd_width, int hd_height, int hd_rows, int hd_columns)
	{
		this.hd_offset = hd_offset;
		// Both stay at -1 until set after construction; load() and the getters read them as given.
		this.tb_offset = -1;
		this.mtb_offset = -1;
		this.hd_width = hd_width;
		this.hd_height = hd_height;
		this.hd_rows = hd_rows;
		this.hd_columns = hd_columns;
		hd_loading = false;
		this.hd_loaded = false;
		this.hd_tiles = null;
		this.tiles_size = 0;
		this.tb_size = 0;
		this.mtb_size = 0;
		this.tb_bitmap = null;
		this.mtb_bitmap = null;
	}
	
	public void addTile(MozzoTile tile)
	{
		synchronized (HD_Lock)
		{
			if (hd_tiles == null)
				hd_tiles = new ArrayList<MozzoTile>();
			// tiles_size is the running sum of the sizes of every tile added.
			tiles_size += tile.size;
			hd_tiles.add(tile);
		}
	}
	
	public void loadHD(final MozzoHDLoadedListener listener)
	{
		if (!hd_loaded && !hd_loading)
		{
			// The flag is set before the thread starts, so a second call or an unloadHD that comes
			// before it runs sees the load under way.
			synchronized (HD_Lock)
			{
				hd_loading = true;
			}
			// On lance l'HD en loading sur un thread à part
			Thread oLoadHD = new Thread()
			{
				@Override
				public void run()
				{
					// On détache la liste des tuiles de la page pour pouvoir la modifier sans problèmes
					ArrayList<MozzoTile> tilesCopy;
					synchronized (HD_Lock)
					{
						// The loader walks a snapshot, so a tile added during loading does not
						// disturb its iterator and is not loaded by this run.
						tilesCopy = (ArrayList<MozzoTile>)hd_tiles.clone();
					}
					// On parcours chaque tuile...
					Iterator<MozzoTile> i = tilesCopy.iterator();
					MozzoBitmap bmp = null;
					MozzoTile currentTile;
					while (i.hasNext())
					{
						// unloadHD clears hd_loading, which stops this loop before the next tile
						// and leaves hd_loaded false.
						if (!hd_loading)
							return;
						synchronized (HD_Lock)
						{
							currentTile = i.next();
							try
							{
								// Tile offsets are relative to hd_offset: with hd_offset 1000 and
								// a tile offset of 200, the read starts at 1200.
								bmp = MozzoBitmapManager.instance.getFromMz(currentTile.offset+hd_offset, currentTile.size, currentTile, null, false);
								if (bmp != null)
									bmp.lock = false;
							}
							catch (IOException e)
							{
								// A failed tile is logged and skipped; the remaining tiles still
								// load and hd_loaded still becomes true.
								Log.e("MOZZO", "IOException while loading HD bitmap", e);
							}
						}
					}
					// An unloadHD since the last tile leaves the page unloaded.
					synchronized (HD_Lock)
					{
						if (!hd_loading)
							return;
						hd_loading = false;
						hd_loaded = true;
					}
					// The listeners are views, so they are told on the UI thread.
					if (listener != null)
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							public void run()
							{
								listener.hdLoaded();
							}
						});
				}
			};
			oLoadHD.setPriority(Thread.MIN_PRIORITY);
			oLoadHD.start();
		}
	}
	
	// On charge les tailles "tb" et "mtb" d'office
	public void load() throws IOException
	{
		MozzoBitmap bmp = MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
		if (bmp != null)
			bmp.lock = false;
		bmp = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
		if (bmp != null)
			bmp.lock = false;
	}
	
	public MozzoBitmap getMiniThumb() throws IOException
	{
		// Spins with yields until mtb_bitmap is set and locked, so it never returns null; only an
		// IOException ends the wait early.
		while (mtb_bitmap == null || !mtb_bitmap.lock)
		{
			if (mtb_bitmap == null)
				MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
			else
				MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
			Thread.yield();
		}
		return mtb_bitmap;
	}
	
	// Retourne un bitmap dont les dimensions correspondent au mieux à la taille passée en paramètres.
	// On lui passe nécessairement une taille d'image car il va rechercher des tailles prédéfinies
	// (mini thumb: moins de 400x500, thumb: moins de 800x1000)
	public MozzoBitmap getBitmapForSize(int width, int height, boolean authorizeHD) throws IOException
	{
		// Bounds are strict: 399x499 gets the mini thumb, while 400x300 or 300x500 gets the thumb.
		if (width < 400 && height < 500)
		{
			// Le bitmap 400x500 n'existe pas encore pour ce format, on le charge.
			while (mtb_bitmap == null || !mtb_bitmap.lock)
			{
				if (mtb_bitmap == null)
					MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
				else
					MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
				Thread.yield();
			}
			return mtb_bitmap;
		}
		else if ((width < 800 && height < 1000) || !authorizeHD)
		{
			// Le bitmap 800x1000 n'existe pas encore pour ce format, on le charge.
			while (tb_bitmap == null || !tb_bitmap.lock)
			{
				if (tb_bitmap == null)
					MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
				else
					MozzoBitmapManager.instance.lockBitmap(tb_bitmap);
				Thread.yield();
			}
			return tb_bitmap;
		}
		else
			return null;	// Les bitmaps HD sont gérés à part, on retourne null
	}
	
	public void unloadHD()
	{
		if (hd_loaded || hd_loading)
		{
			// Clearing the flag first lets a running loader stop at its next tile; the lock then
			// waits for a tile fetch in progress.
			hd_loading = false;
			synchronized (HD_Lock)
			{
				Iterator<MozzoTile> i = hd_tiles.iterator();
				MozzoTile currentTile;
				while (i.hasNext())
				{
					currentTile = i.next();
					if (currentTile.bmp != null)
						MozzoBitmapManager.instance.unload(currentTile.bmp);
				}
				hd_loaded = false;
			}
		}
	}
	
	public void unload()
	{
		if (tb_bitmap != null)
			MozzoBitmapManager.instance.unload(tb_bitmap);
		if (mtb_bitmap != null)
			MozzoBitmapManager.instance.unload(mtb_bitmap);
		unloadHD();
	}
}
