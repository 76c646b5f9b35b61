/*
 * Shows a full-screen overlay with a centered panel that reports an issue download's progress and
 * offers Close and Cancel. The constructor starts a background thread that repeatedly asks the
 * controller's remote download service for the page count and file lengths and writes them into
 * the issue. The thread then copies the derived percentages into the two progress bars and the
 * page numbers into fields that the panel draws, and requests a redraw. When the service reports a
 * negative page count and the issue is on disk, the thread posts to a handler that closes the
 * popup, then stops itself. Close only closes; Cancel first cancels the download through the
 * service. Callers end polling with stopUpdateThread.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.data.MozzoIssue;

public class DownloadPopup extends ViewGroup {

	private MozzoIssue issue;
	private LibraryController controller;

	public ViewGroup panel;
	
	private MelvarexButton closeButton;
	private MelvarexButton cancelButton;
	
	public MelvarexProgressBar progressBarGeneral;
	public MelvarexProgressBar progressBarUnit;

	private Thread updateThread; 
	private volatile boolean running;
	
	/**
	 * Written by the poll thread and read by the panel's onDraw. A currentPage of zero or less
	 * hides the page counter.
	 */
	private int currentPage;
	private int nbPage;
	
    /**
     * Lets the poll thread close the popup: the message runs on the looper of the thread that
     * built the popup, not on the poll thread.
     */
    private Handler closeHandler = new Handler() {
        public void handleMessage(Message msg) {
        	controller.closeDownloadPopup();
        }
    };
	
	public DownloadPopup(Context context, MozzoIssue issue, final LibraryController controller) {
		super(context);
		// Cleared so that onDraw runs for the overlay, because a ViewGroup otherwise skips it; the
		// panel clears the flag too below.
		this.setWillNotDraw(false);
		
		this.issue = issue;
		this.controller = controller;

		panel = new ViewGroup(context) {
			@Override
			public void onDraw(Canvas canvas) {
		        int w = this.getWidth();
		        int h = this.getHeight();        
		        
		        // Shadow
		        Paint shadowPaint = new Paint();
		        shadowPaint.setColor(0xFF000000);
		        shadowPaint.setStyle(Paint.Style.FILL);
		        shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
		    	// The shadow rect lies inside the body's rect, which spans y 0 to h-8, so only its
		    	// 4 px blur shows past the body's edges.
		    	RectF rect = new RectF(4, 8, w-4, h-8);        
		        canvas.drawRoundRect(rect, 16, 16, shadowPaint);

		        
		        // Panel
		        Paint gradientPaint = new Paint();
		        Shader gShader = new LinearGradient(0, 0, 0, h-8, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
		        gradientPaint.setAntiAlias(true);
		        gradientPaint.setShader(gShader);
		        rect = new RectF(4, 0, w-4, h-8);
		        canvas.drawRoundRect(rect, 16, 16, gradientPaint);

		        // Text
		        Paint textPaint = new Paint();
		        // Text size and both text offsets are a tenth of the panel height, e.g. 21 for a
		        // 213 px panel, which gives x 21 and a baseline at 42.
		        int tenthPanel = this.getHeight()/10;
		        textPaint.setTextSize(tenthPanel);
		        textPaint.setAntiAlias(true);
		        textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);
		        if(currentPage > 0)
		        	canvas.drawText(GenericConsts.DOWNLOAD_PANEL_TEXT + "(" + GenericConsts.STR_PAGE + " " + currentPage + " / " + nbPage +")", tenthPanel, tenthPanel << 1, textPaint);
		        else
		        	canvas.drawText(GenericConsts.DOWNLOAD_PANEL_TEXT, tenthPanel, tenthPanel << 1, textPaint);
			
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Same rule as the outer onLayout: one fifteenth of the controller's shorter side,
				// at least 24.
				int heightForButton = (DownloadPopup.this.controller.getHeight() < DownloadPopup.this.controller.getWidth() ? DownloadPopup.this.controller.getHeight() : DownloadPopup.this.controller.getWidth())/15;
				heightForButton = heightForButton < 24 ? 24 : heightForButton;
				// The panel is split into tenths. Both bars are half a tenth high, inset half a
				// tenth from each side, with the general bar three tenths down and the per-page
				// bar five tenths down. For example, a 480 x 213 panel gives units of 48 and 21,
				// with the bars at y 63 to 73 and 105 to 115.
				int wUnit = (r-l)/10;
				int hUnit = (b-t)/10;

				progressBarGeneral.measure(MeasureSpec.makeMeasureSpec((int) (wUnit*9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit>>1, MeasureSpec.EXACTLY));
				progressBarGeneral.layout(wUnit >> 1, hUnit*3, (r-l)-(wUnit >> 1), hUnit*3 + (hUnit >> 1));

				progressBarUnit.measure(MeasureSpec.makeMeasureSpec((int) (wUnit*9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit>>1, MeasureSpec.EXACTLY));
				progressBarUnit.layout(wUnit >> 1, hUnit*5, r-l-(wUnit >> 1), hUnit*5 + (hUnit >> 1));
				
				cancelButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(heightForButton, MeasureSpec.UNSPECIFIED));
				closeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(heightForButton, MeasureSpec.UNSPECIFIED));

				// The buttons are centered vertically in the space below the per-page bar. In the
				// example panel with 48 px buttons, that space starts at 115 and leaves 98 px, and
				// (98 - 48) / 2 = 25 puts the buttons from y 140 to 188.
				int startHForButton = (hUnit*5 + (hUnit >> 1));
				int hForButton = b-t - startHForButton;
				hForButton = (hForButton - closeButton.getMeasuredHeight()) >> 1;

				// Close goes at the left and Cancel at the right, each one twentieth of the panel
				// width from its edge.
				int shiftButton = this.getWidth()/20;
				closeButton.layout(shiftButton, startHForButton + hForButton, shiftButton + closeButton.getMeasuredWidth(), b-t-hForButton);
				cancelButton.layout(this.getWidth()-shiftButton-cancelButton.getMeasuredWidth(), hUnit*5 + (hUnit >> 1) + hForButton, this.getWidth()-shiftButton, b-t-hForButton);
			}
		
		};

		progressBarGeneral = new MelvarexProgressBar(context);
		progressBarUnit = new MelvarexProgressBar(context);

		closeButton = new MelvarexButton(context);
		cancelButton = new MelvarexButton(context);

		closeButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		closeButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		closeButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		closeButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		closeButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		closeButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		closeButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		closeButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;

		cancelButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		cancelButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		cancelButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		cancelButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		cancelButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		cancelButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		cancelButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		cancelButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;

		closeButton.setText(GenericConsts.CLOSE_TEXT);
		cancelButton.setText(GenericConsts.CANCEL_TEXT);
		
		closeButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Closes without calling the service, so the download itself is left as it is.
				controller.closeDownloadPopup();
			}
		});

		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// If the cancel call throws, the error is logged and the listener returns early,
				// which leaves the popup open and the issue's downloading flag unchanged.
				try {
					controller.remoteService.cancel(issue.contentId);
					issue.downloading = false;
				} catch (RemoteException e) {
					Log.e("MOZZO", "RemoteException caught while cancelling download");
					return;
				}	
				
				controller.closeDownloadPopup();
			}
		});
		
        panel.setWillNotDraw(false);
        panel.addView(progressBarGeneral);
        panel.addView(progressBarUnit);
        panel.addView(closeButton);
        panel.addView(cancelButton);

        this.addView(panel);
        
		// polls the download service, refreshes the progress bars and closes the popup once the issue is on disk
		updateThread = new Thread () {
			public void run() {
				// The running flag is the loop's only exit. Each pass makes three service calls
				// and stores their results in the issue before it checks for completion.
				while(running) {
					
					try {
						issue.nbPages = DownloadPopup.this.controller.remoteService.getNbPages(issue.contentId);
						issue.fileLength = DownloadPopup.this.controller.remoteService.getFileLength(issue.contentId);
						issue.currentLength =  DownloadPopup.this.controller.remoteService.getCurrentLength(issue.contentId);
						currentPage = issue.getDownloadedMZCurrentPage();
						nbPage = issue.nbPages;

						// A negative page count together with the issue being on disk ends
						// polling. The close request goes through the handler, and continue
						// returns to the loop test, which now fails, so the thread exits without
						// sleeping or touching the bars.
						if(issue.nbPages < 0 && issue.isOnHD(getContext())) {
							closeHandler.sendEmptyMessage(0);
							running = false;
							continue;
						}
						
						progressBarGeneral.percent = issue.getDownloadedMZPercent();
						progressBarUnit.percent = issue.getDownloadedMZCurrentPagePercent();
						
						// postInvalidate is used because this code runs on the poll thread, not
						// the UI thread.
						DownloadPopup.this.postInvalidate();
					} catch (RemoteException e) {
						// A failed poll is only logged, and the loop sleeps and tries again while
						// running stays true.
						Log.e("MOZZO", "RemoteException caught in download popup update thread", e);
					}
					try {
						// Sleeps about 30 ms between polls, failed or not, and each poll makes
						// three remote calls.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						// An interrupt does not stop polling; only clearing running does.
						Log.e("MOZZO", "InterruptedException caught in download popup update thread", e);
					}
				}
			}
		};
		// Set before the thread starts, so a stop that comes first is not undone.
		running = true;
		updateThread.start();
	}
	
	public void stopUpdateThread() {
		// Neither interrupts nor joins the thread. A pass already under way may still update the
		// bars, request a redraw or send the close message before the loop sees the flag.
		running = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
        // Optional dimming of the whole screen behind the panel, controlled by the same constant
        // that the delete popup uses.
        if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			layerPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), layerPaint);
        }
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The panel is measured and placed only when the overlay's bounds change.
		if(changed) {
			// Panel width is two thirds of the shorter side. Its height is a sixth of the longer
			// side, kept at four button heights or more. For example, 720 x 1280 gives 480 wide
			// and 213 high, above the 192 minimum for 48 px buttons.
			int w = r-l > b-t ? b-t : r-l;
			int h = r-l < b-t ? b-t : r-l;

			int heightForButton = (controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth())/15;
			heightForButton = heightForButton < 24 ? 24 : heightForButton;

			int minHeightForPanel = heightForButton*4;
			
			// Scaling the minimum by six keeps the later h/6 at minHeightForPanel or more.
			h = h / 6 < minHeightForPanel ? minHeightForPanel * 6 : h;
			
			panel.measure(MeasureSpec.makeMeasureSpec((w << 1)/3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h/6, MeasureSpec.EXACTLY));
			// Centered by halving the leftover space on each axis.
			panel.layout((r-l-panel.getMeasuredWidth()) >> 1, (b-t-panel.getMeasuredHeight()) >> 1, (r-l+panel.getMeasuredWidth()) >> 1, (b-t+panel.getMeasuredHeight()) >> 1);
		}
	}
}
