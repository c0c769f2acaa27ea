/*
 * Draws a yellow rounded button with a listen icon scaled to 70% of the fitted size. It is red
 * while pressed, and while `listening` is true it blinks red in 500 ms phases counted from
 * startTime. Both fields are set from outside this class; onDraw only reads the clock and
 * schedules no redraws itself, so the blink advances only when the view is invalidated. Detaching
 * clears `listening`, and the icon is cached in a static field on the first draw.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.belneto.wifibabymonitor.free.R;

public class ViewPush2Listen extends ViewMeasuredFocusable {
	protected boolean listening=false;
	protected long startTime;
	private static Drawable listenIcon = null; 

	public ViewPush2Listen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewPush2Listen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

    @Override
    protected final void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Clearing the flag means a reattached view starts without blinking until `listening` is
    	// set again.
    	listening=false;
    }
    

    @Override
    protected final void onDraw(Canvas canvas) { 
        Paint p = new Paint();
        p.setAntiAlias(true);
        
        RectF rect = new RectF(0,0,width, height);
        
		// Elapsed time in 500 ms steps picks the colour; 1000 ms after startTime gives step 2,
		// which is yellow, and 1700 ms gives step 3, which is red.
		if( isPressed() || ( listening && ((System.currentTimeMillis()-startTime)/500 % 2)==1  )  ) {
			p.setColor(Color.RED);
		}
		else {
			p.setColor(Color.argb(255, 255, 189,3));
		}

		p.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rect, (float)(width/30.), (float)(width/30.), p);

		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth((float) (height/7.));
		canvas.drawRoundRect(rect, (float)(width/30.), (float)(width/30.), p);
        

        if(listenIcon==null) {
            listenIcon = getResources().getDrawable(R.drawable.push2listen);
        }        
        
        double proportion = listenIcon.getIntrinsicWidth()*1./listenIcon.getIntrinsicHeight();
        int imageWidth;
        int imageHeight;
        
    	// The aspect-ratio fit works as in the mute button: the limiting side takes the full view
    	// dimension, and the other side follows the icon's ratio.
    	if(width>height*proportion) {
    		imageWidth = (int) (height*proportion);
    		imageHeight = height;
    	}
    	else {
    		imageHeight = (int)(width/proportion);
    		imageWidth = width;
    	}
        
    	imageWidth = (int)(imageWidth*.7);
    	imageHeight = (int)(imageHeight*.7);
    	
        // Integer halves of the leftover space centre the icon, so an odd leftover puts the extra
        // pixel on the right or bottom.
        int left = (int) ((width-imageWidth)/2.);
        int top = (int) ((height-imageHeight)/2.);
        listenIcon.setBounds(left, top, left + imageWidth, top + imageHeight);
        listenIcon.draw(canvas);
        
        super.onDraw(canvas);
    }
    

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		
		// Touch down and up set and clear pressed and redraw, while the parent's handling still
		// runs first.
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
