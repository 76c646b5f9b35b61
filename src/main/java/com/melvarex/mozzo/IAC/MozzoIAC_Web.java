/*
 * Shows the web page at the component's URL property, either inline in a zoomable web view when
 * activated or in a fullscreen activity.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.views.MozzoWebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Web extends MozzoIAComponent {
  public String url;
  
  public MozzoIAC_Web(Context context, JSONObject content, MozzoMzFile mzFile) throws JSONException {
    super(context,content,mzFile);
  }

  @Override
  public void activate(MozzoMagView magView, MozzoPage page) {
    super.activate(magView,page);
    
    MozzoWebView webView = new MozzoWebView(magView.getContext(), page, this, magView);
    // Zoom support is enabled on each new view, and the URL is loaded again on every activation,
    // because a fresh view is built each time.
    webView.getSettings().setSupportZoom(true);
    webView.loadUrl(this.url);
    
    magView.addComponentView(webView);
  }
  
  @Override
  protected void initSpecific(JSONObject content) throws JSONException {
    // URL is required: a missing key throws JSONException out of the constructor.
    this.url = content.getJSONObject("Properties").getString("URL");
  }

  @Override
  public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controllerReader, MozzoIAC_Button sender) {
    controllerReader.doNotDestroy = true;

    // The static weak reference hands the component to the activity without keeping it alive once
    // the page lets go of it.
    MozzoFullscreenWeb.component = new WeakReference<MozzoIAC_Web>(this);
    Intent intent = new Intent(context,MozzoFullscreenWeb.class);
    context.startActivity(intent);
    
  }
}
