/*
 * Describes a video placed on a page, whose platform name chooses between two inline views and two
 * fullscreen activities. Kewego and Explicit videos use the real video view and its fullscreen
 * activity, and every other platform uses the generic ones. For Kewego, getKewegoStreamURL first
 * obtains an application token through getKewegoAppToken and keeps it, then asks for the stream
 * address. Both calls go through httpRequest, and every failure along that path is logged and
 * rethrown.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Video extends MozzoIAComponent {
  public String plateforme;
  public String link;
  public String brightCoveId;
  public String brightCoveKey;
  /**
   * Cached token; null or empty means it must be fetched before the next stream request.
   */
  private String kewegoAppToken = null;
      
  
  
  public MozzoIAC_Video(Context context, JSONObject content, MozzoMzFile mzFile) throws JSONException {
    super(context,content,mzFile);
  }

  public String getKewegoStreamURL() throws JSONException, ClientProtocolException, IOException
  {
  	String streamURL = "";
  	
    // Adding 1 skips only the slash and keeps the leading i: a path ending in videos/iABC12.mp4
    // gives iABC12.mp4, then iABC12 once the extension is cut. Without /i the start is 0 and the
    // whole link is used.
    String sSig = this.link.substring(this.link.lastIndexOf("/i")+1);
    int nExtension = sSig.indexOf(".");
    // A dot at index 0 is not treated as an extension.
    if(nExtension>0)
      sSig = sSig.substring(0, nExtension);
    
    
  	String apiCallURL = "";
  	// The token is fetched only while it is null or empty; after a failed fetch it stays empty, so
  	// the next call tries again.
  	if((this.kewegoAppToken == null) || (this.kewegoAppToken.equals("")))
      getKewegoAppToken();
    apiCallURL = "http://api.kewego.com/iphone/getStreamURL/?format=iphone&APIFormat=json&appToken="+this.kewegoAppToken+"&sig="+sSig;
    String apiResponse = "";
    try
    {
      apiResponse = this.httpRequest(apiCallURL);
      JSONObject apiJSONResponse = new JSONObject(apiResponse);
      streamURL = apiJSONResponse.getJSONObject("kewego_response").
                                  getJSONObject("message").
                                  getString("videoStream");
    } catch (ClientProtocolException e) {
      Log.e("MOZZO", "ClientProtocolException caught while getting kewego video url", e);
      throw e;
    } catch (IOException e) {
      Log.e("MOZZO", "IOException caught while getting kewego video url", e);
      throw e;
    } catch (JSONException e) {
      Log.e("MOZZO", "JSONException caught while getting kewego video url", e);
      throw e;
    }
    return streamURL;
  }
  
  /**
   * Reads the body of a GET response line by line and joins the lines without their line breaks,
   * which leaves the single JSON document expected here intact.
   */
  private String httpRequest(String url) throws ClientProtocolException, IOException{
    HttpClient httpClient =  new DefaultHttpClient();
    
    // ClientProtocolException is a subclass of IOException, so its handler has to come first; each
    // handler only logs and rethrows.
    try
    {
      HttpGet request = new HttpGet(url);
      HttpResponse response = httpClient.execute(request);
      // Only status 200 counts as success; any other status reaches the throw below, which the
      // IOException handler of this same try logs before rethrowing.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
      {
  	    HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder str = new StringBuilder();
        String line = null;
        while((line = in.readLine()) != null)
        {
          str.append(line);
        }
        in.close();
        return str.toString();
      }   
      // Any other status fails the request, as an I/O error does.
      throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
    } catch (ClientProtocolException e) {
      Log.e("MOZZO", "ClientProtocolException caught while doing httpRequest in video component", e);
      throw e;
    } catch (IOException e) {
      Log.e("MOZZO", "IOException caught while doing httpRequest in video component", e);
      throw e;
    }
  }
  
  private void getKewegoAppToken() throws ClientProtocolException, IOException, JSONException
  {
    String apiCallURL = "http://api.kewego.com/app/getToken/?appKey=YOUR_KEWEGO_APP_KEY&APIFormat=json";

    // Clearing the token first means a failure below leaves it empty rather than stale.
    this.kewegoAppToken = "";
    String apiResponse = "";

    try
    {
      apiResponse = this.httpRequest(apiCallURL);
      JSONObject apiJSONResponse = new JSONObject(apiResponse);
      this.kewegoAppToken = apiJSONResponse.getJSONObject("kewego_response").
                                            getJSONObject("message").
                                            getString("appToken");
    } catch (ClientProtocolException e) {
      Log.e("MOZZO", "ClientProtocolException caught while getting kewego app token", e);
      throw e;
    } catch (IOException e) {
      Log.e("MOZZO", "IOException caught while getting kewego app token", e);
      throw e;
    } catch (JSONException e) {
      Log.e("MOZZO", "JSONException caught while getting kewego app token", e);
      throw e;
    }
  }
  
  @Override
  public void activate(MozzoMagView magView, final MozzoPage page) {
    super.activate(magView,page);
    
    // Platform names are compared exactly, so their case must match the JSON.
    if(this.plateforme.equals("Kewego") || this.plateforme.equals("Explicit"))
    {
    	// The real video view comes from getInstance rather than a constructor, and the early
    	// return keeps the generic view from being added as well.
    	MozzoRealVideoView vv = MozzoRealVideoView.getInstance(magView.getContext(), page, this, magView);
  	    magView.addComponentView(vv);
    	return;
    }
        
    MozzoVideoView vv = new MozzoVideoView(magView.getContext(), page, this, magView);
    magView.addComponentView(vv);
  
  }
  
  public String getYouTubeTagFromLink(){
    String youTubeTag = "";
    if(this.link.startsWith("http")){
      // indexOf gives -1 when v= is missing, so startBound is then 1; a real match cannot give 1,
      // since a match at index 0 already gives 2.
      int startBound = this.link.indexOf("v=") + 2;
      // A short link without v= ends with the id.
      if (startBound == 1)
        startBound = this.link.lastIndexOf('/') + 1;
      // A link ending in watch?v=abc123&t=5 yields abc123; a link ending in /abc123 with no v=
      // yields abc123 through the last slash; a link not starting with http is returned whole as
      // the id.
      int endBound = this.link.indexOf("&", startBound);
      if(endBound == -1)
        endBound = this.link.length();
    	youTubeTag =  this.link.substring(startBound, endBound);
    } else {
      youTubeTag = this.link;
    }
    
    return youTubeTag;
  }

  @Override
  protected void initSpecific(JSONObject content) throws JSONException {
    JSONObject prop = content.getJSONObject("Properties");
    
    this.plateforme = prop.getString("Platform");
    this.link = prop.getString("Link");
    // BrightCove credentials are read only for that platform, where they are required; for any
    // other platform they stay null.
    if(plateforme.equals("BrightCove")) {
    	this.brightCoveId = prop.getString("BrightCoveID");
    	this.brightCoveKey = prop.getString("BrightCoveKey");
    }
  }

  @Override
  public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controllerReader, MozzoIAC_Button sender) {
    controllerReader.doNotDestroy = true;
    
    if(this.plateforme.equals("Kewego") || this.plateforme.equals("Explicit"))
    {
      // Bitmap memory is freed before the video starts; any exception is swallowed so that the
      // launch goes ahead regardless.
      try{MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);} catch(Exception ex){}
      // The component reaches the activity through a static weak reference, which does not keep it
      // alive, so the activity can read it only while something else still holds it.
      MozzoFullscreenRealVideo.component = new WeakReference<MozzoIAC_Video>(this);
      Intent intent = new Intent(context,MozzoFullscreenRealVideo.class);
      context.startActivity(intent);
    }else
    {
      try{MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);} catch(Exception ex){}
      MozzoFullscreenVideo.component = new WeakReference<MozzoIAC_Video>(this);
      Intent intent = new Intent(context,MozzoFullscreenVideo.class);
      context.startActivity(intent);
    }
    
  }
}
