/*
 * Describes a button component that works in one of two modes. It either activates another
 * component on the page by name, or builds its own linked component from embedded JSON and sends
 * that one fullscreen. initSpecific picks the mode and fills the matching field. initializeForView
 * adds a mask view when an effect or image is set, and activate dispatches on the chosen mode.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Button extends MozzoIAComponent {
	/**
	 * True when either Fullscreen or Fullpage is anything other than the exact string "false".
	 */
	private boolean fullscreen;
	
	public String linkedComponent;
	/**
	 * Built only in fullscreen mode; otherwise it stays null and linkedComponent holds a name.
	 */
	public MozzoIAComponent linkedComponentObj;
	
	public String buttonImage;

	public MozzoMaskView maskView;
	
	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_Button(Context context, JSONObject jsonComponent,
			MozzoMzFile mzFile, MozzoPage page, MozzoMagView magview) throws JSONException {
		super(context, jsonComponent, mzFile);
		
	}

	/**
	 * Before activable links can be activated, they must be initialized.
	 */
	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int layer) {
		super.initializeForView(page, magView, layer);
		// A mask is created when the effect is set and not "None", or when a non-empty button
		// image is given; otherwise the button has no mask view.
		if ((effect != null && !effect.equals("None")) || ( buttonImage != null && !buttonImage.equals(""))) { 
			maskView = new MozzoMaskView(context, page, this, magView, buttonImage);
			magView.addMaskView(maskView, page);
		}
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		super.activate(magView, page);
		if (fullscreen && linkedComponentObj != null) {
			// Other activated components are closed first, then the linked one goes fullscreen
			// with this button as sender.
			magView.closeAllActivated(true);
			linkedComponentObj.toFullscreen(page, context, magView.controller, this);
		} else if (linkedComponent != null) {
			magView.activateComponent(page, linkedComponent);
		}
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");
	
		String sFullscreen = properties.getString("Fullscreen");
		String sFullpage = properties.getString("Fullpage");
		// Both keys are required (getString throws if absent). Only the exact lowercase "false"
		// counts, so "False" selects fullscreen mode.
		if (sFullscreen.equals("false") && sFullpage.equals("false")) {
			fullscreen = false;
			try {
				linkedComponent = properties.getString("LinkedComponent");
			} catch (JSONException eLinkedComponent) {
				// With no name, activate does nothing beyond the base activation.
				linkedComponent = null;
			}
		} else {
			fullscreen = true;
			// In fullscreen mode LinkedComponent must be a JSON object, not a name. It is built
			// through the factory with null page and mag view.
			JSONObject linkedJSON = properties.getJSONObject("LinkedComponent");			
			linkedComponentObj = MozzoIAComponentFactory.instanciate(
					context, 
					linkedJSON,
					mzFile,
					null,
					null
					);
		}
		try {
			// ButtonImage is optional; absence leaves null.
			buttonImage = properties.getString("ButtonImage");
		} catch (JSONException e) {
			buttonImage = null;
		}

	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
		
	}

}
