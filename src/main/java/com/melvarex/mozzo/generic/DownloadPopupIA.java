/*
 * Shows a full-screen overlay with a centred panel holding a progress bar and a cancel button
 * while a background thread fetches an issue's interactivities zip. The constructor builds the
 * views and starts the download at once. The thread writes the progress bar's percent and asks it
 * to redraw, then usually ends by messaging closeHandler, which passes the issue to the
 * controller. Cancel instead sends a null close through closeHandlerFromCancel. The loop itself
 * stops only when stopUpdateThread clears the shared running flag.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadPopupIA extends ViewGroup {
	private ViewGroup panel;
	private MelvarexProgressBar progressBarGeneral;
	private MelvarexButton cancelButton;
	private MozzoIssue issue;
	private LibraryController controller;
	/**
	 * Written by stopUpdateThread and read by the download loop on another thread, hence volatile;
	 * the download thread sets it true when it begins.
	 */
	private volatile boolean running;
	private Thread downloadThread;
	
	/**
	 * Built while the popup is constructed, so the no-argument Handler binds to that thread's
	 * Looper and the controller is called there, not on the download thread; this path passes the
	 * issue, the cancel path passes null.
	 */
	private Handler closeHandler = new Handler() {
		public void handleMessage(Message msg) {
			controller.closeDownloadPopupIA(issue);
		};
	};
	
	private Handler closeHandlerFromCancel = new Handler() {
		public void handleMessage(Message msg) {
			controller.closeDownloadPopupIA(null);
		};
	};
	
	public DownloadPopupIA(Context context, MozzoIssue issue, LibraryController controller) {
		super(context);
		setWillNotDraw(false);
		this.issue = issue;
		this.controller = controller;
		panel = new ViewGroup(context) {
			@Override
			public void onDraw(Canvas canvas) {
				int w = getWidth();
				int h = getHeight();

				// Gouttelette noire
				Paint shadowPaint = new Paint();
				shadowPaint.setColor(Color.BLACK);
				shadowPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				canvas.drawRoundRect(new RectF(4, 8, w - 4, h - 8), 16, 16,
						shadowPaint);

				// Popup Menu
				Paint gradientPaint = new Paint();
				LinearGradient gradient = new LinearGradient(0, 0, 0, h - 8,
						GenericConsts.DOWNLOAD_PANEL_COLOR_1,
						GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				gradientPaint.setAntiAlias(true);
				gradientPaint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w - 4, h - 8), 16, 16, gradientPaint);

				Paint textPaint = new Paint();
				// The outer onLayout makes this panel six text sizes tall, so height/6 gives back
				// that same size and the title fits the 1.3 width margin it was measured with.
				int textSize = getHeight()/6;
				Rect bound = new Rect();
				textPaint.setTextSize(textSize);
				textPaint.setAntiAlias(true);
				textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);
				textPaint.getTextBounds(GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT, 0, GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT.length(), bound);
				// Centres the title horizontally; since bound.top is negative, the glyph top lands
				// at 16 px minus any descent below the panel top.
				canvas.drawText(GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT, (getWidth() - bound.width())*0.5f, 16 - bound.top - bound.bottom, textPaint);
				
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Worked example for a 400 by 240 panel: wUnit 40, hUnit 24, so the bar is
				// measured 380 by 12 and placed from x 20 to 380, y 114 to 126, centred
				// vertically.
				int wUnit = (r-l)/10;
				int hUnit = (b-t)/10;
				progressBarGeneral.measure(MeasureSpec.makeMeasureSpec((int) (9.5f*wUnit), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit>>1, MeasureSpec.EXACTLY));
				progressBarGeneral.layout(wUnit>>1, (b-t-progressBarGeneral.getMeasuredHeight())>>1, (r-l-(wUnit>>1)), (b-t+progressBarGeneral.getMeasuredHeight())>>1);
				
				// Button height follows the controller's shorter side over 15, e.g. 800 by 480
				// gives 32, while 300 by 200 gives 13 and is raised to the 24 floor.
				int buttonHeightFactor = ((controller.getHeight() < controller.getWidth()) ? controller.getHeight() : controller.getWidth()) / 15 ; //TODO Change default button size here
				if (buttonHeightFactor < 24) {
					buttonHeightFactor = 24;
				}
				// An unspecified width makes MelvarexButton size itself from its label and this
				// height.
				cancelButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
				// Shift binds after subtraction, so the left edge is (width - buttonWidth)/2,
				// centring the button with its bottom 16 px above the panel's.
				cancelButton.layout((r-l) - cancelButton.getMeasuredWidth()>>1, b-t-cancelButton.getMeasuredHeight() - 16, (r-l + cancelButton.getMeasuredWidth())>>1, b-t-16);
				
			}
		};
		progressBarGeneral = new MelvarexProgressBar(context);
		cancelButton = new MelvarexButton(context);
		cancelButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		cancelButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		cancelButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		cancelButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		cancelButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		cancelButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		cancelButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		cancelButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		cancelButton.setText(GenericConsts.CANCEL_TEXT);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeHandlerFromCancel.sendEmptyMessage(0);
			}
		});
		panel.setWillNotDraw(false);

		panel.addView(progressBarGeneral);
		panel.addView(cancelButton);
		addView(panel);

		downloadThread = new Thread() {
			@Override
			public void run() {
				// Set here on the download thread, not in the constructor.
				running = true;
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				final HttpGet request = new HttpGet((GenericConsts.DOMAINIA + issue.contentId + "_1" + ".zip"));
				try {
					final HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						long total = response.getEntity().getContentLength();
						// A local file whose length equals the server's content length counts as
						// already downloaded, and the popup closes without fetching.
						if(issue.getIAFileLength(getContext()) != total) {
							final InputStream input = response.getEntity().getContent();
							try {
								final File iasFile = MozzoFileProxy.getFile(issue.contentId + "_1.zip", response.getEntity().getContentLength());
								final FileOutputStream fo = new FileOutputStream(iasFile);
								final byte[] buffer = new byte[4096];
								int len;
								long current = 0;
								// Each read of up to 4096 bytes adds to current and percent is
								// current over total, e.g. 2048 of 8192 gives 0.25; postInvalidate
								// is used because this runs off the UI thread, and a cleared flag
								// stops the loop only after the read in progress.
								while (running && (len = input.read(buffer, 0, 4096)) > 0) {
									fo.write(buffer, 0, len);
									current += len;
									progressBarGeneral.percent = (float)current/total;
									progressBarGeneral.postInvalidate();
								}
								fo.close();
							} catch (MozzoNotEnoughSpaceException e) {
								// The error is only logged; running is still true, so the popup
								// then closes with the issue as after a full download.
								Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while getting interactivities", e);
							} finally {
								input.close();
							}
							// A cancelled download deletes the partial zip and sends no close
							// message; the cancel button already asked to close.
							if(!running) {
								MozzoFileProxy.getFile(issue.contentId + "_1.zip").delete();
							} else {
								closeHandler.sendEmptyMessage(0);
							}
						} else {
							closeHandler.sendEmptyMessage(0);
						}
					} else {
						closeHandler.sendEmptyMessage(0);
					}
				} catch (ClientProtocolException e) {
					Log.e("MOZZO", "ClientProtocolException caught while getting interactivities", e);
					closeHandler.sendEmptyMessage(0);
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while getting interactivities", e);
					// Sends the close from the controller's UI thread instead of from the download
					// thread.
					controller.post(new Runnable() {
						
						@Override
						public void run() {
							closeHandler.sendEmptyMessage(0);
						}
					});
				}
			}
		};
		downloadThread.start();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// When enabled, dims the whole screen behind the panel with a flat colour.
		if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			layerPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The panel is measured and placed only when this view's bounds change.
		if (changed) {
			// Text size is a 25th of the shorter side, e.g. 480 gives 19.2, so the panel is 1.3
			// times the title width and six text sizes tall (115 px here).
			float w = (float) ((r - l > b - t) ? b - t : r - l);
			Paint textPaint = new Paint();
			float textSize = w/25f;
			textPaint.setTextSize(textSize);
			w = textPaint.measureText(	GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT, 0, GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT.length()) * 1.3f;
			float h = textSize*6;
			panel.measure(MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));
			// Precedence makes each coordinate (span ± size)/2, centring the panel in this view.
			panel.layout(r - l - panel.getMeasuredWidth() >> 1, b - t - panel.getMeasuredHeight() >> 1, r - l + panel.getMeasuredWidth() >> 1, b - t + panel.getMeasuredHeight() >> 1);
		}
		
		
	}
	
	/**
	 * Only clears the flag; the thread notices it at its next loop check.
	 */
	public void stopUpdateThread() {
		running = false;
	}
}
