/*
 * Builds a rectangular zone, from JSON or from explicit coordinates, storing a path and a region
 * that cover the same page box from (x, y) to (x + w, y + h).
 */
package com.melvarex.mozzo.zones;

import android.graphics.Path;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The X/Y/W/H box itself.
 */
public class MozzoZoneRectangle extends MozzoZone {

	public MozzoZoneRectangle(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);
		buildMask();
	}

	public MozzoZoneRectangle(int x, int y, int w, int h) {
		xInPage = x;
		yInPage = y;
		maskWidth = w;
		maskHeight = h;
		maskType = "rectangle";
		buildMask();
	}

	private void buildMask() {
		maskPath = new Path();
		// The box spans xInPage to xInPage + maskWidth, for example 100 to 400 for x 100 and width
		// 300.
		maskPath.addRect(xInPage, yInPage, xInPage + maskWidth, yInPage + maskHeight, Path.Direction.CCW);
		maskRegion = new Region(xInPage, yInPage, xInPage + maskWidth, yInPage + maskHeight);
	}
}
