/*
 * Base class for page components read from JSON. The constructor reads the shared keys, then lets
 * each subclass read its own Properties through initSpecific. The shared data covers a touch zone,
 * an optional pictogram, colour, opacity and flags. activate hides the pictogram when it overlaps
 * a rectangular zone, and onTouch tests a page point against the zone and the pictogram.
 * toFullscreen is left to the subclasses.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.zones.MozzoZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MozzoIAComponent {
  public int backColor;
  public int opacity;
  public boolean autostart;
  public boolean permanent;
  public String name;
  public MozzoIAC_Pictogram picto = null;
  public boolean touchPicto = false;
  public String foregroundImage;
  public MozzoZone zone;
  public String effect;
  public boolean hidePicto = false;
  public int layer = -1;
  public Context context;
  protected MozzoMzFile mzFile;
  public boolean activateWithPicto = false;


  
  public MozzoIAComponent(Context context, JSONObject content, MozzoMzFile mzFile) throws JSONException {
    this.mzFile = mzFile;
    this.context = context;
    this.initFromJSON(content);
    // initSpecific runs inside this constructor, before the subclass's own field initializers, so
    // an initializer on any field it sets would overwrite that value.
    this.initSpecific(content);
  }  
  

  public void initializeForView(MozzoPage page, MozzoMagView magView,int localLayer) {
    this.layer = localLayer;
  }
  
  protected abstract void initSpecific(JSONObject content) throws JSONException;
  
  
  private void initFromJSON(JSONObject content) throws JSONException {
    int x = 0;
    int y = 0;
    
    JSONObject o = content.getJSONObject("MainZone");
    this.name = content.getString("Name");
  
    try {
      // A zone that fails to parse is ignored and leaves zone null, which onTouch treats as never
      // hit.
      this.zone = MozzoZone.instanciate(o);
    } catch(JSONException ex) {}
    
    try {
      // All seven picto keys must be present, or the component gets no pictogram; a present but
      // non-numeric value throws NumberFormatException, which this handler does not catch.
      String title = content.getString("PictoName");
     
      x = Integer.parseInt(content.getString("PictoX"));
      y = Integer.parseInt(content.getString("PictoY"));
      int w = Integer.parseInt(content.getString("PictoW"));
      int h = Integer.parseInt(content.getString("PictoH"));
      float angle = Float.parseFloat(content.getString("PictoAngle"));
      // This local shadows the field: PictoEffect goes to the pictogram, while the component's own
      // effect is read from Effect below.
      String effect = content.getString("PictoEffect");
      
      this.picto = new MozzoIAC_Pictogram(this.mzFile, title, x, y, w, h, angle, effect);
      this.activateWithPicto = true;
    } catch(JSONException ex) {
      this.picto = null;
      this.activateWithPicto = false;
    }
    
    try {
      this.effect = content.getString("Effect"); 
    } catch(JSONException ex) {
      this.effect = null;
    }
  
    try {
      // Opacity is read before the colour because the colour's alpha is derived from it.
      this.opacity = Integer.parseInt(content.getString("Opaque"));
    } catch(JSONException ex) {
      this.opacity = 100;
    }

    try {
      JSONObject color = content.getJSONObject("BackgroundColor");
   
      int r = Integer.parseInt(color.getString("R"));
      int g = Integer.parseInt(color.getString("G"));
      int b = Integer.parseInt(color.getString("B"));
      
      // Opacity 0 to 100 maps to alpha 0 to 255: opacity 50 with R 255, G 128 and B 0 gives alpha
      // 127, so 0x7FFF8000.
      this.backColor = ((((this.opacity * 255) / 100) << 24) & 0xFF000000)
                     | ((r << 16) & 0x00FF0000)
                     | ((g << 8) & 0x0000FF00)
                     | (b & 0x000000FF);
    } catch(JSONException ex) {
      // Without a colour the background is opaque black, whatever the opacity.
      this.backColor = 0xFF000000; 
    }

    try {
      this.autostart = content.getString("AutoStart").equals("true");
    } catch(JSONException ex) {
      this.autostart = false;
    }
    
    try {
      this.permanent = content.getString("Permanent").equals("true");
    } catch(JSONException ex) {
      this.permanent = false;
    }    
    
    try {
      this.foregroundImage = content.getString("ForegroundImage");
    } catch(JSONException ex) {
      this.foregroundImage = null;
    }
  }

  /**
   * Pictogram x and y are its centre, so the half sizes give its box; the test is a strict overlap
   * of that box with the zone rectangle, so boxes that only touch leave the pictogram shown.
   */
  public void activate(MozzoMagView magView, MozzoPage page) {
    // on efface le bouton sur la page s'il chevauche la zone rectangulaire de l'ia
    if( picto !=null && this.zone != null && this.zone.maskType.equals("rectangle") &&
          picto.x - (picto.width >> 1) < this.zone.xInPage + this.zone.maskWidth && picto.y - (picto.height >> 1) < this.zone.yInPage + this.zone.maskHeight &&
          picto.x + (picto.width >> 1) > this.zone.xInPage && picto.y + (picto.height >> 1) > this.zone.yInPage)
    {
        hidePicto = true;
    }
  }
  
  public boolean onTouch(int x, int y, boolean ignorePicto ) {
    // touchPicto is cleared on every call and set only when this touch lands on the pictogram.
    touchPicto = false;
    boolean touchZone = false;
    
    if(this.zone == null){
      touchZone = false;
    }
    else if((this.activateWithPicto && !ignorePicto) || x <= this.zone.xInPage || x >= this.zone.xInPage + this.zone.maskWidth || y <= this.zone.yInPage || y >= this.zone.yInPage + this.zone.maskHeight){
      touchZone = false;
    }
    else if(!this.zone.maskType.equals("rectangle")){
      // A non-rectangular mask must first pass the bounding box test above, then contain the point
      // in its region.
      if(this.zone.maskRegion.contains(x, y)){
        touchZone = true;
      }
    }else
    {
      touchZone = true;
    }
    
    
    // A pictogram hit also counts as a zone hit, but only when the component has a zone.
    if(picto != null && this.zone != null)
    {
      if( x > picto.x - (picto.width>>1)&& x < picto.x + (picto.width>>1) && y > picto.y - (picto.height>>1) && y < picto.y + (picto.height>>1))
      {
        touchPicto = true;
        touchZone = true;
      }
    }
    
    return touchZone;
  }

  abstract public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controllerReader, MozzoIAC_Button sender);
}
