/*
 * Models page areas read from JSON, each keeping its placement box, a Path in page coordinates and
 * a Region built from that path. The static factory picks a concrete shape from the "Type" string.
 * setClipping later maps the page-space path onto the canvas, can draw a blurred shadow, and then
 * clips.
 */
package com.melvarex.mozzo.zones;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MozzoZone {
	public int xInPage, yInPage, maskWidth, maskHeight;
	public String maskName, maskType;
	public Region maskRegion = null;
	public Path maskPath = null;	
	
	public MozzoZone () {
		
	}
	
	/**
	 * X, Y, W and H arrive as strings and are parsed, so a non-numeric value throws
	 * NumberFormatException rather than JSONException.
	 */
	public MozzoZone (JSONObject zoneJSON) throws JSONException {
		maskName = zoneJSON.getString("Mask");
		xInPage = Integer.parseInt(zoneJSON.getString("X"));
		yInPage = Integer.parseInt(zoneJSON.getString("Y"));
		maskWidth = Integer.parseInt(zoneJSON.getString("W"));
		maskHeight = Integer.parseInt(zoneJSON.getString("H"));
		maskType = zoneJSON.getString("Type");		
	}
	
	public void setClipping (Canvas canvas, float ratioX, float ratioY, boolean showShadow, int alphaValue, boolean inverse, int shiftX, int shiftY) {
		Path oPath = new Path(maskPath);
		Matrix m = new Matrix();
		// The matrix maps a page point to ((x - xInPage) * ratioX + shiftX, and likewise for y);
		// with xInPage 100, ratioX 0.5 and shiftX 10, x = 140 lands at 30.
		m.preTranslate(-xInPage, -yInPage);
		m.postScale(ratioX, ratioY);
		m.postTranslate(shiftX, shiftY);
		oPath.transform(m);	
		
		// The shadow is drawn before this path clips the canvas, so only the clip already in place
		// limits it; alphaValue is used as the whole ARGB colour.
		if (showShadow) {
			Paint pathPaint = new Paint();
			pathPaint.setAntiAlias(true);
			pathPaint.setStyle(Paint.Style.FILL);
			pathPaint.setColor(alphaValue);
			pathPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.SOLID));
			canvas.drawPath(oPath, pathPaint);
		}
		if (inverse) {
			canvas.clipPath(oPath, Region.Op.DIFFERENCE);
		}
		else {
			canvas.clipPath(oPath);
		}		
	}
	
	public static MozzoZone instanciate (JSONObject zoneJSON) throws JSONException {
		MozzoZone oResult = null;
		String sType = zoneJSON.getString("Type");
		
		// Any other type string leaves the result null.
		if (sType.equals("rectangle")) oResult = new MozzoZoneRectangle(zoneJSON);
		else if (sType.equals("circle") || sType.equals("ellipse")) oResult = new MozzoZoneEllipse(zoneJSON);
		else if (sType.equals("poly")) oResult = new MozzoZonePoly(zoneJSON);
		else if (sType.equals("cubic")) oResult = new MozzoZoneCubic(zoneJSON);
		else if (sType.equals("boolean")) oResult = new MozzoZoneBool (zoneJSON); 
		
		return oResult;
	}
		
}
