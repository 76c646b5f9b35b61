/*
 * Shows a video component full screen in an activity without a title bar. The caller sets the
 * static weak reference to the component before starting the activity, and onCreate builds the
 * view from it or finishes at once if it is unset or collected. Touches reach the view's gesture
 * filter before normal dispatch, and pause, resume and destroy are passed to the view's WebView
 * methods by reflection.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MozzoFullscreenVideo extends Activity
{
	private MozzoFullscreenVideoView view;
	public static WeakReference<MozzoIAC_Video> component = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me)
	{
		if (view != null && view.gestureFilter != null)
			view.gestureFilter.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it on the view; a missing
	 * or failing method is ignored, so the call then does nothing.
	 */
	private void callHiddenWebViewMethod(String name)
	{
		if (view != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(view);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		callHiddenWebViewMethod("onPause");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		callHiddenWebViewMethod("onResume");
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view = new MozzoFullscreenVideoView(this, component.get());
		
		setContentView(view, params);
	}
	
	@Override
	public void onDestroy()
	{
		// The view is unloaded before its WebView destroy step runs.
		if (view != null)
			view.unload();
		callHiddenWebViewMethod("onDestroy");
		super.onDestroy();
	}
}
