/*
 * Combines child zones, built by the factory from the "Zones" array, with one Region operation set
 * by "Operation": 0 is union, 1 intersect, 2 difference, and any other value union. The combined
 * region and its outline serve as this zone's mask, while setClipping rebuilds the clip from each
 * child's path in order.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoZoneBool extends MozzoZone {
	
	public ArrayList<MozzoZone> zones = new ArrayList<MozzoZone> ();
	public int boolOperation = 0;
	public Region.Op boolOp;

	public MozzoZoneBool(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);	
		boolOperation = Integer.parseInt(zoneJSON.getString("Operation"));
		
		boolOp = Region.Op.UNION;
		switch (boolOperation) {
			case 0: boolOp = Region.Op.UNION; break;
			case 1: boolOp = Region.Op.INTERSECT; break;			
			case 2: boolOp = Region.Op.DIFFERENCE; break;
			default:
				break;
		}
		
		zones = new ArrayList<MozzoZone>();
		JSONArray jsonZones = zoneJSON.getJSONArray("Zones");
		int i_end = jsonZones.length();
		for (int i = 0; i < i_end; i++) zones.add (MozzoZone.instanciate(jsonZones.getJSONObject(i)));
		
		// The first child's Region object itself receives each later child's operation, so after
		// construction that child's maskRegion also holds the combined result; at least one child
		// is needed.
		maskRegion = zones.get(0).maskRegion;
		
		Iterator<MozzoZone> itZones = zones.iterator();
		boolean bFirst = true;
		while (itZones.hasNext()) {
			MozzoZone currentZone = itZones.next();
			if (!bFirst) maskRegion.op(currentZone.maskRegion, boolOp);
			else bFirst = false;			
		}
		// The path outlines the combined region, so a boolean zone inside another clips as a whole.
		maskPath = maskRegion.getBoundaryPath();
	}
	
	@Override
	public void setClipping (Canvas canvas, float ratioX, float ratioY, boolean showShadow, int alphaValue, boolean inverse, int shiftX, int shiftY) {
		Path oPath = new Path(zones.get(0).maskPath);
		Matrix m = new Matrix();
		m.preTranslate(-xInPage, -yInPage);
		m.postScale(ratioX, ratioY);
		m.postTranslate(shiftX, shiftY);
		oPath.transform(m);	
		
		// The first child's path is clipped with the canvas default, then each later child applies
		// boolOp against the clip so far, in the same order as the region built in the
		// constructor.
		canvas.clipPath(oPath);
		
		Iterator<MozzoZone> itZones = zones.iterator();
		boolean bFirst = true;
		while (itZones.hasNext()) {
			MozzoZone currentZone = itZones.next();
			if (!bFirst) { 
				Path oCurrentPath = new Path(currentZone.maskPath);
				oCurrentPath.transform(m);	
				canvas.clipPath(oCurrentPath, boolOp);
			}
			else bFirst = false;			
		}
		
		// REVERSE_DIFFERENCE keeps the part of the scaled zone box that lies outside the combined
		// shape, which inverts the shape within that box.
		if (inverse) {
			Path oInvert = new Path();
			oInvert.addRect(0, 0, maskWidth * ratioX, maskHeight * ratioY, Path.Direction.CCW);
			canvas.clipPath(oInvert, Region.Op.REVERSE_DIFFERENCE);
		}
	}
}
