/*
 * Describes a link component that jumps the mag view to another page. initSpecific turns the
 * 1-based Page string into a 0-based index. initializeForView adds a mask view only when an effect
 * is set. activate runs the base activation and then navigates.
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

/**
 * Class holding data for GoToPage interactive components
 * 
 */
public class MozzoIAC_GoToPage extends MozzoIAComponent {
	/**
	 * Zero-based page index, e.g. "Page":"5" gives 4.
	 */
	public int destPage;

	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_GoToPage(Context context, JSONObject jsonComponent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonComponent, mzFile);
	}

	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int layer) {
		super.initializeForView(page, magView, layer);
		// No mask when effect is null or "None".
		if (effect != null && !effect.equals("None")) { 
			MozzoMaskView maskView = new MozzoMaskView(context, page, this, magView, null);
			magView.addMaskView(maskView, page);
		}
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
		
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");
		// Page is read as a string and parsed. A non-numeric value throws NumberFormatException
		// rather than JSONException, and "0" yields -1.
		this.destPage = Integer.parseInt(properties.getString("Page")) - 1;
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		super.activate(magView, page);
		// Navigation happens after base activation.
		magView.goToPage(destPage);
	}
}
