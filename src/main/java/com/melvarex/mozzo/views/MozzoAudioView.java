package com.melvarex.mozzo.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Audio;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.File;
import java.io.IOException;

/**
 * View component used in order to play audio contained into a MozzoIAInteractiveComponent.<br><br>
 * This class has no graphic representation in addition to its audio played. It is to note that
 * it currently doesn't support audio input touch event (scrolling, swiping, etc...).
 */
public class MozzoAudioView extends RelativeLayout implements MozzoIACView
{
  /** Boolean set to true if the audio is playing, false else */
  public boolean playing;
  /** Sound player that are used to stream the component */
  public MediaPlayer player;
  /** Component represented by the view */
  private MozzoIAC_Audio component;
  /** Mozzo Magazine view containing the current page */
  private MozzoMagView magView;
  /** Page containing the represented component */
  private MozzoPage page;

  /**
   * Construct a new Mozzo audio view associated to a Mozzo component.
   * 
   * @param context
   *          Current context, used by Android to access resources, server...
   * @param mPage Page containing component represented by this view
   * @param component
   *          MozzoIAC_Audio component that describe to this object. Mustn't be null.
   * @param magView
   *          MozzoMagazine view that contain the component.
   */
  public MozzoAudioView(Context context, MozzoPage mPage, MozzoIAC_Audio component, MozzoMagView magView)
  {
    super(context);

    this.component = component;
    this.magView = magView;
    this.page = mPage;
    playing = false;
    player = null;

    // Create media player
    player = new MediaPlayer();
    try
    {
      if (component.URL.startsWith("http://") || component.URL.startsWith("https://"))
      {
        player.setDataSource(component.URL);
      }
      else
      {
        File file = MozzoFileProxy.unzipInTempDir(magView.mzFile.contentId + "_tmp", magView.mzFile.iaZipFile,
            magView.mzFile.iaZipFile.getEntry(component.URL));
        // Send Zip contents to player
        player.setDataSource(file.getAbsolutePath());
      }
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // prepare() is synchronous, so construction blocks until the source is ready, including
      // network access for streams. Playback starts immediately.
      player.prepare();
      player.start();
    }
    catch (IllegalArgumentException e)
    {
      // A null player means no playback is active, and unload checks for it.
      player.release();
      player = null;
    }
    catch (IllegalStateException e)
    {
      player.release();
      player = null;
    }
    catch (IOException e)
    {
      player.release();
      player = null;
    }
  }

  @Override
  public void unload()
  {
    if (player != null)
    {
      // The player is stopped, then released, then set to null, so a second unload skips this
      // block.
      player.stop();
      player.release();
      player = null;
    }
    // This removes the file unpacked by the constructor, using the same temp directory and entry
    // name.
    if (!component.URL.startsWith("http://"))
    {
      File file = MozzoFileProxy.getFileInTempDir(magView.mzFile.contentId + "_tmp", component.URL);
      // Verify if this file already exist
      if (file.exists())
      {
        file.delete();
      }
    }
    this.destroyDrawingCache();
  }

  @Override
  public void layout()
  {
    // Nothing to do

  }

  @Override
  public MozzoIAComponent getComponent()
  {
    return component;
  }

  @Override
  public MozzoPage getPage()
  {
    return page;
  }

  @Override
  public void setEffectInterpolation(float interpolation)
  {
    // Nothing to do

  }

  @Override
  public boolean acceptScroll()
  {
    return false;
  }

  @Override
  public boolean acceptSwipe()
  {
    return false;
  }

  @Override
  public boolean acceptScale()
  {
    return false;
  }

  @Override
  public boolean acceptDoubleTap()
  {
    return false;
  }

  @Override
  public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
  {
    return false;
  }

  @Override
  public boolean onDoubleTap(float x, float y)
  {
    return false;
  }

  @Override
  public boolean onScroll(float distanceX, float distanceY, float originX, float originY)
  {
    return false;
  }

  @Override
  public boolean onSingleTap(float x, float y)
  {
    return false;
  }

  @Override
  public boolean onScale(float x, float y, float factor)
  {
    // Nothing to do
    return false;
  }

  @Override
  public boolean acceptTouchUp()
  {
    return false;
  }

  @Override
  public boolean acceptTouchDown()
  {
    return false;
  }

  @Override
  public boolean onTouchUp()
  {
    return false;
  }

  @Override
  public boolean onTouchDown(float x, float y)
  {
    return false;
  }

  @Override
  public MozzoBitmap getMasking()
  {
    // Nothing to do
    return null;
  }

  @Override
  public void setMasking(MozzoBitmap mBmp)
  {
    // Nothing to do

  }

}
