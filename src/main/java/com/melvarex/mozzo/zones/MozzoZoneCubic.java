/*
 * Builds a closed shape of cubic Bézier segments from the "Points" array, each point given as two
 * numeric strings. It then rasterises the shape into a Region limited to the zone's X, Y, W, H
 * box.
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

public class MozzoZoneCubic extends MozzoZone {

	public ArrayList<Point> maskPoints;
	
	public MozzoZoneCubic(JSONObject zoneJSON) throws JSONException {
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
		// The first point starts the path and each further three points are two controls and an
		// end, so 7 points give a moveTo and two cubics; a count other than 1 plus a multiple of 3
		// runs the iterator past its end.
		while (i.hasNext()) {
			if (bFirst) {
				Point currentPoint = i.next();
				maskPath.moveTo(currentPoint.x, currentPoint.y);
				bFirst = false;				
			}
			else {				
                Point ctrl1 = i.next();
                Point ctrl2 = i.next();
				Point end = i.next();				
				maskPath.cubicTo(ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, end.x, end.y);
			}
		}
		maskPath.close();
		maskRegion = new Region();
		maskRegion.setPath(maskPath, new Region(xInPage, yInPage, xInPage+maskWidth, yInPage+maskHeight));
	}
}
