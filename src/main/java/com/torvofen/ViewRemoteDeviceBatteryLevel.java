/*
 * Custom view that renders the remote device's battery state inside a box with a width:height
 * ratio of 0.9, centred in the view. The constructor reads an optional label from styled
 * attributes. onDraw sizes the box and then draws the label, the percentage and the bar.
 * drawFittedText grows each string's font until it would overflow its slot. Nothing is drawn while
 * the level is negative.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Draws a battery outline filled to AppSettings.remoteBatteryLevel, with the optional label above
 * it and a percentage below it.
 */
public class ViewRemoteDeviceBatteryLevel extends ViewMeasured {
	public ViewRemoteDeviceBatteryLevel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewRemoteDeviceBatteryLevel(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					StyleableIds.labelAttrs);
			if (a != null) {
				final int size = a.getIndexCount();
				for (int i = 0; i < size; ++i) {
					int attr = a.getIndex(i);
					switch (attr) {
					// Index 4 within StyleableIds.labelAttrs is taken as the label text; all other
					// indices are ignored.
					case 4:
						text = (String) a.getText(attr);
						break;
					default:
						break;
					}
				}
				// Returns the TypedArray for reuse; it must not be read after this call.
				a.recycle();
			}
		}
	}

	/**
	 * Fraction of the fitted box actually used; 1.0 fills it.
	 */
	protected float scale = 1.0f;
	private float lineSpacing = 1.0f;
	protected String text = null;

	/**
	 * Grows the font size from 6 in steps of 1 until the wrapped StaticLayout is taller than
	 * canvasHeight, then keeps the last size that fit. It centres that layout vertically in its
	 * slot and returns at once for an empty string.
	 */
	final void drawFittedText(String text, int canvasWidth, int canvasHeight,
			float xCoord, float yCoord, Layout.Alignment alignment,
			Canvas canvas, Paint paint) {
		if(text.length() < 1)
			return;
		
		float maxFontSize = 6.0f;
		// Tracks the last size that fit; if size 6 already overflows, the text is still drawn at
		// 6.
		float maxFontSizeBad = maxFontSize;

		paint.setStyle(Paint.Style.FILL);
		int maxHeight = canvasHeight;

		while (true) {
			paint.setTextSize(maxFontSize);
			TextPaint textPaint = new TextPaint(paint);
			int measuredHeight = new StaticLayout(text, textPaint,
					canvasWidth, alignment, this.lineSpacing, 0.0f, false)
					.getHeight();

			if (measuredHeight > maxHeight) {
				paint.setTextSize(maxFontSizeBad);
				break;
			}

			maxFontSizeBad = maxFontSize;
			maxFontSize += 1.0f;
		}

		StaticLayout textLayout = new StaticLayout(text, new TextPaint(paint),
				canvasWidth, alignment, this.lineSpacing, 0.0f, false);
		// Vertical centring with integer division. For example, a slot of 30 and a layout of 20
		// give an offset of 5.
		canvas.translate(xCoord,
				yCoord + (maxHeight - textLayout.getHeight()) / 2);
		textLayout.draw(canvas);
		// Undoes the translation so that later drawing on the same canvas uses the original
		// coordinates.
		canvas.translate(-xCoord,
				-(yCoord + (maxHeight - textLayout.getHeight()) / 2));
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (AppSettings.remoteBatteryLevel >= 0) {
			int renderWidth, renderHeight;
			// Keeps the 0.9 ratio. For example, a 200x100 view gives 200 > 90, so the box is 90
			// wide and 100 high.
			if (this.width > this.height * 0.9) { // height is the restricting
													// factor
				renderHeight = (int) (this.height * this.scale);
				renderWidth = (int) (this.height * 0.9 * this.scale);
			} else { // width is the restricting factor
				renderWidth = (int) (this.width * this.scale);
				renderHeight = (int) (renderWidth / 0.9);
			}

			float xOffset = (float) ((this.width - renderWidth) / 2.0);
			float yOffset = (float) ((this.height - renderHeight) / 2.0);

			Paint p = new Paint();
			p.setAntiAlias(true);

			float indicatorMargin = (float) (renderWidth / 25.0);

			if (this.text != null)
				drawFittedText(this.text, (int) (renderWidth * 0.9),
						(int) (renderHeight * 0.3), xOffset
								+ renderWidth * 0.05f, yOffset,
						Layout.Alignment.ALIGN_NORMAL, canvas, p);

			// The level is a fraction, so 0.42 becomes "42%".
			String statusText = Math.round(AppSettings.remoteBatteryLevel * 100)
					+ "%";

			drawFittedText(statusText, (int) (renderWidth * 0.9),
					(int) (renderHeight * 0.3), xOffset + renderWidth * 0.1f,
					yOffset + renderHeight * 0.7f, Layout.Alignment.ALIGN_CENTER, canvas, p);

			p.setStrokeWidth(indicatorMargin);

			int barWidth = (int) (renderWidth * 0.7);
			float xOffsetRect = (float) ((this.width - barWidth) / 2.0);
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.BLUE);
			// The bar is 0.7 of the box width and centred. Its first 15% is the nub, and the body
			// is the remaining 85%. Blue fills from endRemaining to the right end. For example,
			// with barWidth 100 and level 0.4, the fill runs from 66 to 100, which is 34, or 0.4
			// of 85.
			float startRemaining = xOffsetRect + 0.15f * barWidth;
			float endRemaining = startRemaining + 0.85f * barWidth
					* (1.0f - AppSettings.remoteBatteryLevel);
			canvas.drawRect(endRemaining, yOffset + 0.35f * renderHeight,
					xOffsetRect + barWidth, yOffset + 0.65f * renderHeight, p);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.BLACK);
			canvas.drawRect(startRemaining, yOffset + 0.35f * renderHeight,
					xOffsetRect + barWidth, yOffset + 0.65f * renderHeight, p);

			// The nub is stroked across the middle 12% of the box height, left of the body.
			canvas.drawRect(xOffsetRect, yOffset + renderHeight * 0.44f,
					startRemaining, yOffset + renderHeight * 0.56f, p);
		}
	}
}
