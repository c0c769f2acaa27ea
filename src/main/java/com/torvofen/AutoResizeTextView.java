/*
 * Renders one string centered in the view, choosing the font size by trial on every draw. Text,
 * color, alignment and ratio are plain fields that onDraw reads.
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
import android.view.View;

/**
 * Draws its text at the largest font size that fits passoverRatio of the view. Not a TextView:
 * setText may be called from any thread, it stores the text and posts a redraw.
 */
public class AutoResizeTextView extends ViewMeasured {
	String text = "";
	int textColor = Color.BLACK;
	Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
	/**
	 * Fraction of the view's width and height that the text may use. Example: a 200x100 view gives
	 * a 180x90 box.
	 */
	float passoverRatio = 0.9f;
	/**
	 * Line-spacing multiplier passed to StaticLayout; 1 keeps normal line height, and the extra
	 * spacing argument is 0.
	 */
	private float lineSpacing = 1;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The label comes from the layout, index 4 of the same attribute array as the battery label.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.labelAttrs);
			CharSequence label = a.getText(4);
			if (label != null)
				text = label.toString();
			a.recycle();
		}
	}

	public void setText(String text) {
		// null becomes the empty string, which onDraw skips without drawing.
		this.text = (text == null) ? "" : text;
		postInvalidate();
	}

	public void setAutoResizeText(String text) {
		setText(text);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		super.setOnClickListener(listener);
		// Focusable while clickable, so D-pad navigation reaches the text buttons.
		setFocusable(listener != null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text.length() < 1)
			return;

		// A fresh Paint on each draw picks up any change to textColor since the last draw.
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(textColor);
		p.setStyle(Paint.Style.FILL);

		int boxWidth = (int) (width * passoverRatio);
		int boxHeight = (int) (height * passoverRatio);
		// A view with no size yet, as before layout, draws nothing.
		if (boxWidth < 1 || boxHeight < 1)
			return;

		// Grows the font from 6 until the wrapped text is taller than the box, then draws the last
		// size that fit (6 if none does).
		float fitting = 6;
		for (float fontsize = 6; ; fontsize++) {
			p.setTextSize(fontsize);
			if (new StaticLayout(text, new TextPaint(p), boxWidth, alignment, lineSpacing, 0, false).getHeight() > boxHeight)
				break;
			fitting = fontsize;
		}
		p.setTextSize(fitting);
		// Rebuilt at the chosen size, because the loop's last layout is one size too large.
		StaticLayout layout = new StaticLayout(text, new TextPaint(p), boxWidth, alignment, lineSpacing, 0, false);

		canvas.save();
		// Integer division centers the box horizontally and the actual text height vertically.
		// Example: a 200x100 view, a 180-wide box and 60-high text give an offset of (10, 20).
		canvas.translate((width - boxWidth) / 2, (height - layout.getHeight()) / 2);
		layout.draw(canvas);
		canvas.restore();
	}
}
