/*
 * Draws a yellow rounded button with a mute icon scaled to fit. While a countdown is set, it
 * blinks red and shows the remaining seconds, rounded up, in white over the icon; it is also red
 * while pressed. countdownMillis is fed from outside through setCountdown, which redraws, and −1
 * means no countdown. The icon is loaded on the first draw and cached in a static field shared by
 * all instances.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.belneto.wifibabymonitor.free.R;

public class ViewMuteTemporarily extends ViewMeasuredFocusable {
	protected long countdownMillis=-1;
	private static Drawable muteIcon = null; 
	private float lineSpacing = 1;

	public ViewMuteTemporarily(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewMuteTemporarily(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setCountdown(long countdownMillis) {
		this.countdownMillis = countdownMillis;		
		this.invalidate();
	}

	@Override
    protected final void onDraw(Canvas canvas) { 
        Paint p = new Paint();
        p.setAntiAlias(true);
        
        RectF rect = new RectF(0,0,width, height);
        
		// Blinking uses 500 ms phases of the remaining time; 2300 ms gives phase 4, which is
		// yellow, and 1800 ms gives phase 3, which is red. The colour changes only when
		// setCountdown or a touch triggers a redraw.
		if(isPressed() ||  ( countdownMillis!=-1  && ( (countdownMillis/500) % 2 )==1  ) ) {
			p.setColor(Color.RED);
		}
		else {
			p.setColor(Color.argb(255, 255, 189,3));
		}

		p.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rect, (float)(width/30.), (float)(width/30.), p);

		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		// The black border is drawn over the fill as a separate stroke, centred on the view edge.
		p.setStrokeWidth((float) (height/7.));
		canvas.drawRoundRect(rect, (float)(width/30.), (float)(width/30.), p);
        
        if(muteIcon==null) {
            muteIcon = getResources().getDrawable(R.drawable.mute);
        }
        

        // The aspect ratio is width/height; an icon of 100x50 gives 2.
        double proportion = muteIcon.getIntrinsicWidth()*1./muteIcon.getIntrinsicHeight();
        int imageWidth;
        int imageHeight;
        
    	// The side that limits the fit is chosen; with ratio 2 in a 300x100 view, 300 > 200, so
    	// the box is 200x100, and after the 60% scale it is 120x60 at left 90, top 20.
    	if(width>height*proportion) {
    		imageWidth = (int) (height*proportion);
    		imageHeight = height;
    	}
    	else {
    		imageHeight = (int)(width/proportion);
    		imageWidth = width;
    	}
        
    	imageWidth = (int)(imageWidth*.6);
    	imageHeight = (int)(imageHeight*.6);
    	
        int left = (int) ((width-imageWidth)/2.);
        int top = (int) ((height-imageHeight)/2.);
        muteIcon.setBounds(left, top, left + imageWidth, top + imageHeight);
        muteIcon.draw(canvas);
        
        
    	if(countdownMillis != -1) {
            // Seconds are rounded up, so 2300 ms shows "3" and 1000 ms shows "1".
            String timeLeft = String.valueOf( (int)Math.ceil( countdownMillis/1000. ) );
            
            Paint pTimeLeft = new Paint();
            pTimeLeft.setAntiAlias(true);
       		pTimeLeft.setColor(Color.WHITE);
       		pTimeLeft.setStyle(Paint.Style.FILL);
       		
			int widthWithoutPadding = (int)(width*.8);
			int heightWithoutPadding = (int)(height*.8);
       		
			if (timeLeft.length()>=1) {
				float fontsizeMinus1 = 6;
				// Same font search as elsewhere: the size grows from 6 until the layout exceeds
				// 80% of the height, and the previous size is drawn; size 6 is used even if it
				// already overflows.
				for(float fontsize=6; true; fontsize++) { 
					pTimeLeft.setTextSize(fontsize);
					
					Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
					StaticLayout layout = new StaticLayout(timeLeft, new TextPaint(pTimeLeft), widthWithoutPadding, alignment, lineSpacing, 0, false);
					if(layout.getHeight()>heightWithoutPadding) {
						canvas.save();
						
						pTimeLeft.setTextSize(fontsizeMinus1);
						layout = new StaticLayout(timeLeft, new TextPaint(pTimeLeft), widthWithoutPadding, alignment, lineSpacing, 0, false);
						
						// Horizontal centring uses the 80% box plus ALIGN_CENTER, while vertical
						// centring uses the layout's actual height so the number sits in the
						// middle.
						canvas.translate( (width-widthWithoutPadding)/2, (height-layout.getHeight() )/2);
						layout.draw(canvas);
						canvas.restore();
						break;
					}
					fontsizeMinus1 = fontsize;
				}
			}
    	}
        
        
        // The parent's focus highlight is drawn over the button.
        super.onDraw(canvas);
        

    }
    

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		
		// super keeps click handling; pressed is set only on down and cleared only on up.
		boolean ret = super.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			invalidate();
			break;

		} 
		return ret;
	}    
}
