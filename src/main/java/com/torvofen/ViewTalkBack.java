/*
 * Talk-back button view: a filled rounded rectangle with a black border and a centred talkback
 * icon. It responds only when AppSettings.isDebugBuild or AppSettings.isPaused is set. Then the
 * fill is amber, red while pressed, and touching toggles the pressed state. Otherwise the fill is
 * grey and a touch-down posts SHOW_DIALOG_FULL_VERSION_ADDITIONAL_FEATURES to SessionThread. The
 * D-pad centre key is turned into a synthetic touch-down.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belneto.wifibabymonitor.free.R;

public class ViewTalkBack extends ViewMeasuredFocusable {
	public ViewTalkBack(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewTalkBack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Loaded on first draw and then shared by every instance.
	 */
	private static Drawable icon = null;

	@Override
	protected final void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);

		RectF r = new RectF(0, 0, this.width, this.height);
		if (AppSettings.isDebugBuild || AppSettings.isPaused) {
			if (isPressed())
				p.setColor(Color.RED);
			else
				p.setColor(Color.argb(255, 255, 189, 3));
		} else {
			p.setColor(Color.argb(255, 125, 125, 125));
		}
		p.setStyle(Paint.Style.FILL);

		// The corner radius is a thirtieth of the width.
		canvas.drawRoundRect(r, (float)(this.width / 30.0), (float)(this.width / 30.0), p);
		p.setColor(Color.BLACK);

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth((float)(this.height / 7.0));
		canvas.drawRoundRect(r, (float)(this.width / 30.0), (float)(this.width / 30.0), p);

		if (icon == null)
			icon = this.getResources().getDrawable(R.drawable.talkback);

		// Dividing by 1.0 forces floating-point division. For example, a 200x100 icon in a 300x100
		// view gives ratio 2. Since 300 > 200, the icon is 200x100, and after the 0.75 factor it
		// is 150x75 at left 75, top 12.
		double ratio = icon.getIntrinsicWidth() / 1.0
				/ icon.getIntrinsicHeight();
		int width, height;
		if (this.width > this.height * ratio) { // height is the restricting
												// factor
			height = this.height;
			width = (int) (ratio * height);
		} else { // width is the restricting factor
			width = this.width;
			height = (int) (width / ratio);
		}

		// Compound assignment casts back to int, truncating the result.
		width *= 0.75;
		height *= 0.75;

		int left = (int) ((this.width - width) / 2.0);
		int top = (int) ((this.height - height) / 2.0);

		icon.setBounds(left, top, left + width, top + height);
		icon.draw(canvas);

		super.onDraw(canvas);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean rv = super.onTouchEvent(event);
		switch (event.getAction()) {
		case android.view.MotionEvent.ACTION_DOWN:
			if (AppSettings.isDebugBuild || AppSettings.isPaused) {
				setPressed(true);
				invalidate();
			} else {
				SessionThread.postMessage(BabyPhone.EventType.SHOW_DIALOG_FULL_VERSION_ADDITIONAL_FEATURES, null, false);
			}
			break;

		case android.view.MotionEvent.ACTION_UP:
			setPressed(false);
			invalidate();
			break;
		}

		return rv;
	}

	/**
	 * Uptime in milliseconds of the latest D-pad centre press.
	 */
	long lastKeyTime = 0;

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			lastKeyTime = SystemClock.uptimeMillis();
			// dispatchTouchEvent sends this down event through onTouchEvent, so the key acts like
			// a finger press; returning true consumes the key.
			dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0,
					0));
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
