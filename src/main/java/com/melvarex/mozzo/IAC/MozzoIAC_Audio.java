/*
 * Describes an audio component: initSpecific keeps Properties.URL. Both inline activation and a
 * fullscreen request add the same MozzoAudioView. activate runs the base activation first and uses
 * the given mag view. toFullscreen skips base activation and uses the controller's mag view.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoAudioView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding data for Audio interactive components
 * 
 */
public class MozzoIAC_Audio extends MozzoIAComponent {

	public String URL;
	
	public MozzoIAC_Audio(Context context, JSONObject jsonContent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonContent, mzFile);
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");
		
		// A missing URL key throws JSONException.
		URL = properties.getString("URL");
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		super.activate(magView, page);
		MozzoAudioView audio = new MozzoAudioView(context, page, this, magView);
		magView.addComponentView(audio);
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController controller, MozzoIAC_Button sender) {
		// No separate fullscreen screen exists for audio; the inline view is attached to
		// controller.magView without calling super.activate.
		MozzoAudioView audio = new MozzoAudioView(context, page, this, controller.magView);
		controller.magView.addComponentView(audio);
	}
}
