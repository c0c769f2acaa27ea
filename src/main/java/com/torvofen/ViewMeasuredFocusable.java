/*
 * Adds a focus highlight to the measured base view: while focused, a translucent white fill and a
 * blue rounded border are drawn, each switchable through drawBackground and drawBorder. Subclasses
 * call super.onDraw last, so the highlight lands on top of their content. Setting a click listener
 * also decides whether the view can take focus at all.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class ViewMeasuredFocusable extends ViewMeasured {
	boolean drawBackground = true;
	boolean drawBorder = true;

	public ViewMeasuredFocusable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewMeasuredFocusable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
    	if(isFocused()) {
    		Paint p = new Paint();
        	p.setAntiAlias(true);
        	
        	RectF rect = new RectF(0,0,width, height);
        	
    		if(drawBackground) {
	    		p.setColor(Color.argb(140, 255, 255, 255));
	    		p.setStyle(Paint.Style.FILL);
	    		canvas.drawRect(rect,p);
    		}

    		if(drawBorder) {
	    		p.setColor(Color.argb(255, 110, 105, 255));
	    		p.setStyle(Paint.Style.STROKE);
	    		p.setStrokeWidth((float) (height/7.));
	    		// The corner radius scales with width and the stroke with height; a 300x70 view
	    		// gets a 10 px radius and a 10 px stroke.
	    		canvas.drawRoundRect(rect, (float)(width/30.), (float)(width/30.), p);
    		}
    	}
    }

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		super.setOnClickListener(listener);
		
		// Focusability is tied to having a listener; a null listener takes the view out of focus
		// traversal.
		if(listener != null ) {
			setFocusable(true);
		}
		else {
			setFocusable(false);
		}
	}
}
