/*
 * Opens one issue full screen. The content id, domain, name and publication date from the intent
 * extras go to a new MozzoReaderController, which gets a MenuReader as an extra component and
 * becomes the content view. Touches reach the magazine view's gesture filter before normal
 * dispatch. On stop the controller is destroyed unless doNotDestroy is set, and dialogs come from
 * MagLibrary.createDialog.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoReaderController;

public class ReadIssueActivity extends Activity {
	private MozzoReaderController controller;
	
	/**
	 * Called when the activity is attached to its window.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		if (controller != null && controller.magView.gestureFilter != null)
			controller.magView.gestureFilter.onTouchEvent(me);
		
		return super.dispatchTouchEvent(me);
	}
	
	@Override
	protected void onStop() {
		if (controller != null && !controller.doNotDestroy)
			controller.destroy();

		super.onStop();
	}	

	@Override
	protected Dialog onCreateDialog(int id) {
		return MagLibrary.createDialog(this, id);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Uses a 16-bit surface, unlike the library's RGBA_8888.
		getWindow().setFormat(PixelFormat.RGB_565);

		Bundle data = getIntent().getExtras();
		final String contentId = data.getString("CONTENT_ID");
		final String domain = data.getString("DOMAIN");
		final String name = data.getString("NAME");
		final String pubDate = data.getString("PUBDATE");
		
		try {
			// Bitmaps are freed before the reader is built; any exception here is swallowed, so
			// opening continues.
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
		} catch (Exception e) {}
		
		controller = new MozzoReaderController(this);
		controller.init(contentId, domain, name, pubDate);
		controller.addExtraComponent(new MenuReader(this, controller));
		
		setContentView(controller);
	}
}
