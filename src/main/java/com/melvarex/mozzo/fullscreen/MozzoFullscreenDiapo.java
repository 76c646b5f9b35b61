package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;

import java.lang.ref.WeakReference;

/**
 * Fullscreen activity showing the pictures of the slideshow held in the static reference.
 */
public class MozzoFullscreenDiapo extends Activity
{
	private MozzoFullscreenDiapoView view;
	/**
	 * Set this before starting the activity; it is read only in onCreate.
	 */
	public static WeakReference<MozzoIAC_Diapo> component = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me)
	{
		if (view != null && view.gestureFilter != null)
			view.gestureFilter.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Recreated after the process died, or with the component collected: nothing to show.
		if (component == null || component.get() == null)
		{
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view = new MozzoFullscreenDiapoView(this, component.get());
		setContentView(view, params);
	}

	@Override
	public void onDestroy()
	{
		if (view != null)
			view.unload();
		super.onDestroy();
	}
}
