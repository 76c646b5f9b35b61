package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoIAC_Web;

import java.lang.ref.WeakReference;

public class MozzoFullscreenWeb extends Activity
{
	private MozzoFullscreenWebView view;
	
	/**
	 * Must be set before the activity starts, because it is read only in onCreate. The weak
	 * reference keeps this static field from holding the component alive.
	 */
	public static WeakReference<MozzoIAC_Web> component = null;
	
	/* Affiche la WebView de l'IAC en plein ecran, sans barre de titre. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Recreated after the process died, or with the component collected: nothing to show.
    	if (component == null || component.get() == null) {
    		finish();
    		return;
    	}
    	   	
    	// Must come before setContentView, or requestWindowFeature throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    	

		// Layout des widgets, on prend tout l'ecran
    	ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // WebView 
        view = new MozzoFullscreenWebView(this, component.get());                		        
        setContentView(view, params);
    }
	
	@Override
	public void onDestroy() { 
		// Releases the WebView when the activity is destroyed.
		if (view != null)
			view.unload();
		
		super.onDestroy();
	}

}
