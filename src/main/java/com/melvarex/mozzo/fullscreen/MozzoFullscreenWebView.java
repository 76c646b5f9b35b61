/*
 * Loads the component's url as soon as it is constructed, and unload destroys the WebView and its
 * drawing cache.
 */
package com.melvarex.mozzo.fullscreen;

import android.content.Context;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Web;

public class MozzoFullscreenWebView extends WebView {
	
	private MozzoIAC_Web component;
		
	public MozzoFullscreenWebView(Context context, MozzoIAC_Web component) {
		super(context);			
		
		this.component = component;			
		
		loadUrl(this.component.url); // Chargement de l'url
	}
	
	public void unload() {
		this.destroy();
		this.destroyDrawingCache();
	}
}
