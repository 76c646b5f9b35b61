/*
 * Keeps one process-wide cache of decoded bitmaps read from an MZ file at byte offsets, from zip
 * entries, from app resources and from files on external storage, under a byte budget held in
 * available. Each get method first ages every cached entry by raising its count, then returns a
 * matching entry with its count restored. Otherwise it measures the decoded size with a
 * bounds-only decode, evicts unlocked entries until the size fits, then decodes, registers and
 * locks the new entry. Eviction and unloading recycle the bitmap and clear the links that tiles,
 * pages and views hold to it. Public methods are synchronized on the instance, and reads of the
 * shared MZ stream also hold MozzoMzFile.lockMZFile.
 */
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MozzoBitmapManager {

	/*
	 * count : nombre de demandes de bitmaps depuis la dernière utilisation de
	 * ce bitmap. Tant qu'on atteint pas la taille limite, on charge en memoire
	 * les bitmaps ; lorsqu'on atteint cette limite, on supprime de la memoire
	 * le bitmap qui a le plus grand count et la plus grande taille
	 */
	public Context context;

	/**
	 * Cached entries in load order; source tells which key identifies each one: 0 is a zip entry
	 * name, 1 an MZ offset, 2 a resource ID kept in offset, 3 a file name.
	 */
	private ArrayList<MozzoBitmap> bitmaps;
	/**
	 * Bytes of budget left; loads subtract uncompressedSize and unloadImpl adds it back, and it
	 * can go negative because linkToComponent charges without checking room.
	 */
	public int available;
	/**
	 * Any bitmap whose measured size is at least MAX_SIZE is refused outright, so this must be set
	 * above the expected bitmap sizes before loads can succeed.
	 */
	public int MAX_SIZE = 0;
	public MozzoMzFile mzFile = null;

	private MozzoBitmapManager() {
		bitmaps = new ArrayList<MozzoBitmap>();
		// Field initialisers run before this body, so available starts from MAX_SIZE's initial 0;
		// raising MAX_SIZE later leaves available unchanged unless it is set too.
		available = MAX_SIZE;
	}

	/**
	 * Created eagerly when the class initialises, and the only instance, since the constructor is
	 * private.
	 */
	public static MozzoBitmapManager instance = new MozzoBitmapManager();

	/**
	 * Returns the cached or newly decoded bitmap for the MZ bytes at offset, locked; size is the
	 * encoded length to read. A fresh load is also linked to tile and to page's mini or full
	 * thumbnail slot, so unloadImpl can later clear them. Returns null when the image is too big,
	 * cannot be made to fit, or fails to decode.
	 */
	public synchronized MozzoBitmap getFromMz(int offset, int size, MozzoTile tile, MozzoPage page, boolean mini)
			throws IOException {
		// Probes the shared stream with a one-byte read and reopens it from contentId + ".mz" in
		// the storage directory if that throws; the consumed byte is harmless because each read
		// repositions the channel first.
		try {
			mzFile.fileStream.read();
		} catch (IOException e) {
			File toOpen = MozzoFileProxy.getFile(mzFile.contentId + ".mz");
			mzFile.fileStream = new FileInputStream(toOpen);
		}
		MozzoBitmap returnedBitmap = null;
		// on augmente le count de tout le monde
		for (MozzoBitmap bitmap : bitmaps)
			++bitmap.count;

		int bmpSize = 0;

		// on cherche si le bmp est déjà chargé en memoire
		for (MozzoBitmap bitmap : bitmaps) {
			// A hit is keyed by offset alone under source 1, and the decrement undoes the rise
			// just applied, so its count stays as it was.
			if (bitmap.source == 1 && bitmap.offset == offset) {
				returnedBitmap = bitmap;
				--returnedBitmap.count;
				returnedBitmap.lock = true;
				return returnedBitmap;
			}
		}

		// retrieving the size of the bitmap to load
		bmpSize = getBmpSizeFromMz(offset, size);

		// Example: a 1024x768 image measures 1024*768*4 = 3145728 bytes; with MAX_SIZE at 3000000
		// it is refused here without evicting anything.
		if (bmpSize >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
			returnedBitmap = null;
		} else {
			try {
				// freeUpSomeBmp throws when only locked entries remain; no entry has been created
				// yet, so returning null leaves no partial entry behind.
				if (available - bmpSize < 0) {
					freeUpSomeBmp(bmpSize);
				}
			} catch (Exception e) {
				Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
				return null;
			}

			MozzoBitmap mBmp = new MozzoBitmap();
			mBmp.source = 1;
			mBmp.offset = offset;
			mBmp.count = 0;
			// The budget is charged with the bounds estimate rather than the decoded bitmap's real
			// byte count, so unloadImpl returns exactly what was taken.
			mBmp.uncompressedSize = bmpSize;
			try {
				// getBmpFromMz turns an OutOfMemoryError into a plain Exception, which lands in
				// the catch below.
				mBmp.bmp = getBmpFromMz(offset, size);
			} catch (Exception e) {
				Log.e("MOZZO",
						"Exception caught while getting bitmap from mz (probably because of an OutOfMemory)",
						e);
				return null;
			}
			// Bytes that are no image decode to null, as in the zip and file loads.
			if (mBmp.bmp == null)
				return null;
			mBmp.width = mBmp.bmp.getWidth();
			mBmp.height = mBmp.bmp.getHeight();
			if (tile != null) {
				mBmp.tile = tile;
				tile.bmp = mBmp;
			}
			if (page != null) {
				mBmp.page = page;
				mBmp.mini = mini;
				if (mini)
					page.mtb_bitmap = mBmp;
				else
					page.tb_bitmap = mBmp;
			}

			available -= mBmp.uncompressedSize;

			bitmaps.add(mBmp);
			// Locked so eviction passes skip it until it is unloaded.
			mBmp.lock = true;

			returnedBitmap = mBmp;
		}

		return returnedBitmap;
	}

	/**
	 * Same lookup-or-load as getFromMz but keyed by entry name only, whichever zip is passed; a
	 * null toOpen means the MZ's own zip. Entries loaded here are not linked to tiles or pages.
	 */
	public synchronized MozzoBitmap getFromZip(String srcFile, ZipFile toOpen)
			throws IOException {
		MozzoBitmap returnedBitmap = null;
		if (toOpen == null) {
			toOpen = mzFile.iaZipFile;
			// getEntry throws IllegalStateException once the ZipFile has been closed, which is the
			// signal to reopen it.
			try {
				toOpen.getEntry(srcFile);
			} catch (IllegalStateException e) {
				mzFile.reopenZip();
				toOpen = mzFile.iaZipFile;
			}
		}

		for (MozzoBitmap bitmap : bitmaps)
			++bitmap.count;

		int bmpSize = 0;

		// if the bitmap is already loaded in memory
		for (MozzoBitmap bitmap : bitmaps) {
			if (bitmap.source == 0 && bitmap.name.equals(srcFile)) {
				returnedBitmap = bitmap;
				--returnedBitmap.count;
				returnedBitmap.lock = true;
				return returnedBitmap;
			}
		}
		// retrieving the size of the bitmap to load
		bmpSize = getBmpSizeFromZip(srcFile, toOpen);

		if (bmpSize >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			returnedBitmap = null;
		} else {
			try {
				if (available - bmpSize < 0) {
					freeUpSomeBmp(bmpSize);
				}
			} catch (Exception e) {
				Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
				return null;
			}

			MozzoBitmap mBmp = new MozzoBitmap();
			mBmp.source = 0;
			mBmp.name = srcFile;
			mBmp.count = 0;
			mBmp.uncompressedSize = bmpSize;

			mBmp.bmp = getBmpFromZip(srcFile, toOpen);
			// A failed decode returns before available or the list change, though entries evicted
			// above stay evicted.
			if (mBmp.bmp == null)
				return null;
			mBmp.width = mBmp.bmp.getWidth();
			mBmp.height = mBmp.bmp.getHeight();

			available -= mBmp.uncompressedSize;

			bitmaps.add(mBmp);
			mBmp.lock = true;

			returnedBitmap = mBmp;
		}

		return returnedBitmap;
	}

	public synchronized void freeUpSomeBmpSync(int nbrToFree) throws Exception {
		freeUpSomeBmp(nbrToFree);
	}

	/**
	 * Unloads unlocked entries until available covers nbrToFree, where -1 means free every
	 * unlocked entry. Each pass picks the unlocked entry with the highest count, breaking ties by
	 * larger uncompressedSize, and otherwise keeps the first one found.
	 */
	private void freeUpSomeBmp(int nbrToFree) throws Exception {
		while (nbrToFree == -1 || available - nbrToFree < 0) {
			Iterator<MozzoBitmap> i = bitmaps.iterator();
			MozzoBitmap bitmapToFree = null;
			while (i.hasNext()) {
				MozzoBitmap bmp = i.next();
				// Example: unlocked A (count 3, 100 bytes), unlocked B (count 3, 200 bytes),
				// locked C (count 5): A is taken first, B replaces it on the size tie, C is
				// skipped, so B is freed.
				if (bitmapToFree == null && !bmp.lock) {
					bitmapToFree = bmp;
				} else if (bitmapToFree != null && bitmapToFree.count < bmp.count && !bmp.lock) {
					bitmapToFree = bmp;
				} else if (bitmapToFree != null &&
						bitmapToFree.count == bmp.count &&
						bitmapToFree.uncompressedSize < bmp.uncompressedSize &&
						!bmp.lock) {
					bitmapToFree = bmp;
				}
			}
			// Every remaining entry is locked or the list is empty.
			if (bitmapToFree == null) {
				if (nbrToFree != -1)
					throw new Exception("Cannot free more memory");
				else {
					// we made the GC work until no memory is needed
					System.gc();
					// Switching to 0 keeps the loop going only while available is negative; if it
					// still is, the next pass finds nothing and throws.
					nbrToFree = 0;
					try {
						Thread.sleep(10);
						continue;
					} catch (InterruptedException e) {
						Log.e("MOZZO",
								"Interrupted Exception caught when freeing some bitmap memory",
								e);
						continue;
					}
				}
			}
			// La taille a été mise à jour dans la fonction unloadImpl
			unloadImpl(bitmapToFree);
		}
	}

	// -- bitmap loading
	private Bitmap getBmpFromZip(String srcFile, ZipFile toOpen)
			throws IOException {
		Bitmap bmp = null;
		try {
			// A failed decode gives null from BitmapFactory and an OutOfMemoryError is turned into
			// null too; IOExceptions from opening the entry propagate.
			ZipEntry ze = toOpen.getEntry(srcFile);
			InputStream is = toOpen.getInputStream(ze);
			bmp = BitmapFactory.decodeStream(is, null, null);
			is.close();
		} catch (OutOfMemoryError e) {
			Log.e("MOZZO", "OutOfMemoryError caught while loading bitmap from zip",
					e);
			bmp = null;
		}
		return bmp;
	}

	private int getBmpSizeFromZip(String srcFile, ZipFile toOpen)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads just the dimensions without allocating pixels; 4 bytes per
		// pixel matches 32-bit ARGB.
		options.inJustDecodeBounds = true;
		ZipEntry ze = toOpen.getEntry(srcFile);
		InputStream is = toOpen.getInputStream(ze);
		BitmapFactory.decodeStream(is, null, options);
		is.close();
		return options.outWidth * options.outHeight * 4;
	}

	/**
	 * Reads the toRead encoded bytes at offset and decodes only their bounds.
	 */
	private int getBmpSizeFromMz(int offset, int toRead) throws IOException {
		// sert à obtenir la taille (en memoire)
		// du bitmap
		byte[] carray = new byte[toRead];

		// The channel and the stream share one file position, so positioning and reading must
		// happen together under the shared lock, or another reader could move it in between.
		synchronized (MozzoMzFile.lockMZFile) {
			FileInputStream fileStream = mzFile.fileStream;

			FileChannel mzFileChannel = fileStream.getChannel();

			try {
				mzFileChannel.position(offset);
				fileStream.read(carray, 0, toRead);
			} catch (IOException e) {
				Log.e("MOZZO",
						"IOException while loading bitmap from mz to get info on it",
						e);
				throw e;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(carray, 0, carray.length, options);
		return options.outWidth * options.outHeight * 4;
	}

	/**
	 * Reads the same bytes again for the full decode; the buffer is allocated inside the try so an
	 * OutOfMemoryError from either step becomes an Exception.
	 */
	private Bitmap getBmpFromMz(int offset, int toRead) throws IOException,
			Exception {
		Bitmap bmp = null;
		try {
			byte[] carray = new byte[toRead];
			synchronized (MozzoMzFile.lockMZFile) {
				FileInputStream fileStream = mzFile.fileStream;

				FileChannel mzFileChannel = fileStream.getChannel();

				try {
					mzFileChannel.position(offset);
					fileStream.read(carray, 0, toRead);
				} catch (IOException e) {
					Log.e("MOZZO",
							"IOException caught while loading bitmap from mz",
							e);
					throw e;
				}
			}
			bmp = BitmapFactory.decodeByteArray(carray, 0, carray.length);
		} catch (OutOfMemoryError e) {
			Log.e("MOZZO",
					"OutOfMemoryError caught while loading bitmap from mz", e);
			throw new Exception("OutOfMemory");
		}

		return bmp;
	}

	/**
	 * Clears the lock before unloading, though unloadImpl itself ignores the lock and removes the
	 * entry regardless.
	 */
	public synchronized void unload(MozzoBitmap tb) {
		tb.lock = false;
		unloadImpl(tb);
	}

	public synchronized void purgeMZ_Zip() {
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		// Collected first because unloadImpl removes from bitmaps, which would make the live
		// iterator throw ConcurrentModificationException.
		ArrayList<MozzoBitmap> tilesToUnload = new ArrayList<MozzoBitmap>();
		while (i.hasNext()) {
			MozzoBitmap bmp = i.next();
			// Only zip and MZ entries are purged, locked or not; resource and file entries stay.
			if (bmp.source == 0 || bmp.source == 1) {
				tilesToUnload.add(bmp);
			}
		}
		Iterator<MozzoBitmap> i2 = tilesToUnload.iterator();
		while (i2.hasNext()) {
			MozzoBitmap bmp = i2.next();
			unloadImpl(bmp);
		}

		System.gc();
	}

	/**
	 * Lookup without loading: unlike the get methods it leaves every count unchanged, but it still
	 * locks the match.
	 */
	public synchronized MozzoBitmap findFromZip(String srcFile) {
		Iterator<MozzoBitmap> i = bitmaps.iterator();
		while (i.hasNext()) {
			MozzoBitmap bmp = i.next();
			if (bmp.source == 0 && bmp.name.equals(srcFile)) {
				bmp.lock = true;
				return bmp;
			}
		}
		return null;
	}

	/**
	 * Returns the entry's size to the budget, recycles its pixels and marks it recycled so
	 * lockBitmap refuses it, drops the back-references held by its tile, page slot and view, then
	 * removes it from the list, which does nothing for entries never listed.
	 */
	private void unloadImpl(MozzoBitmap tb) {
		available += tb.uncompressedSize;
		tb.bmp.recycle();
		tb.recycled = true;
		if (tb.tile != null)
			tb.tile.bmp = null;
		if (tb.page != null) {
			if (tb.mini)
				tb.page.mtb_bitmap = null;
			else
				tb.page.tb_bitmap = null;
		}
		if (tb.component != null) {
			tb.component.setMasking(null);
		}
		bitmaps.remove(tb);
	}

	/**
	 * Wraps a bitmap the caller already decoded and sets it as view's mask. The wrapper is never
	 * added to the list, so eviction never selects it, and unload is what returns its size to the
	 * budget.
	 */
	public synchronized MozzoBitmap linkToComponent(Bitmap bmp,
			MozzoIACView view) {
		MozzoBitmap mBmp = new MozzoBitmap();
		mBmp.bmp = bmp;
		mBmp.width = bmp.getWidth();
		mBmp.height = bmp.getHeight();
		mBmp.uncompressedSize = mBmp.width * mBmp.height * 4;
		mBmp.component = view;
		available -= mBmp.uncompressedSize;
		view.setMasking(mBmp);
		mBmp.lock = true;

		return mBmp;
	}

	/**
	 * Throws when context or its resources are missing; getFromResources turns that into null, so
	 * getBmpFromResource is only reached with a context.
	 */
	private int getBmpSizeFromResource(int drawID) throws Exception {
		if (context == null || context.getResources() == null)
			throw new Exception("Exception caught while getting resources");
		InputStream is = context.getResources().openRawResource(drawID);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		close(is);
		return options.outWidth * options.outHeight * 4;
	}

	private Bitmap getBmpFromResource(int drawID) {
		Bitmap bmp = null;
		try {
			InputStream is = context.getResources().openRawResource(drawID);
			bmp = BitmapFactory.decodeStream(is);
			close(is);
		} catch (OutOfMemoryError e) {
			Log.e("MOZZO", "OutOfMemory when getting bitmap from resource");
			bmp = null;
		}
		return bmp;
	}

	/**
	 * Keyed by file name under source 3; a missing file surfaces as FileNotFoundException from the
	 * size probe rather than as null.
	 */
	public synchronized MozzoBitmap getFromHD(String name) throws FileNotFoundException {
		MozzoBitmap returnedBitmap = null;

		// on augmente le count de tout le monde
		for (MozzoBitmap bitmap : bitmaps)
			++bitmap.count;

		int bmpSize = 0;

		// on cherche si le bmp est déjà chargé en memoire
		for (MozzoBitmap bitmap : bitmaps) {
			if (bitmap.source == 3 && bitmap.name.equals(name)) {
				returnedBitmap = bitmap;
				--returnedBitmap.count;
				returnedBitmap.lock = true;
				return returnedBitmap;
			}
		}

		// retrieving the size of the bitmap to load
		bmpSize = getBmpSizeFromHD(name);

		if (bmpSize >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from HD");
			returnedBitmap = null;
		} else {
			try {
				if (available - bmpSize < 0) {
					freeUpSomeBmp(bmpSize);
				}
			} catch (Exception e) {
				Log.i("MOZZO", "Not enough memory to load bitmap from HD");
				return null;
			}

			MozzoBitmap mBmp = new MozzoBitmap();
			mBmp.name = name;
			mBmp.source = 3;
			mBmp.count = 0;
			mBmp.uncompressedSize = bmpSize;

			mBmp.bmp = getBmpFromHD(name);
			if (mBmp.bmp == null) {
				returnedBitmap = null;
			} else {
				mBmp.width = mBmp.bmp.getWidth();
				mBmp.height = mBmp.bmp.getHeight();
				available -= mBmp.uncompressedSize;
				bitmaps.add(mBmp);
				mBmp.lock = true;
				returnedBitmap = mBmp;
			}
		}

		return returnedBitmap;
	}

	private int getBmpSizeFromHD(String path) throws FileNotFoundException {
		InputStream is;
		// Resolved under the storage directory, so path is relative to it.
		File f = MozzoFileProxy.getFile(path);
		is = new FileInputStream(f);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		close(is);
		return options.outWidth * options.outHeight * 4;
	}

	private Bitmap getBmpFromHD(String path) throws FileNotFoundException {
		Bitmap bmp = null;
		try {
			InputStream is;
			File f = MozzoFileProxy.getFile(path);
			is = new FileInputStream(f);
			bmp = BitmapFactory.decodeStream(is);
			close(is);
		} catch (OutOfMemoryError e) {
			System.out.println(e);
			bmp = null;
		}
		return bmp;
	}

	/**
	 * Closes a stream once read; a failed close loses nothing that was read.
	 */
	private static void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			Log.e("MOZZO", "IOException caught while closing a bitmap stream", e);
		}
	}

	public synchronized MozzoBitmap getFromResources(int drawID) {
		for (MozzoBitmap bitmap : bitmaps)
			++bitmap.count;

		int bmpSize = 0;

		MozzoBitmap intoBitmap = null;
		for (MozzoBitmap bitmap : bitmaps) {
			// The resource ID sits in offset, so source 2 is what keeps it apart from an MZ entry
			// at the same offset.
			if (bitmap.source == 2 && bitmap.offset == drawID) {
				intoBitmap = bitmap;
				--intoBitmap.count;
				intoBitmap.lock = true;
				return intoBitmap;
			}
		}
		try {
			bmpSize = getBmpSizeFromResource(drawID);
		} catch (Exception e) {
			return null;
		}

		if (bmpSize >= MAX_SIZE) {
			Log.i("MOZZO", "Not enough memory to load bitmap from resources");
			intoBitmap = null;
		} else {
			try {
				if (available - bmpSize < 0) {
					freeUpSomeBmp(bmpSize);
				}
			} catch (Exception e) {
				Log.i("MOZZO",
						"Not enough memory to load bitmap from resources");
				return null;
			}

			MozzoBitmap mBmp = new MozzoBitmap();
			mBmp.source = 2;
			mBmp.offset = drawID;
			mBmp.count = 0;
			mBmp.uncompressedSize = bmpSize;

			mBmp.bmp = getBmpFromResource(drawID);
			if (mBmp.bmp == null)
				return null;
			mBmp.width = mBmp.bmp.getWidth();
			mBmp.height = mBmp.bmp.getHeight();

			available -= mBmp.uncompressedSize;

			bitmaps.add(mBmp);
			mBmp.lock = true;

			intoBitmap = mBmp;
		}

		return intoBitmap;
	}

	/**
	 * Re-locks an entry the caller already holds; a recycled one yields null so its freed pixels
	 * are not used again.
	 */
	public synchronized MozzoBitmap lockBitmap(MozzoBitmap b) {
		if (b.recycled)
			return null;
		b.lock = true;
		return b;
	}
}
