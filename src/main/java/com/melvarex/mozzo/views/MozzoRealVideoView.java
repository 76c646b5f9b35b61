/*
 * Shows a page's video component inline inside the magazine view and keeps one shared view per
 * activity context. getInstance refreshes that shared view for a page and component and marks it
 * not loaded. layout() then sizes the view, adds a VideoView, and for non-rectangular zones adds a
 * SurfaceView on top that hides everything outside the zone shape. On the first layout after
 * getInstance it sets the video source: a platform stream URL, a direct http link, or a zip entry
 * extracted to a temp file on a background thread. unload() removes the player and releases the
 * bitmap and temp file, and playback errors close the view through magView.
 */
package com.melvarex.mozzo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipEntry;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MozzoRealVideoView extends RelativeLayout implements MozzoIACView
{
	/**
	 * Shared between calls to getInstance and replaced whenever the requested context differs.
	 */
	public static MozzoRealVideoView	instance		= null;
	public MozzoIAC_Video				component;
	public VideoView					video			= null;
	public SurfaceView					drawOver		= null;
	private File						tmpFile			= null;
	/**
	 * Guards the one-time source setup in layout(); getInstance and unload clear it so the next
	 * layout sets the source again.
	 */
	private boolean						loaded;
	public MozzoMagView					magView;
	public MozzoPage					page;
	/**
	 * Mask bitmap drawn by the overlay under hardware acceleration; each draw locks it and clears
	 * its lock flag afterwards.
	 */
	public MozzoBitmap					masking			= null;
	/**
	 * Cached by layout() and read by the overlay's draw to choose between clipping and drawing the
	 * mask bitmap.
	 */
	private boolean						hardwareAcc		= false;

	private MozzoRealVideoView(Context context)
	{
		super(context);
	}

	/**
	 * Even a reused view gets loaded reset to false, so the next layout() sets the source for the
	 * new component instead of keeping the old video.
	 */
	public static MozzoRealVideoView getInstance(Context context, MozzoPage page, MozzoIAC_Video component, MozzoMagView magView)
	{
		// A new activity, after the last one was destroyed, gets a view of its own.
		if (instance == null || instance.getContext() != context)
		{
			instance = new MozzoRealVideoView(context);
		}
		instance.page = page;
		instance.component = component;
		instance.magView = magView;
		instance.loaded = false;
		return instance;
	}

	public void unload()
	{
		if (video != null)
		{
			// Cleared before suspending so a pending zip-extraction callback sees the view as
			// unloaded and does not start playback.
			loaded = false;
			video.suspend();
			// The next layout adds a new VideoView in its place.
			removeView(video);
			video = null;
		}
		// Releases the component's foreground image if the bitmap manager currently holds it.
		MozzoBitmap foreground = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
		if (foreground != null)
		{
			MozzoBitmapManager.instance.unload(foreground);
		}
		if (tmpFile != null)
		{
			tmpFile.delete();
		}
	}

	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		
		// With hardware acceleration and a non-rectangular zone, the mask bitmap is generated up
		// front rather than clipping on each draw.
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		if (hardwareAcc && !component.zone.maskType.equals("rectangle"))
			try
			{
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			}
			catch (IOException e1)
			{
				Log.e("MOZZO", "IOException caught while generating mask for real video view");
			}

		if (video == null)
		{
			video = new VideoView(getContext());
			addView(video);
		}

		// The overlay is created only once and only for non-rectangular zones, then reused by
		// later layouts.
		if (!component.zone.maskType.equals("rectangle") && drawOver == null)
		{
			drawOver = new SurfaceView(getContext())
			{
				/**
				 * Without hardware acceleration, clips to the zone and redraws the page image
				 * around it; with hardware acceleration, draws the generated mask bitmap instead.
				 */
				@Override
				public void draw(Canvas canvas)
				{
					int nSaveCount = canvas.save();
					if (!hardwareAcc)
					{
						component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, true, 0, 0);
						try
						{
							// In landscape two pages share the screen, so each page bitmap is
							// requested at half the magazine width.
							MozzoBitmap pageBmp = page.getBitmapForSize(magView.landscape ? magView.magWidth >> 1 : magView.magWidth,
									magView.magHeight, !magView.zooming);
							if (pageBmp != null)
							{
								// Maps page coordinates to bitmap pixels; for example, a 512-wide
								// bitmap of a 1024-wide page gives 0.5, so a zone at x 200 with
								// width 100 reads source x 100 to 150.
								float wPageRatio = (float) (pageBmp.width) / (float) (magView.mzFile.width);
								float hPageRatio = (float) (pageBmp.height) / (float) (magView.mzFile.height);

								RectF srcPageRect = new RectF((int) (component.zone.xInPage * wPageRatio), (int) (component.zone.yInPage * hPageRatio),
										(int) ((component.zone.xInPage + component.zone.maskWidth) * wPageRatio),
										(int) ((component.zone.yInPage + component.zone.maskHeight) * hPageRatio));
								RectF dstPageRect = new RectF(0, 0, getWidth(), getHeight());

								Matrix matrix = new Matrix();
								matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
								canvas.drawBitmap(pageBmp.bmp, matrix, null);
								pageBmp.lock = false;
							}
							else
							{
								// Falls back to HD tiles in column-major order: row wraps at
								// hd_rows, then col advances, and each tile covers 256×256 page
								// units.
								Iterator<MozzoTile> i = page.hd_tiles.iterator();
								int col = 0;
								int row = 0;
								int tileWidth = 256;
								int tileHeight = 256;
								RectF srcPageRect = new RectF(0, 0, tileWidth - 1, tileHeight - 1);
								while (i.hasNext())
								{
									MozzoTile currentTile = i.next();
									Matrix matrix = new Matrix();
									float fCol = col * tileWidth;
									float fRow = row * tileHeight;
									// Draws only tiles overlapping the zone; for a zone at x 300
									// with width 100, column 0 (0–256) is skipped and column 1
									// (256–512) is drawn.
									if (component.zone.xInPage <= fCol + tileWidth && component.zone.xInPage + component.zone.maskWidth >= fCol
											&& component.zone.yInPage <= fRow + tileHeight && component.zone.yInPage + component.zone.maskHeight >= fRow)
									{
										// Offsets the tile by the zone origin and scales it by the
										// picto ratios, so column 1 lands at x −44 to 212 before
										// scaling.
										RectF dstPageRect = new RectF((-component.zone.xInPage + col * tileWidth) * magView.m_wRatioForPicto, (-component.zone.yInPage
												+ row * tileHeight)
												* magView.m_hRatioForPicto, (-component.zone.xInPage + (col + 1) * tileWidth) * magView.m_wRatioForPicto,
												(-component.zone.yInPage + (row + 1) * tileHeight) * magView.m_hRatioForPicto);

										matrix = new Matrix();
										matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);

										try
										{
											// Loads a missing tile from the mz file at hd_offset
											// plus the tile's own offset.
											if (currentTile.bmp == null)
											{
												MozzoBitmapManager.instance.getFromMz(page.hd_offset + currentTile.offset, currentTile.size, currentTile, null,
														false);
											}
											canvas.drawBitmap(currentTile.bmp.bmp, matrix, null);
											currentTile.bmp.lock = false;
										}
										catch (IOException e)
										{
											Log.e("MOZZO", "IOException caught while drawing video view mask", e);
										}
									}
									row++;
									if (row >= page.hd_rows)
									{
										row = 0;
										col++;
									}
								}
							}
						}
						catch (IOException e)
						{
							Log.e("MOZZO", "IOException caught while drawing video view mask", e);
						}
					}
					else if (hardwareAcc && !component.zone.maskType.equals("rectangle"))
					{
						if(masking == null)
						{
							try
							{
								MozzoIAC_LayoutHelper.generateMask(page, magView, component, MozzoRealVideoView.this, true);
							}
							catch (IOException e1)
							{
								Log.e("MOZZO", "IOException caught while generating mask for real video view");
							}
						}else{
							// The manager returns the bitmap to draw, so the field is replaced
							// with its result.
							masking = MozzoBitmapManager.instance.lockBitmap(masking);
						}
						
						if(masking != null)
						{
							Rect srcRectMask = new Rect(0, 0, masking.width, masking.height);
							Rect dstRectMask = new Rect(0, 0, getWidth(), getHeight());
							canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
							masking.lock = false;
						}
					}
					canvas.restoreToCount(nSaveCount);
				}
			};
			drawOver.setWillNotDraw(false);
			// Puts the overlay's surface above the video surface so the mask covers the video.
			drawOver.setZOrderOnTop(true);
			addView(drawOver);
		}
		if (video != null)
			video.layout(0, 0, getWidth(), getHeight());
		if (drawOver != null)
			drawOver.layout(0, 0, getWidth(), getHeight());

		// The close is posted to magView's thread, and returning false leaves the error unhandled
		// for VideoView's own handling.
		video.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				magView.post(new Runnable()
				{
					public void run()
					{
						magView.closeActivated(MozzoRealVideoView.this);
					}
				});
				return false;
			}
		});
		
		if (!loaded)
		{
			loaded = true;

			if (component.plateforme.equals("Kewego"))
				try
				{
					// If fetching the stream URL fails, an error dialog is shown (a no-connection
					// dialog for IO failures) and the view closes.
					video.setVideoURI(Uri.parse(component.getKewegoStreamURL()));
				}
				catch (ClientProtocolException cpe)
				{
					Log.e("MOZZO", "ClientProtocolException caught on setting kewego video url", cpe);
					((Activity) getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
					magView.closeActivated(this);
				}
				catch (JSONException je)
				{
					Log.e("MOZZO", "JSONException caught on setting kewego video url", je);
					((Activity) getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
					magView.closeActivated(this);
				}
				catch (IOException ioe)
				{
					Log.e("MOZZO", "IOException caught on setting kewego video url", ioe);
					((Activity) getContext()).showDialog(MozzoConsts.NO_CONNEXION);
					magView.closeActivated(this);
				}
			else
			{
				// Only http links are streamed directly; any other link is treated as an entry
				// name in the interaction zip.
				if (component.link.startsWith("http://"))
					video.setVideoURI(Uri.parse(component.link));
				else
				{
					// Extraction runs off the UI thread, and the result is handed back with post;
					// unload may run in between, which the loaded and video checks detect.
					Thread oZipThread = new Thread()
					{
						public void run()
						{
							ZipEntry entry = magView.mzFile.iaZipFile.getEntry(component.link);
							tmpFile = MozzoFileProxy.unzipInTempDir(magView.mzFile.contentId + "_tmp",
									magView.mzFile.iaZipFile, entry);
							post(new Runnable()
							{
								public void run()
								{
									if (loaded && video != null)
									{
										
										video.setVideoURI(Uri.fromFile(tmpFile));
										video.start();
										
									}
									// Unloaded before the file was out: nothing else deletes it.
									else if (tmpFile != null)
										tmpFile.delete();
								}
							});
						}
					};
					oZipThread.start();
					// Returns early so playback is not started before the file exists; the posted
					// runnable starts it instead.
					return;
				}
			}

			// A view closed on an error above has no video left to start.
			if (video != null)
				video.start();
		}
	}

	public void setEffectInterpolation(float factor)
	{}

	public MozzoIAComponent getComponent()
	{
		return component;
	}

	public MozzoPage getPage()
	{
		return page;
	}

	/**
	 * Of all gestures, only double tap is accepted; scroll, scale, swipe, tap and touch are
	 * declined.
	 */
	public boolean acceptScroll()
	{
		return false;
	}

	public boolean acceptScale()
	{
		return false;
	}

	public boolean acceptSwipe()
	{
		return false;
	}

	public boolean acceptDoubleTap()
	{
		return true;
	}

	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		return false;
	}

	/**
	 * Closes the inline player first, then reopens the component fullscreen.
	 */
	public boolean onDoubleTap(float x, float y)
	{
		magView.closeActivated(this);
		component.toFullscreen(page, getContext(), magView.controller, null);
		return true;
	}

	public boolean onScroll(float x, float y, float startX, float startY)
	{
		return false;
	}

	public boolean onSingleTap(float x, float y)
	{
		return false;
	}

	public boolean onScale(float x, float y, float factor)
	{
		return false;
	}
	public boolean acceptTouchUp()
	{
		return false;
	}

	public boolean acceptTouchDown()
	{
		return false;
	}

	public boolean onTouchUp()
	{
		return false;
	}

	public boolean onTouchDown(float x, float y)
	{
		return false;
	}
	
	/**
	 * Lets other code read the mask bitmap that the overlay draws under hardware acceleration.
	 */
	public MozzoBitmap getMasking(){
		return masking;
	}
	
	/**
	 * Lets other code replace that mask bitmap.
	 */
	public void setMasking(MozzoBitmap mBmp){
		masking = mBmp;
	}
}
