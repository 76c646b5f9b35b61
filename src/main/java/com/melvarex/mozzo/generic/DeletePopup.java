/*
 * Shows a full-screen overlay asking to confirm the deletion of a downloaded issue, with a
 * centered rounded panel that holds a prompt and two buttons. The outer view only dims the screen
 * and places the panel. The panel draws itself and lays out its buttons. OK deletes the issue's
 * .mz and _1.zip files, removes the issue from the controller's content store and then asks the
 * controller to close the popup; Cancel only asks to close. Both close requests go through one
 * handler, so the controller is called from a queued message after the click listener has
 * returned.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;

public class DeletePopup extends ViewGroup {

	private MozzoIssue issue;
	private LibraryController controller;

	private ViewGroup panel; 
	private MelvarexButton cancelButton;
	private MelvarexButton okButton;
	
    /**
     * Created with the constructing thread's looper, so closeDeletePopup runs as its own queued
     * message rather than inside the click listener that asked for it.
     */
    private Handler closeHandler = new Handler() {
        public void handleMessage(Message msg) {
        	controller.closeDeletePopup();
        }
    };
    
	public DeletePopup(Context context, MozzoIssue issue, LibraryController controller) {
		super(context);
		this.issue = issue;
		this.controller = controller;
		// Inner panel: the outer onLayout gives it its size and position, and it places the two
		// buttons itself from that size.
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
		    	// The shadow is inset 4 px at the sides and starts 8 px down. The body spans y 0
		    	// to h-8, so about 8 px of blurred shadow shows below the body's bottom edge.
		    	RectF rect = new RectF(4, 8, w-4, h);        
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
		        // Text size is a quarter of the panel height, e.g. 36 for a 144 px panel.
		        int textSize = this.getHeight()/4;
		        Rect bound = new Rect();
		        textPaint.setTextSize(textSize);
		        textPaint.setAntiAlias(true);
		        textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);
		        textPaint.getTextBounds(GenericConsts.DELETE_PANEL_TEXT, 0, GenericConsts.DELETE_PANEL_TEXT.length(), bound);
	        	// Centered horizontally from the measured glyph bounds. A baseline at 16 - top -
	        	// bottom moves the text down by the glyph height above the baseline less the
	        	// descent, e.g. top -20 and bottom 5 give a baseline at 31.
	        	canvas.drawText(GenericConsts.DELETE_PANEL_TEXT, (this.getWidth() - bound.width()) * 0.5f, 16 - bound.top - bound.bottom, textPaint);
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Button height is one fifteenth of the controller's shorter side with a floor of
				// 24, e.g. 720 / 15 = 48. The outer onLayout uses the same rule to size the panel.
				int heightForButton = (DeletePopup.this.controller.getHeight() < DeletePopup.this.controller.getWidth() ? DeletePopup.this.controller.getHeight() : DeletePopup.this.controller.getWidth())/15;
				heightForButton = heightForButton < 24 ? 24 : heightForButton;

				// These are UNSPECIFIED hints, so each button picks its own measured size, and the
				// layout below uses that size as it is.
				okButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(heightForButton, MeasureSpec.UNSPECIFIED));
				cancelButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(heightForButton, MeasureSpec.UNSPECIFIED));

		        int shiftButton = this.getWidth()/20;
				// OK sits one twentieth of the panel width from the left and Cancel the same
				// distance from the right, both with their bottoms 12 px above the panel's bottom;
				// b-t is the panel height in its own coordinates.
				okButton.layout(shiftButton, b-t-okButton.getMeasuredHeight()-12, shiftButton + okButton.getMeasuredWidth(), b-t-12);
				cancelButton.layout(this.getWidth()-shiftButton-cancelButton.getMeasuredWidth(), b-t-cancelButton.getMeasuredHeight()-12, this.getWidth()-shiftButton, b-t-12);
			}
		};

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
			public void onClick(View v) {
				closeHandler.sendEmptyMessage(0);
			}
		});

		okButton = new MelvarexButton(context);
		okButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		okButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		okButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		okButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		okButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		okButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		okButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		okButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		okButton.setText(GenericConsts.OK_TEXT);
		
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// delete mz and zip 
				File tmp = MozzoFileProxy.getFile(issue.contentId+".mz");
				tmp.delete();
				
				File tmpzip = MozzoFileProxy.getFile(issue.contentId + "_1.zip");
				tmpzip.delete();

				// update lib content
				controller.contentStore.removeFromLibrary(issue);
				
				closeHandler.sendEmptyMessage(0);
			}
		});

        // A ViewGroup with the will-not-draw flag set skips its own onDraw, so without this
        // neither the panel body nor the dimming layer would be painted.
        panel.setWillNotDraw(false);
        panel.addView(okButton);
        panel.addView(cancelButton);
    
        this.setWillNotDraw(false);
		this.addView(panel);
	}

	@Override
	public void onDraw(Canvas canvas) {
        // Dims the whole screen behind the panel only when the shared constant enables it.
        // Otherwise only the panel is visible.
        if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			layerPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), layerPaint);
        }
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The panel is measured and placed only when the overlay's bounds change, and it keeps its
		// previous layout otherwise.
		if(changed) {
			float w = r-l > b-t ? b-t : r-l;
	        // Text
	        Paint textPaint = new Paint();
	        // Panel width is the prompt's width at a text size of one twenty-fifth of the shorter
	        // side, plus 30 percent. Its height is four times that text size, raised to three
	        // button heights if smaller, e.g. a shorter side of 720 gives text size 28.8 and
	        // height 115.2, which 48 px buttons raise to 144.
	        float textSize = w/25;
	        textPaint.setTextSize(textSize);
	        w = textPaint.measureText(GenericConsts.DELETE_PANEL_TEXT, 0, GenericConsts.DELETE_PANEL_TEXT.length())*1.3f;
	        float h = textSize*4;
	        
			int heightForButton = (controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth())/15;
			heightForButton = heightForButton < 24 ? 24 : heightForButton;

			h = h < heightForButton*3 ? heightForButton*3 : h;

			panel.measure(MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));
			// Centered by halving the leftover space on each axis with a right shift by one.
			panel.layout((r-l-panel.getMeasuredWidth())>>1, (b-t-panel.getMeasuredHeight())>>1, (r-l+panel.getMeasuredWidth())>>1, (b-t+panel.getMeasuredHeight())>>1);
		}
	}
}
