/*
 * Frames a web view as a tooltip. onLayout insets the web view by 16 picto-scaled units on every
 * side, and onDraw paints a soft dark border in that margin. Straight edges use linear gradients,
 * and corners use radial gradients centred on the inner corner. Scroll, scale and swipe are
 * accepted and consumed with no action, while taps and touches are declined; unload only forwards
 * to the web view.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

public class MozzoTooltipView extends RelativeLayout implements MozzoIACView
{
	public MozzoWebView		webView;
	public MozzoIAComponent	component;
	public MozzoPage		page;
	public MozzoMagView		magView;		

	public MozzoTooltipView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView, MozzoWebView webView)
	{
		super(context);
		// A RelativeLayout skips onDraw by default, so this is needed for the border to be
		// painted.
		setWillNotDraw(false);
		this.magView = magView;
		this.component = component;
		this.webView = webView;
		this.page = page;
		addView(webView);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The inset scales with the picto ratios; for example, with a ratio of 1.5 and a measured
		// width of 300, the web view spans x 24 to 276.
		webView.layout((int) (16 * magView.m_wRatioForPicto), (int) (16 * magView.m_hRatioForPicto), (int) (webView.getMeasuredWidth() - (16 * magView.m_wRatioForPicto)), (int) (webView.getMeasuredHeight() - (16 * magView.m_hRatioForPicto)));		
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Shader gradient;
		Paint paint;

		// The left band runs from transparent at x 0 to 0xAA-alpha black at x 16.
		gradient = new LinearGradient(0f, 0f, 16, 0, 0x00000000, 0xAa000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(0, 16, 16, getHeight() - 16, paint);

		// The right band mirrors the left one, darkest at the inner edge.
		gradient = new LinearGradient(getWidth() - 16, 0f, getWidth(), 0, 0xAa000000, 0x00000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(getWidth() - 16, 16, getWidth(), getHeight() - 16, paint);

		// The top and bottom bands span only the width between the corners, so they do not overlap
		// the corner squares.
		gradient = new LinearGradient(0f, 0f, 0, 16, 0x00000000, 0xAa000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(16, 0, getWidth() - 16, 16, paint);

		gradient = new LinearGradient(0f, getHeight() - 16, 0, getHeight(), 0xAa000000, 0x00000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(16, getHeight() - 16, getWidth() - 16, getHeight(), paint);

		// Each corner square uses a radius-16 gradient centred on its inner corner, dark there and
		// fading outward, so it joins the two adjacent bands.
		gradient = new RadialGradient(16, 16, 16, 0xAa000000, 0x00000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(0, 0, 16, 16, paint);

		gradient = new RadialGradient(getWidth() - 16, 16, 16, 0xAa000000, 0x00000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(getWidth() - 16, 0, getWidth(), 16, paint);

		gradient = new RadialGradient(16, getHeight() - 16, 16, 0xAa000000, 0x00000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(0, getHeight() - 16, 16, getHeight(), paint);

		gradient = new RadialGradient(getWidth() - 16, getHeight() - 16, 16, 0xAa000000, 0x00000000, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setShader(gradient);
		canvas.drawRect(getWidth() - 16, getHeight() - 16, getWidth(), getHeight(), paint);
	}

	public void unload()
	{
		webView.unload();
	}

	/**
	 * Positioning happens in onLayout, so nothing is done here.
	 */
	public void layout()
	{}

	public void setEffectInterpolation(float factor)
	{}

	public MozzoIAComponent getComponent()
	{
		return component;
	}

	public MozzoPage getPage()
	{
		return page;
	}

	public boolean acceptScroll()
	{
		return true;
	}

	public boolean acceptScale()
	{
		return true;
	}

	public boolean acceptSwipe()
	{
		return true;
	}

	public boolean acceptDoubleTap()
	{
		return false;
	}

	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		return true;
	}

	public boolean onDoubleTap(float x, float y)
	{
		return false;
	}

	public boolean onScroll(float x, float y, float startX, float startY)
	{
		return true;
	}

	public boolean onSingleTap(float x, float y)
	{
		return false;
	}

	public boolean onScale(float x, float y, float factor)
	{
		return true;
	}
	public boolean acceptTouchUp()
	{
		return false;
	}

	public boolean acceptTouchDown()
	{
		return false;
	}

	public boolean onTouchUp()
	{
		return false;
	}

	public boolean onTouchDown(float x, float y)
	{
		return false;
	}
	
	/**
	 * A tooltip has no mask, so this getter returns null and setMasking ignores its argument.
	 */
	public MozzoBitmap getMasking(){
		return null;
	}
	
	public void setMasking(MozzoBitmap mBmp){}
}
