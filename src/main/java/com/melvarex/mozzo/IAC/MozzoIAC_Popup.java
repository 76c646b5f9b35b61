package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoZoomPopupView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding data for Popup interactive components
 * 
 */
public class MozzoIAC_Popup extends MozzoIAComponent {

	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_Popup(Context context, JSONObject jsonComponent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonComponent, mzFile);
	}

	/**
	 * A popup reads no specific properties, so a "Properties" object is not required.
	 */
	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
	}
	
	/**
	 * Before activable links can be activated, they must be initialized.
	 */
	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int layer) {
		super.initializeForView(page, magView, layer);
		// A mask view is created only when an effect other than "None" is set.
		if (effect != null && !effect.equals("None")) { 
			MozzoMaskView maskView = new MozzoMaskView(context, page, this, magView, null);
			magView.addMaskView(maskView, page);
		}
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		super.activate(magView, page);
		MozzoZoomPopupView zoomPopup = new MozzoZoomPopupView(context, page, this, magView);
		magView.addComponentView(zoomPopup);
		// Set after the popup view is added, so touch events go to the activated components while
		// the popup is open.
		magView.routeEventsToActivated = true;
	}
	

	/**
	 * Popups have no fullscreen mode.
	 */
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
		
	}
}
