/*
 * Shows a component's video as a full-size web page. On the first measure pass that has a nonzero
 * width and height, onMeasure builds an HTML page sized to those pixels for YouTube, Vimeo or
 * BrightCove, or loads the link itself for Explicit. It then sets loaded so that later passes
 * don't reload. getTagFromLink extracts the YouTube id. The gesture callbacks are all empty, and
 * unload clears and destroys the view.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class MozzoFullscreenVideoView extends WebView implements MozzoGestureListener {
	
	/**
	 * Set after the first measure pass with a usable size, whichever platform ran, so relayouts
	 * never rebuild the page.
	 */
	private boolean loaded;
	/**
	 * Supplies link, plateforme and the BrightCove id and key read in onMeasure.
	 */
	private MozzoIAC_Video component;
	public MozzoGestureFilter gestureFilter;
	
	public MozzoFullscreenVideoView(Context context, MozzoIAC_Video component) {
		super(context);			
		// The context is cast to Activity, so passing any other Context throws ClassCastException
		// here.
		gestureFilter = new MozzoGestureFilter((Activity) context, this);
		
		this.component = component;		
		
		// Plugins serve the flash embeds, and JavaScript serves the Vimeo and BrightCove loader
		// scripts.
		getSettings().setPluginsEnabled(true);
    	getSettings().setBuiltInZoomControls(false);
		getSettings().setJavaScriptEnabled(true);
		
		loaded = false;		
        // A scale of 100 percent keeps the page's pixel sizes matched to the measured view size.
        setInitialScale(100);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);		
	}	
	
	private String getTagFromLink(){
		String tag = "";
		
		if (component.link.startsWith("http"))
		{
			// It's a youtube link
			int startBound = component.link.indexOf("v=") + 2;
			// A short link without v= ends with the id.
			if (startBound == 1)
				startBound = component.link.lastIndexOf('/') + 1;
			// The search starts at the id, so an '&' earlier in the link is not taken as its end.
			int endBound = component.link.indexOf("&", startBound);
			if (endBound == -1) endBound = component.link.length();

			tag = component.link.substring(startBound, endBound);
		}
		else{
			// Any other link is taken as already being the bare id.
			tag = component.link;
		}
		
		return tag;
	}

	@Override
	public void onScale(float x, float y, float factor) {
	}

	@Override
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
	}
	
	@Override
	public void onTouchDown(float x, float y) { }	
	
	@Override
	public void onDoubleTap(float x, float y) { }
	
	@Override
	public void onSingleTap(float x, float y) {
	}	

	@Override
	public void onTouchUp() {
	}	
	
	@Override
	public void onScroll(float x, float y, float startX, float startY) {
	}
	
	/**
	 * clearCache(false) drops only the in-memory cache and keeps disk files. After destroy, the
	 * view must not be used again.
	 */
	public void unload() {
		clearCache(false);
		this.destroy();
		this.destroyDrawingCache();
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {  
        // The page is sized from the measure specs, not from the measured result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // A spec of size zero, such as on an early unsized pass, is skipped and waits for a later
        // pass. For a 1280 by 720 spec, the div, object and embed all get 1280 by 720.
        if(!loaded && MeasureSpec.getSize(widthMeasureSpec) != 0 && MeasureSpec.getSize(heightMeasureSpec) != 0)
        {       	
        	// The id is HTML-encoded, so a quote or '&' in it can't end the src attribute early.
        	if (component.plateforme.equals("YouTube"))
        	{
           		String html = "<html><head>"
	           	+ "<style>* {margin:0;padding:0;}</style></head><body>" 
                + "<div style='border:0px #000 solid;width:" + Integer.toString(View.MeasureSpec.getSize(widthMeasureSpec)) + "px;height:" + Integer.toString(View.MeasureSpec.getSize(heightMeasureSpec)) + "px;'/>" 
	    		+ "<object width=\"" + Integer.toString(View.MeasureSpec.getSize(widthMeasureSpec)) + "\" height=\"" + Integer.toString(View.MeasureSpec.getSize(heightMeasureSpec)) + "\">" 
	    		+ "<embed src=\"http://www.youtube.com/v/" + TextUtils.htmlEncode(this.getTagFromLink()) + "?version=3&autoplay=1&showinfo=0&enablejsapi=1&rel=0&autohide=1\" type=\"" + "application/x-shockwave-flash\"" + " width=\"" + Integer.toString(View.MeasureSpec.getSize(widthMeasureSpec)) + "\" height=\"" + Integer.toString(View.MeasureSpec.getSize(heightMeasureSpec)) + "\"/></object>"
	    		+ "</div></body></html>";
	    		// The page holds '#' and '?', which loadData would take for a fragment and a query.
	    		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);	    		        		
        	}
        	
	    	// The link is HTML-encoded once and used as the clip id in both the iframe and the
	    	// flash variant.
	    	if (component.plateforme.equals("Vimeo"))
	    	{	    		
				String link = TextUtils.htmlEncode(component.link);
				String embed_code = "<html><head>"
								  + "<style>* {margin:0;padding:0;}</style></head><body>"
								  + "<script src=\"http://assets.vimeo.com/js/embedinator.min.js\"></script>"
								  + "<iframe frameborder=\"0\" width=\"" + MeasureSpec.getSize(widthMeasureSpec) + "\" height=\"" + MeasureSpec.getSize(heightMeasureSpec) + "\" src=\"http://player.vimeo.com/video/" + link + "?byline=0&color=ffffff&portrait=0\"/>"
								  + "</body></html>";
						
				// HC ou superieur avec acceleration HW active : On affiche le player flash
				if(MozzoHardwareAcc.isHardwareAccelerated(this))
				{
					// Nouveau player
					embed_code = "<html><head>"
							   + "<style>* {margin:0;padding:0;}</style></head><body>"
							   + "<object width=\"" + Integer.toString(View.MeasureSpec.getSize(widthMeasureSpec)) + "\" height=\"" + Integer.toString(View.MeasureSpec.getSize(heightMeasureSpec)) + "\">" 
							   + "<param name=\"allowfullscreen\" value=\"false\" />"
							   + "<param name=\"allowscriptaccess\" value=\"always\" />" 
							   + "<param name=\"movie\" value=\"http://vimeo.com/moogaloop.swf?clip_id=" + link + "&server=vimeo.com&color=00adef&fullscreen=0\" />"
							   + "<embed src=\"http://vimeo.com/moogaloop.swf?clip_id=" + link + "&server=vimeo.com&color=00adef&fullscreen=0\" type=\"application/x-shockwave-flash\" allowfullscreen=\"false\" allowscriptaccess=\"always\" width=\"" + MeasureSpec.getSize(widthMeasureSpec) + "\" height=\"" + MeasureSpec.getSize(heightMeasureSpec) + "\"></embed>"
							   + "</object>"
							   + "</body></html>";
				}
				
	    		loadData(embed_code, "text/html", "utf-8");
	    	}
	    	
	    	// The loader script comes before the object and createExperiences() after it, so the
	    	// call finds the object already in the page.
	    	if (component.plateforme.equals("BrightCove"))
	    	{				
				String embeddedExp = "<html><head/><body style=\"margin:0;\">"
								   + "<div style=\"display:none\"></div>"
								   + "<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>"
								   + "<object id=\"myVideo\" class=\"BrightcoveExperience\">"
								   + "<param name=\"bgcolor\" value=\"#FFFFFF\" />"
								   + "<param name=\"width\" value=\"" + MeasureSpec.getSize(widthMeasureSpec)  + "\" />"
								   + "<param name=\"height\" value=\"" + MeasureSpec.getSize(heightMeasureSpec)  + "\" />"
								   + "<param name=\"playerID\" value=\"" + TextUtils.htmlEncode(String.valueOf(component.brightCoveId))  + "\" />"
								   + "<param name=\"playerKey\" value=\"" + TextUtils.htmlEncode(String.valueOf(component.brightCoveKey))  + "\" />"
								   + "<param name=\"isVid\" value=\"true\" />"
								   + "<param name=\"isUI\" value=\"true\" />"
								   + "<param name=\"dynamicStreaming\" value=\"true\" />" 
								   + " <param name=\"@videoPlayer\" value=\"" + TextUtils.htmlEncode(component.link) +  "\" /> " 								  
								   + "</object>"
								   + "<script type=\"text/javascript\">"
								   + "brightcove.createExperiences();"
								   + "</script>"
								   + "</body></html>";    			
				   		
			// On affiche le player; the page holds a '#', which loadData would take for a fragment.
			loadDataWithBaseURL(null, embeddedExp, "text/html", "utf-8", null);	
	    	}  
	    	
	    	// No wrapper page is used here: the link is loaded as a URL.
	    	if (component.plateforme.equals("Explicit"))
    		{
    			loadUrl(component.link);
    		}
        	
        	// This is set even when no platform matched, so an unknown platform leaves the view
        	// blank and is never retried.
        	loaded = true;
        } 
	}
}
