package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.data.MozzoMzFile;

/**
 * SurfaceView that plays component.link with a MediaPlayer, fits the video inside the parent while
 * keeping its ratio, and toggles the playback controls on tap.
 */
public class MozzoFullscreenRealVideoView extends SurfaceView implements MozzoGestureListener,
MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener
{
	private MediaPlayer player;

	private MozzoIAC_Video component;
	
	private boolean loaded;
	private int bufferPercent = 0;
	
	private MediaController controller;
	
	public MozzoGestureFilter gestureFilter;
	
	public MozzoFullscreenRealVideoView(Context context, MozzoIAC_Video comp)
	{
		super(context);		
		// Gestion du swipe
		gestureFilter = new MozzoGestureFilter((Activity)context, this);
	    // Récup IAC
	    component = comp;
	    loaded = false;

	    // Older Android versions require push buffers for MediaPlayer output; newer ones set this
	    // type automatically.
	    getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    getHolder().addCallback(this);
	}

	@Override
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
	}

	@Override
	public void onDoubleTap(float x, float y)
	{
	}

	@Override
	public void onTouchDown(float x, float y)
	{
	}
	
	@Override
	public void onScroll(float x, float y, float start_x, float start_y)
	{
	}

	@Override
	public void onSingleTap(float x, float y)
	{
	}
	
	@Override
	public void onScale(float focusX, float focusY, float scaleFactor)
	{
	}
	
	public void unload()
	{
		if (player != null)
		{
			player.stop();
			player.release();
		}
		destroyDrawingCache();
	}
	
	// Fonction appelée lorsque le mediaplayer a changé de taille
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// Forces a re-measure at the parent's size, so onMeasure refits the surface to the new
		// video size.
		measure(MeasureSpec.makeMeasureSpec(((View)getParent()).getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(((View)getParent()).getHeight(), MeasureSpec.EXACTLY));
	}
	
	// Fonction appelée lorsqu'une measure est demandée
	// Utile lors du onSizeChanged de la video
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Si on a bien un media player d'instancié...
		if (player != null)
		{
			// ... on récupère la taille de la vue parente
			int nParentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int nParentHeight = MeasureSpec.getSize(heightMeasureSpec);
			// On récupère ensuite la taille de la vidéo
			float nWidth = player.getVideoWidth();
			float nHeight = player.getVideoHeight();
			// On l'adapte pour qu'elle puisse rentrer dans la view
			int nAdaptedHeight = nParentHeight;
			// Fit to the height first, then to the width if too wide: in an 800x480 parent, a
			// 1920x1080 video gives width 853, which exceeds 800, so it becomes 800x450.
			int nAdaptedWidth = (int)(nAdaptedHeight*nWidth/nHeight);
			if (nAdaptedWidth > nParentWidth)
			{
				nAdaptedWidth = nParentWidth;
				nAdaptedHeight = (int)(nAdaptedWidth*nHeight/nWidth);
			}
			// Puis on la redimensionne pour prendre la place allouée à la view
			getHolder().setFixedSize(nAdaptedWidth, nAdaptedHeight);
			// Et on fait appel à la fonction par défaut avec les nouvelles valeurs
			super.onMeasure(MeasureSpec.makeMeasureSpec(nAdaptedWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(nAdaptedHeight, MeasureSpec.EXACTLY));
		}
		// Si le media player n'est pas instancié, on sauvegarde la taille imposée par la view parente
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// De plus, si l'objet n'a pas été précédemment chargé... on lance la vidéo !
		if (!loaded && player != null)
		{
			player.start();
			loaded = true;
		}
	}
	
	@Override
	public void onTouchUp()
	{
		if (controller != null)
		{
			if (controller.isShowing())
				controller.hide();
			else
				controller.show(0);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	// Création du surface
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Si la vidéo n'a pas encore été chargée, on la charge
		if (!loaded)
		{
			// On instancie le player sur la surface et on lui assigne son url
			player = new MediaPlayer();
			player.setDisplay(getHolder());
			try
			{
			    player.setDataSource(getContext(), Uri.parse(videoLink()));
			}
			catch (Exception e)
			{
			    // On failure, the video error dialog is shown on the owning activity and setup stops here.
			    Log.e("MOZZO", "Caught exception while setting video datasource", e);
			    ((Activity)getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
				return;
			}
			try
			{
			    player.prepare();
			}
			catch (Exception e)
			{
			    Log.e("MOZZO", "Caught exception while setting the video player to prepared state", e);
			    ((Activity)getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
				return;
			}
			player.setOnBufferingUpdateListener(this);
			player.setOnVideoSizeChangedListener(this);
			player.setOnPreparedListener(this);
		}
		// Back from the background, the loaded player is shown on the new surface.
		else if (player != null)
			player.setDisplay(holder);
	}

	/**
	 * The video the inline view plays: the stream of a Kewego video, a file of the interactivities
	 * zip unpacked in the temporary folder, or the link itself.
	 */
	private String videoLink() throws Exception
	{
		if (component.plateforme.equals("Kewego"))
			return component.getKewegoStreamURL();
		if (component.link.startsWith("http://"))
			return component.link;
		MozzoMzFile mzFile = MozzoBitmapManager.instance.mzFile;
		return MozzoFileProxy.unzipInTempDir(mzFile.contentId + "_tmp", mzFile.iaZipFile, mzFile.iaZipFile.getEntry(component.link)).getAbsolutePath();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	// Une fois préparé...
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// On prépare les videocontrols
		controller = new MediaController(getContext());
		controller.setMediaPlayer(this);
		controller.setAnchorView(this);
		
		// Posted so that the controller is shown from the UI queue after this callback returns.
		post(new Runnable()
		{
			@Override
			public void run() {
				controller.setEnabled(true);
				controller.show();
			}
		});
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
	public int getBufferPercentage()
	{
		return bufferPercent;
	}

	@Override
	public int getAudioSessionId()
	{
		return player != null ? player.getAudioSessionId() : 0;
	}

	@Override
	public int getCurrentPosition()
	{
		// The media controls call these only after onPrepared has created them, so by then a
		// player exists.
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration()
	{
		return player.getDuration();
	}

	@Override
	public boolean isPlaying()
	{
		return player.isPlaying();
	}

	@Override
	public void pause()
	{
		player.pause();
	}

	@Override
	public void seekTo(int pos)
	{
		player.seekTo(pos);
	}

	@Override
	public void start()
	{
		player.start();
	}

	// Mise à jour du buffering
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
			bufferPercent = percent;
	}
}
