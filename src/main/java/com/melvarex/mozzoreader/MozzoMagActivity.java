/*
 * Runs the magazine reader screen. It fills the shared resource-id constants, sizes the bitmap
 * manager's budget from the device memory class and goes full screen. It then inflates the reader
 * layout and hands the launch extras to the controller view. Every touch reaches the controller's
 * gesture filter first, and the page button toggles the page navigation panel. Destroying the
 * activity also destroys the controller.
 */
package com.melvarex.mozzoreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.MagLibrary;

public class MozzoMagActivity extends Activity {
	private Button pagesButton;
	private MozzoReaderController controller;
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent me) {					
		// The filter sees each event before normal dispatch, so gestures are tracked even when a
		// child view consumes the touch.
		if ((controller!=null) && (controller.magView.gestureFilter != null)) controller.magView.gestureFilter.onTouchEvent (me);
		return super.dispatchTouchEvent (me);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return MagLibrary.createDialog(this, id);
	}

	public void onDestroy () {
		if (controller != null) controller.destroy();
		super.onDestroy ();
	}
	
	/**
	 * Sets the reader's resource ids from R. This activity can be started on its own, so it calls
	 * this itself; the launcher does too.
	 */
	public static void initRes()
	{
		MozzoConsts.RES_DRAW_CLOSE = R.drawable.close;
		MozzoConsts.RES_DRAW_BACKGROUND = R.drawable.reader_background;
		MozzoConsts.RES_LAYOUT_MOZZOREADER = R.layout.mozzoreader;
		MozzoConsts.RES_ID_PAGE_BUTTON = R.id.page_button;
		MozzoConsts.RES_ID_READER_CONTROLLER = R.id.reader_controller;
		MozzoConsts.RES_ID_PAGE_BAR = R.layout.page_bar;
		MozzoConsts.RES_ID_CURRENT_PAGE_LABEL = R.id.current_page_label;
		MozzoConsts.RES_ID_PAGE_NAV_BAR = R.id.page_nav_bar;
		// The texts of the reader's error dialogs
		GenericConsts.RES_STRING_OK = R.string.ok;
		GenericConsts.RES_STRING_ERROR_NO_NETWORK = R.string.error_no_network;
		GenericConsts.RES_STRING_ERROR_SETTING_VIDEO = R.string.error_setting_video;
		GenericConsts.RES_STRING_ERROR_INIT_MAG = R.string.error_init_mag;
		GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA = R.string.error_server_bad_data;
		GenericConsts.RES_STRING_ERROR_LOADING_IAS = R.string.error_loading_ias;
		GenericConsts.RES_STRING_ERROR_LOADING_MZ = R.string.error_loading_mz;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which reads the layout id from MozzoConsts.
		initRes();
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		int memClass = activityManager.getMemoryClass();
		
		// getMemoryClass is in megabytes; 70 percent is taken with integer division before
		// scaling, so a class of 64 gives 44 and a budget of 44,000,000.
		MozzoBitmapManager.instance.MAX_SIZE = ((memClass * 7 / 10) * 1000000);
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;	
		// The bitmap manager is a shared instance, so it keeps a reference to this activity as its
		// context.
		MozzoBitmapManager.instance.context = this;
		
		// Window features must be requested before content is set, so this stays above
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(MozzoConsts.RES_LAYOUT_MOZZOREADER);
				
		pagesButton = (Button)findViewById(MozzoConsts.RES_ID_PAGE_BUTTON);		
		pagesButton.setOnClickListener(new Button.OnClickListener() {  
	         public void onClick(View v) {
	        	 if ((controller!=null) && (controller.magView!=null)) {
					// With no panel open, the panel is created, other activated components are
					// closed and events are routed to the activated list with the panel added;
					// otherwise the open panel is closed.
					if (controller.pageNav==null) {		        		
						controller.pageNavigation();
						controller.magView.closeAllActivated (true);
						controller.magView.routeEventsToActivated = true;
						controller.magView.activatedComponent.add(controller.pageNav);
					} 
					else controller.closePageNav ();
				}
	         }
	     });				
		
		// The launching intent must carry extras; a missing key yields a null string that goes
		// straight to the controller.
		Bundle extras = getIntent().getExtras(); 
			
		String contentId = extras.getString("CONTENT_ID");
		String domain = extras.getString("DOMAIN");
		String name = extras.getString("NAME");
		
		String pubDate = extras.getString("PUBDATE");
				
		controller = (MozzoReaderController)findViewById (MozzoConsts.RES_ID_READER_CONTROLLER);
		controller.init (contentId, domain, name, pubDate);
	}	
}
