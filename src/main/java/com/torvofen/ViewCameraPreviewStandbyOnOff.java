/*
 * When `on` is true, fills the view white and draws `text` in black at the largest whole font size
 * that still fits the padded area, then lets the parent draw its focus highlight on top. Width and
 * height come from the measuring base class, so nothing sensible is drawn before the first
 * measure. When `on` is false, only the parent's drawing happens.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/***
 * A view that is responsible for displaying a text on a white background if the given parameter on==true. 
 *
 */
public class ViewCameraPreviewStandbyOnOff extends ViewMeasuredFocusable {
	String text = "";
	boolean on = false;
	private float lineSpacing = 1;

	public ViewCameraPreviewStandbyOnOff(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewCameraPreviewStandbyOnOff(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		if(on) {
			// draw backround				
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.FILL);
				
			canvas.drawRect(0, 0, width, height, p);
		
			// draw text
			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			
			// The text box is 90% of each side, and the translate below centres it, which leaves a
			// 5% margin on every edge; for example, 200 px wide gives a 180 px box at x offset 10.
			int widthWithoutPadding = (int)(width*.9);
			int heightWithoutPadding = (int)(height*.9);
			
			if (text.length()>=1) {
				float fontsizeMinus1 = 6;
				// The font grows by 1 on each pass until the wrapped layout is taller than the
				// box, and then the previous size is used; if 14 overflows, the text is drawn at
				// 13, and if even 6 overflows, it is still drawn at 6.
				for(float fontsize=6; true; fontsize++) { 
					p.setTextSize(fontsize);
					Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
					StaticLayout layout = new StaticLayout(text, new TextPaint(p), widthWithoutPadding, alignment, lineSpacing, 0, false);
					if(layout.getHeight()>heightWithoutPadding) {
						// save/restore keeps the translation from shifting the focus highlight
						// that super.onDraw paints afterwards.
						canvas.save();
						
						p.setTextSize(fontsizeMinus1);
						layout = new StaticLayout(text, new TextPaint(p), widthWithoutPadding, alignment, lineSpacing, 0, false);
						
						canvas.translate( (width-widthWithoutPadding)/2, (height-heightWithoutPadding)/2);
						layout.draw(canvas);
						canvas.restore();
						break;
					}
					fontsizeMinus1 = fontsize;
				}
			}
		}
		
		super.onDraw(canvas);
	}
	
	
}
