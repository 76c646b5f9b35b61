/*
 * Builds a closed polygon from the "Points" array, each point given as two numeric strings. It
 * then rasterises the polygon into a Region limited to the zone's X, Y, W, H box.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoZonePoly extends MozzoZone {

	public ArrayList<Point> maskPoints;
	
	public MozzoZonePoly(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);
		JSONArray points = zoneJSON.getJSONArray("Points");
		maskPoints = new ArrayList<Point>();
		int i_end = points.length();
		for (int i = 0; i < i_end; i++) {
			JSONArray point = points.getJSONArray(i);
			Point newPoint = new Point(Integer.parseInt(point.getString(0)), Integer.parseInt(point.getString(1)));
			maskPoints.add(newPoint);
		}
		
		Iterator<Point> i = maskPoints.iterator();
		boolean bFirst = true;
		maskPath = new Path();
		// The first point starts the outline and each later one adds a straight edge; close() adds
		// the edge back to the start, so three points make a triangle.
		while (i.hasNext()) {
			Point currentPoint = i.next();
			if (bFirst) {
				maskPath.moveTo(currentPoint.x, currentPoint.y);
				bFirst = false;				
			}
			else {				
				maskPath.lineTo(currentPoint.x, currentPoint.y);
			}
		}
		maskPath.close();
		maskRegion = new Region();
		maskRegion.setPath(maskPath, new Region(xInPage, yInPage, xInPage+maskWidth, yInPage+maskHeight));
	}
}
