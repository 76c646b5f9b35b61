/*
 * Shows a tooltip as an HTML page inside a web view, wrapped in a tooltip view that is added to
 * the magazine view. toFullscreen stores the button that opened it and then calls activate. The
 * tooltip view's layout reads that button's zone to place itself, so sender must be set before
 * layout runs. Both views take their size from the same size name: a fraction of the page width, a
 * height that keeps the page's aspect ratio, then scaling by the view's picto ratios.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoTooltipView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.mozzo.zones.MozzoZoneRectangle;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Tooltip extends MozzoIAComponent {
  public String body;
  public String title;
  public String link;
  public String credits;
  /**
   * True only when the SocialNetwork property is exactly the string true; any other text,
   * including True, turns sharing off.
   */
  public boolean shared;
  public String size;
  /**
   * Button that opened the tooltip; the centre of its zone anchors the tooltip in layout.
   */
  private MozzoIAC_Button sender;
  
  public MozzoIAC_Tooltip(Context context, JSONObject content, MozzoMzFile mzFile) throws JSONException {
    super(context,content,mzFile);
  }

  @Override
  protected void initSpecific(JSONObject content) throws JSONException {
    // Every property read here is required: getString throws JSONException for a missing key, and
    // that exception leaves the constructor.
    JSONObject prop = content.getJSONObject("Properties");
    
    body = prop.getString("Body");
    title = prop.getString("Title");
    link = prop.getString("Link");
    credits = prop.getString("Credits");
    size = prop.getString("Size");
    shared = prop.getString("SocialNetwork").equals("true");
  }
  
  @Override
  public void activate(MozzoMagView magView, final MozzoPage page) {
    super.activate(magView, page);
    
    final MozzoWebView text = new MozzoWebView(context, page, this, magView) {
      @Override
      public void onMeasure(int previousWidthSpec, int previousHeightSpec) {
        int width;
        int height;
              
        // A page 1024 wide and 1536 high gives Small 256 by 384, Medium 341 by 511 (1536*341/1024
        // truncates) and Large 512 by 768; an unknown size name gives 0 by 0.
        if(size.equals("Small"))        { width = magView.mzFile.width >> 2; }
        else if(size.equals("Medium"))  { width = magView.mzFile.width / 3; }
        else if(size.equals("Large"))   { width = magView.mzFile.width >> 1; }
        else if(size.equals("Fullscreen")) { width = magView.mzFile.width - 64; }
        else                            { width = 0; }
              
        // Multiplying before dividing keeps the page ratio under integer division; dividing first
        // would cut height/width to a whole number, here 1.
        height = (magView.mzFile.height * width) / magView.mzFile.width;

        // The compound assignment scales page units to screen units and truncates the product back
        // to int.
        width *= magView.m_wRatioForPicto;
        height *= magView.m_hRatioForPicto;
        // EXACTLY specs force the web view to the computed size, whatever the parent offered.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY); 
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
              
        super.onMeasure(measuredWidth, measuredHeight);
      }
    };
    
    text.doClipping = false;

    // Title, body and credits are formatted.
    String htmlText = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Untitled Document</title></head><body bgcolor=\"#ffffff\">";

    // One font size, in CSS pixels, is shared by the title and the credits.
    int txtSize = 18;
    String color;
    
    color = "#656565";
    if(title != null && title.length() > 0) {
      if(link != null && link.length() > 0) {
        // With a link, the title becomes the anchor text, so tapping it follows the link; without
        // one, it is plain bold text.
        htmlText += "<p><a href=\"" + link + "\"><font style=\"text-align:justify;font-size:" + txtSize + "px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p></a>";
      }
      else {
        htmlText += "<p><font style=\"text-align:justify;font-size:" + txtSize + "px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p>";
      }
    }

    // The content runs from the body tag to the closing one, or to the end without it; a body
    // with no body tag is all content.
    int posStart = body.indexOf("<body>");
    int posEnd = body.indexOf("</body>");
    if (posEnd < 0)
      posEnd = body.length();
    if(posStart >= 0) {
      // 6 is the length of the opening body tag, so the tag itself is dropped; a closing tag with
      // no opening tag is appended along with the rest of the body.
      htmlText += body.substring(posStart + 6, posEnd);
    }
    else
      htmlText += body;
    
    if(credits != null && credits.length() > 0) {
      htmlText += "<p align=\"right\"><font style=\"text-align:right;color:" + color + ";font-size:" + txtSize + "px; text-decoration:none; font-family: 'Helvetica';\">" + credits + "</font></p>";
    }
        
    // If the parameter shared is true for the tooltip, we add the corresponding share picto inside the webView.
    String facebook_path = null;
    // Each of the three share icons is taken from the component zip and added only if extraction
    // produced an existing file; a missing icon is simply left out.
    if(shared) {
      // We load the corresponding image from the zip file.
      File uncompressedImage = MozzoFileProxy.unzipInTempDir(magView.mzFile.contentId + "_tmp",magView.mzFile.iaZipFile,magView.mzFile.iaZipFile.getEntry("facebook.png"));
      if((uncompressedImage != null) && (uncompressedImage.exists()))
      {
        // The folder of this first icon becomes the page's base URL below, which lets the bare
        // file names in the img tags resolve.
        facebook_path = uncompressedImage.getParentFile().getAbsolutePath();
        // Uri.encode percent-escapes link and title, so characters such as & or spaces cannot
        // break the share query.
        htmlText += "<p align=\"right\"><a href=\"" + "http://www.facebook.com/share.php?u=" + Uri.encode(link) + "&title=" + Uri.encode(title) +"\">" + "<img src=\"" + "file:"+ uncompressedImage.getName() + "\"" +  "></a>";
      }
      
      uncompressedImage = MozzoFileProxy.unzipInTempDir(magView.mzFile.contentId + "_tmp",magView.mzFile.iaZipFile,magView.mzFile.iaZipFile.getEntry("twitter.png"));
      if((uncompressedImage != null) && (uncompressedImage.exists()))
      {
        htmlText += "<a href=\"" + "http://www.twitter.com/twit?url=" + Uri.encode(link) + "\">" + "<img src=\"" + "file:"+ uncompressedImage.getName() + "\"" +  "></a>";
      }
      
      uncompressedImage = MozzoFileProxy.unzipInTempDir(magView.mzFile.contentId + "_tmp",magView.mzFile.iaZipFile,magView.mzFile.iaZipFile.getEntry("mail.png"));
      if((uncompressedImage != null) && (uncompressedImage.exists()))
      {
        htmlText += "<a href=\"" + "mailto:?subject=" + Uri.encode(title) + "&body=" + Uri.encode(link) + "\">" + "<img src=\"" + "file:"+ uncompressedImage.getName() + "\"" +  "></a>";
      }
      
      // The paragraph opened with the first icon is closed here even when that icon was missing.
      htmlText += "</p>";
      
    }
    
    htmlText += "</body></html>";
    // Scale 100 shows the page at 100 percent instead of letting the web view zoom it to fit.
    text.setInitialScale(100);
    if(facebook_path != null)
    {
  	  // The trailing slash makes the folder the base, so relative image names are looked up inside
  	  // it.
  	  text.loadDataWithBaseURL("file://"+facebook_path+"/", htmlText, "text/html", "utf-8", "");
    }else
    {
      // The page holds '#' colours, which loadData would take for the start of a fragment.
      text.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
    }
    
    MozzoTooltipView cv = new MozzoTooltipView(context,page,this,magView,text) {
      @Override
      public void onMeasure(int previousWidthSpec, int previousHeightSpec) {
        int width;
        int height;
              
        if(size.equals("Small"))        { width = magView.mzFile.width >> 2; }
        else if(size.equals("Medium"))  { width = magView.mzFile.width / 3; }
        else if(size.equals("Large"))  { width = magView.mzFile.width >> 1; }
        else if(size.equals("Fullscreen")) { width = magView.mzFile.width - 64; }
        else                            { width = 0; }
              
        // Same size rule as the web view, so the frame and its content measure alike.
        height = (magView.mzFile.height * width) / magView.mzFile.width;

        width *= magView.m_wRatioForPicto;
        height *= magView.m_hRatioForPicto;
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY); 
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
              
        super.onMeasure(measuredWidth, measuredHeight);
      }
      
      @Override
      public void layout() {
        int width;
        int height;
              
        // layout repeats the size rule but keeps unscaled page units, because the zone built below
        // is in page coordinates.
        if(size.equals("Small"))        { width = magView.mzFile.width >> 2; }
        else if(size.equals("Medium"))  { width = magView.mzFile.width / 3; }
        else if(size.equals("Large"))   { width = magView.mzFile.width >> 1; }
        else if(size.equals("Fullscreen")) { width = magView.mzFile.width - 64; }
        else                            { width = 0; }
              
        height = (magView.mzFile.height * width) / magView.mzFile.width;

        // The tooltip's bottom-right corner is put at the centre of the sender button's zone, so
        // it opens up and to the left of the button.
        int xInPage = sender.zone.xInPage + (sender.zone.maskWidth >> 1) - width;
        int yInPage = sender.zone.yInPage + (sender.zone.maskHeight >> 1) - height;

        // Keep the tooltip inside the page, with a 64 pixel margin.
        if(xInPage < 64) xInPage = 64;
        // The right and bottom checks run after the left and top ones and win when the tooltip
        // cannot fit both margins: Fullscreen on a page 1024 wide is 960 wide, the left check sets
        // 64, then 64 + 960 exceeds 960 and x becomes 0.
        if(xInPage + width > magView.mzFile.width - 64) xInPage = magView.mzFile.width - 64 - width;
        if(yInPage < 64) yInPage = 64;
        if(yInPage + height > magView.mzFile.height - 64) yInPage = magView.mzFile.height - 64 - height;
        
        // Replaces the component's zone with the clamped rectangle, so the tooltip follows the
        // button each time layout runs.
        MozzoIAC_Tooltip.this.zone = new MozzoZoneRectangle(xInPage, yInPage, width, height);

        // Page coordinates become screen coordinates: centre the magazine in the view, add the
        // current pan shift, then scale by the picto ratio.
        int x = (int)(((magView.getWidth() - magView.magWidth) >> 1) + magView.shiftX + magView.m_wRatioForPicto*(component.zone.xInPage));
        int y = (int)(((magView.getHeight()- magView.magHeight) >> 1) + magView.shiftY + magView.m_hRatioForPicto*(component.zone.yInPage));


        if(magView.landscape) {
          MozzoPage realPage;
          // In landscape two pages share the screen; the even page of the pair is looked up, and
          // when it is this tooltip's page, x moves right by half the magazine width.
          if((magView.currentPage & 1) == 0)
            realPage = magView.mzFile.getPage(magView.currentPage);
          else
            realPage = magView.mzFile.getPage(magView.currentPage + 1);
          
          if(realPage == this.page) x += magView.magWidth >> 1;
        }
        
        float wPage = magView.m_wRatioForPicto*(component.zone.maskWidth);
        float hPage = magView.m_hRatioForPicto*(component.zone.maskHeight);
        this.layout(x, y, x + (int)wPage, y + (int)hPage);

      }
      
    };
    
    magView.addComponentView(cv);  
  }
  
  @Override
  public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controllerReader, MozzoIAC_Button sender) {
    this.sender = sender;
    // The fixed layer 999 replaces any layer given by initializeForView before the views are
    // created.
    this.layer = 999;
    // activate must run after sender is stored, because the tooltip view's layout reads the
    // sender's zone.
    activate(controllerReader.magView, page);
  }
}
