package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;

import java.lang.ref.WeakReference;

/**
 * Fullscreen activity that plays the video of the component held in the static reference.
 */
public class MozzoFullscreenRealVideo extends Activity
{
	private MozzoFullscreenRealVideoView view;
	/**
	 * Set this before starting the activity; the weak reference does not keep the component alive,
	 * so get() can return null.
	 */
	public static WeakReference<MozzoIAC_Video> component = null;

	public RelativeLayout rel;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me)
	{
		// On doit signaler l'événement à la classe view qui gère tout seule...
		if (view != null && view.gestureFilter != null)
			view.gestureFilter.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	// A la création de l'activité, on crée la vue...
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sans titre, et fullscreen...
		super.onCreate(savedInstanceState);
		// Recreated after the process died, or with the component collected: nothing to show.
		if (component == null || component.get() == null)
		{
			finish();
			return;
		}
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		view = new MozzoFullscreenRealVideoView(this, component.get());
		
		rel =  new RelativeLayout(this);
		rel.setGravity(Gravity.CENTER);
		rel.addView(view);
		setContentView(rel, params);
	}
	
	@Override
	public void onDestroy()
	{
		if (view != null)
			view.unload();
		super.onDestroy();
	}
}
