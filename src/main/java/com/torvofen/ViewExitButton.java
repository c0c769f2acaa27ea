/*
 * Draws a round close button: a gray X inside a black ring, with a red filled disc behind it while
 * pressed. The circle fills a square whose side is the smaller view dimension, pinned to the right
 * edge when the view is wider than tall and to the top when it is taller. Touch down and up toggle
 * the pressed state and force a redraw, and the focus highlight from the parent is painted last.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewExitButton extends ViewMeasuredFocusable {

	public ViewExitButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewExitButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


    @Override
    protected final void onDraw(Canvas canvas) { 
    	int minSize = Math.min(width, height);
    	float leftSquare = 0;
    	// The square is shifted so it sits flush right; for a 300x100 view, leftSquare is 200 and
    	// the circle is centred at x = 250.
    	if(width>height) {
    		leftSquare = width-height;
    	}    	
   
        Paint p = new Paint();
        p.setAntiAlias(true);
        
		if(isPressed()) {
	        p.setColor(Color.RED);
	        p.setStyle(Paint.Style.FILL);
			// The radius is reduced by half the ring's stroke width so the ring stays inside the
			// view; with minSize 100, the stroke is 5 and the radius is 47.5.
			canvas.drawCircle((float)(minSize/2.)+leftSquare, (float)(minSize/2.), (float)(minSize/2.-minSize/20./2.), p);
		}



        
        // Draw cross
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth((float)(minSize/20.));
        p.setColor(Color.GRAY);
        
        // r·sin45° puts each cross end on the circle of radius minSize/2; with minSize 100, the
        // offset is about 35.36 px from the centre on each axis.
        double widthCross = Math.sin(Math.PI/4)*minSize/2.;
        canvas.drawLine(leftSquare+(float) (minSize/2.- widthCross), 0+(float) (minSize/2.- widthCross), 
        		leftSquare+(float) (minSize/2.+widthCross), 0+(float) (minSize/2.+ widthCross), p);
        canvas.drawLine(leftSquare+(float) (minSize/2.-widthCross), 0+(float) (minSize/2.+widthCross), 
        		leftSquare+(float) (minSize/2.+widthCross), 0+(float) (minSize/2.- widthCross), p);

        
        // Draw outer circle
        p.setColor(Color.BLACK);

        // The paint is still in STROKE mode from the cross, so only the ring is drawn, not a
        // filled disc.
        canvas.drawCircle(leftSquare+(float)(minSize/2.), (float)(minSize/2.), (float)(minSize/2.-minSize/20./2.), p);

        super.onDraw(canvas);
    }
    
    
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		
		// super runs first so normal click handling still happens; actions other than down and up,
		// such as cancel, leave the pressed state as it is.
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
