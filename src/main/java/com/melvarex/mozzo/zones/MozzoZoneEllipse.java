/*
 * Builds an oval inscribed in the rectangle at CornerX, CornerY of size LengthX by LengthY, and a
 * Region of that oval clipped to the same rectangle; the inherited X, Y, W and H do not shape it.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoZoneEllipse extends MozzoZone {
	
	public int maskCornerX, maskCornerY, maskRealWidth, maskRealHeight;
	public MozzoZoneEllipse(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);
		
		//dans cet API, les variables reellement utiliseree sont : this.maskCornerX, this.maskCornerY + this.maskRealWidth et this.maskRealHeight
		maskCornerX = Integer.parseInt(zoneJSON.getString("CornerX"));
		maskCornerY = Integer.parseInt(zoneJSON.getString("CornerY"));
		maskRealWidth = Integer.parseInt(zoneJSON.getString("LengthX"));
		maskRealHeight = Integer.parseInt(zoneJSON.getString("LengthY"));
				
		maskPath = new Path();
		maskPath.addOval(new RectF(maskCornerX, maskCornerY, maskCornerX+maskRealWidth, maskCornerY+maskRealHeight), Path.Direction.CCW);
		
		maskRegion = new Region();
		// setPath fills the region from the path's interior, keeping only the parts inside the
		// clip rectangle given as the second argument.
		maskRegion.setPath(maskPath, new Region(maskCornerX, maskCornerY, maskCornerX+maskRealWidth, maskCornerY+maskRealHeight));		
	}
		
}
