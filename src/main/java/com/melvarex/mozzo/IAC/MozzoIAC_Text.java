package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding data for Text interactive components
 * 
 */
public class MozzoIAC_Text extends MozzoIAComponent {

	/**
	 * HTML markup from Properties.Body, shown as the whole page of the web view.
	 */
	public String body;

	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_Text(Context context, JSONObject jsonComponent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonComponent, mzFile);
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");
		// "Body" is required. A missing key throws JSONException.
		this.body = properties.getString("Body");
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		super.activate(magView, page);
		MozzoWebView web = new MozzoWebView(context, page, this,
				magView);
		// Scale 100 shows the text at 100% with no initial zoom.
		web.setInitialScale(100);
		// The body is passed as-is as UTF-8 HTML, with no base URL; unlike loadData, this keeps
		// any '#' in it.
		web.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
		magView.addComponentView(web);
	}
	
	/**
	 * Text components have no fullscreen mode.
	 */
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
		
	}
}
