package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoPanoramaView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding data for Panorama interactive components
 * 
 */
public class MozzoIAC_Panorama extends MozzoIAComponent {
	
	/**
	 * Filled from the JSON key "Image".
	 */
	public String picture360;
	
	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_Panorama(Context context, JSONObject jsonContent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonContent, mzFile);
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		super.activate(magView, page);
		// The panorama view is added only after the base activation.
		MozzoPanoramaView panorama = new MozzoPanoramaView(context, page, this, magView);
		magView.addComponentView(panorama);
	}	
	
	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		// Both "Properties" and "Image" are required. A missing key throws JSONException.
		JSONObject properties = jsonContent.getJSONObject("Properties");

		this.picture360 = properties.getString("Image");
	}

	/**
	 * Panoramas have no fullscreen mode.
	 */
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
	}
}
