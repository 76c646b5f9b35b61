/*
 * Describes a slideshow component. initSpecific copies the Pictures and Credits string arrays into
 * lists and keeps the scale and align strings. activate adds an inline MozzoDiapoView.
 * toFullscreen hands this component to the MozzoFullscreenDiapo activity through a static weak
 * reference and starts that activity.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.views.MozzoDiapoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding data for Diapo interactive components
 * 
 */
public class MozzoIAC_Diapo extends MozzoIAComponent {
	
	/**
	 * Both lists keep JSON order. They are read independently, so their lengths need not match.
	 */
	public ArrayList<String> pictures;
	public ArrayList<String> credits;

	/**
	 * Stored as raw strings from ScaleType and AlignType; no values are checked here.
	 */
	public String scaleType;
	public String alignType;

	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_Diapo(Context context, JSONObject jsonContent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonContent, mzFile);
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		super.activate(magView, page);
		MozzoDiapoView diapo = new MozzoDiapoView(context, page, this, magView);
		magView.addComponentView(diapo);
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");

		// Pictures, Credits, ScaleType and AlignType are all required; any missing key throws
		// JSONException. An empty array gives an empty list.
		JSONArray pictures = properties.getJSONArray("Pictures");
		this.pictures = new ArrayList<String>();
		// The array length is read once into i_end before looping.
		for (int i = 0, i_end = pictures.length(); i < i_end; i++) {
			this.pictures.add(pictures.getString(i));
		}

		JSONArray credits = properties.getJSONArray("Credits");
		this.credits = new ArrayList<String>();
		for (int i = 0, i_end = credits.length(); i < i_end; i++) {
			this.credits.add(credits.getString(i));
		}

		this.scaleType = properties.getString("ScaleType");
		this.alignType = properties.getString("AlignType");
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
		// Flag set on the controller before the activity is launched.
		controller.doNotDestroy = true;
		// The static field must be set before startActivity so the activity can find the
		// component. Being a WeakReference, it does not keep the component alive, and get() can
		// return null once the component is collected.
		MozzoFullscreenDiapo.component = new WeakReference<MozzoIAC_Diapo>(this);
		Intent intent = new Intent(context, MozzoFullscreenDiapo.class);
		context.startActivity(intent);
	}
}
