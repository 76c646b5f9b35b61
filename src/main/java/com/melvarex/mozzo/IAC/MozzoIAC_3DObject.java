/*
 * Describes a 3D object component whose model ships as a nested zip inside the issue's
 * interactive-content archive. initSpecific stores the name of that inner zip from Properties.Zip.
 * activate looks for the inner zip in the per-content temp directory and extracts it there if it
 * is missing. It then opens it into the public zipFile field, and only after that runs the base
 * activation and adds a Mozzo3DObjectView. A fullscreen request does nothing.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.Mozzo3DObjectView;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding data for 3D Object interactive components
 * 
 */
public class MozzoIAC_3DObject extends MozzoIAComponent {

	public String zipFilename;
	/**
	 * Opened in activate and left open; it is assigned before the Mozzo3DObjectView is built and
	 * handed this component.
	 */
	public ZipFile zipFile;

	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_3DObject(Context context, JSONObject jsonComponent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonComponent, mzFile);
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController controller, MozzoIAC_Button sender) {

	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		// The "_tmp" directory is keyed by contentId, so an inner zip extracted by an earlier
		// activation is reused instead of extracted again.
		File file = MozzoFileProxy.getFileInTempDir(mzFile.contentId + "_tmp", zipFilename);
		if (!file.exists()) {
			file = MozzoFileProxy.unzipInTempDir(mzFile.contentId + "_tmp", mzFile.iaZipFile, mzFile.iaZipFile.getEntry(zipFilename));
		}
		
		// If extraction yields null or no file, the method ends silently: no base activation and
		// no view.
		if (file != null && file.exists()) {
			try {
				zipFile = new ZipFile(file);				
			} catch (ZipException e) {
				Log.e("MOZZO", "ZipException caught while activating 3D object component", e);
				// Returning here skips super.activate, so an unreadable archive leaves the
				// component unactivated.
				return;
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while activating 3D object component", e);
				return;
			}
			
			super.activate(magView, page);
			Mozzo3DObjectView objectView = new Mozzo3DObjectView(context, page, this, magView);
			magView.addComponentView(objectView);
		}

	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");

		// A missing Properties object or Zip key throws JSONException out of initSpecific.
		zipFilename = properties.getString("Zip");
	}
}
