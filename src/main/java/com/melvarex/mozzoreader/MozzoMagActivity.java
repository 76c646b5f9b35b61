package com.melvarex.mozzoreader;

import android.app.Activity;
import android.app.ActivityManager;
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

public class MozzoMagActivity extends Activity {
	private Button pagesButton;
	private MozzoReaderController controller;
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent me) {					
		// The gesture filter sees every touch first. The event still goes on to the normal view
		// dispatch.
		if ((controller!=null) && (controller.magView.gestureFilter != null)) controller.magView.gestureFilter.onTouchEvent (me);
		return super.dispatchTouchEvent (me);
	}
	
	
	public void onDestroy () {
		// controller stays null if onCreate failed before it was found.
		if (controller != null) controller.destroy();
		super.onDestroy ();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActivityManager actvityManager = (ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
		int memClass = actvityManager.getMemoryClass();
		
		// memClass is in megabytes. 70% of it is converted at 1,000,000 bytes per MB, with integer
		// division: 32 gives 22 and then 22,000,000.
		MozzoBitmapManager.instance.MAX_SIZE = ((memClass * 7 / 10) * 1000000);
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;	
		MozzoBitmapManager.instance.context = this;
		
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(MozzoConsts.RES_LAYOUT_MOZZOREADER);
				
		pagesButton = (Button)findViewById(MozzoConsts.RES_ID_PAGE_BUTTON);		
		// Toggles page navigation: opens it when absent, otherwise closes it.
		pagesButton.setOnClickListener(new Button.OnClickListener() {  
	         public void onClick(View v) {
	        	 if ((controller!=null) && (controller.magView!=null)) {
					if (controller.pageNav==null) {		        		
						controller.pageNavigation();
						controller.magView.closeAllActivated (true);
						controller.magView.routeEventsToActivated = true;
						// Other activated components are closed first. Then the navigator is
						// registered as the one receiving routed events.
						controller.magView.activatedComponent.add(controller.pageNav);
					} 
					else controller.closePageNav ();
				}
	         }
	     });				
		
		Bundle extras = getIntent().getExtras(); 
			
		// A launch without extras throws NullPointerException here.
		String contentId = extras.getString("CONTENT_ID");
		String domain = extras.getString("DOMAIN");
		String name = extras.getString("NAME");
		
		String pubDate = extras.getString("PUBDATE");
				
		// The controller is a view from the layout, so it exists only after setContentView.
		controller = (MozzoReaderController)findViewById (MozzoConsts.RES_ID_READER_CONTROLLER);
		controller.init (contentId, domain, name, pubDate);
	}	
}
