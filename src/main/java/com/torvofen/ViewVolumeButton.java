/*
 * Text button that draws a minus or plus sign over the superclass content. mode, from styled
 * attribute index 0, picks the sign: 0 draws a horizontal bar, 1 also draws a vertical bar, and
 * any other value adds nothing.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ViewVolumeButton extends ViewAutoResizeTextButton {
	public ViewVolumeButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ViewVolumeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.volumeButtonAttrs);
		mode = a.getInt(0, 0);
		a.recycle();
	}
	
	int mode = 0;
	
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		// Both bars are half the view height long and centred, so the sign stays square whatever
		// the width. For example, a height of 40 gives 20-long bars with a stroke of 4.
		p.setStrokeWidth((float)(this.height / 10.0));
		
		switch(this.mode) {
		case 1:
		{
			double startX = this.width / 2.0;
			double stopX = this.width / 2.0;
			
			double startY = this.height / 2.0 - this.height / 4.0;
			double stopY = this.height / 2.0 + this.height / 4.0;
			
			canvas.drawLine((float)startX, (float)startY, (float)stopX, (float)stopY, p);
		}
		// falls through: the plus sign also needs the horizontal line
		case 0:
		{
			double startX = this.width / 2.0 - this.height / 4.0;
			double stopX = this.width / 2.0 + this.height / 4.0;
			
			double startY = this.height / 2.0;
			double stopY = this.height / 2.0;
			
			canvas.drawLine((float)startX, (float)startY, (float)stopX, (float)stopY, p);
		} break;
		}
	}
}
