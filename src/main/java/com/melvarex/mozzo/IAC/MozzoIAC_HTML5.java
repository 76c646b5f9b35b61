/*
 * Describes an HTML5 component packaged as a nested zip. activate finds or extracts that inner zip
 * in the per-content temp directory and then unpacks every entry into the same directory. It then
 * loads index.html from there into a MozzoWebView added to the mag view. A fullscreen request does
 * nothing.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding data for HTML5 interactive components
 * 
 */
public class MozzoIAC_HTML5 extends MozzoIAComponent {
	/**
	 * Entry name of the inner zip inside the issue's interactive archive, from Properties.Zip.
	 */
	public String zipfile;

	/**
	 * Constructor from JSON object and mz file
	 * 
	 * @param jsonComponent
	 *            JSON object representing this IAComponent
	 * @param mzFile
	 *            The MzFile containing this IAComponent
	 * @throws JSONException
	 */
	public MozzoIAC_HTML5(Context context, JSONObject jsonComponent,
			MozzoMzFile mzFile) throws JSONException {
		super(context, jsonComponent, mzFile);
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController controller, MozzoIAC_Button sender) {
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page) {
		// Reuses an inner zip already extracted to the shared "_tmp" directory.
		File file = MozzoFileProxy.getFileInTempDir(mzFile.contentId + "_tmp", zipfile);
		if (!file.exists()) {
			file = MozzoFileProxy.unzipInTempDir(mzFile.contentId + "_tmp", mzFile.iaZipFile, mzFile.iaZipFile.getEntry(zipfile));
		}
		// If the inner zip could not be produced, no web view is added.
		if (file != null && file.exists()) {
			try {
				ZipFile htmlZip = new ZipFile(file);	
				Enumeration<? extends ZipEntry> enumEntries = htmlZip.entries();
				ZipEntry entry;		
				// Every entry is extracted into the same temp directory used for the outer
				// archive, which is where index.html is later looked up.
				while(enumEntries.hasMoreElements()) {
					entry = enumEntries.nextElement();
					MozzoFileProxy.unzipInTempDir(mzFile.contentId + "_tmp", htmlZip, entry);
				}
				htmlZip.close();
			} catch (ZipException e) {
				// Errors are only logged; execution continues, and the web view is still built and
				// pointed at index.html.
				Log.e("MOZZO", "ZipException caught while opening zip file for HTML 5 component");
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while opening zip file for HTML 5 component");
			}
			
			MozzoWebView web = new MozzoWebView(context, page, this,
					magView);
			// The page is loaded by the fixed name index.html at the root of the temp directory.
			File index = MozzoFileProxy.getFileInTempDir(mzFile.contentId + "_tmp", "index.html");
			// 100 sets the initial scale to 100 percent.
			web.setInitialScale(100);
			web.loadUrl("file://" + index.getAbsolutePath());
			magView.addComponentView(web);
		}		
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");
		this.zipfile = properties.getString("Zip");
	}
}
