/*
 * An ImageView that, while focused, paints a translucent white wash and a blue rounded border over
 * its image. Focusability follows the click listener, so only views with a listener can take focus
 * and show the highlight. The size used for the overlay is captured in onMeasure.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ViewImageViewFocusable extends ImageView {
	int width = 0;
	int height = 0;

	public ViewImageViewFocusable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ViewImageViewFocusable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    protected final void onDraw(Canvas canvas) {
        // The image is drawn first so the highlight lies over it.
        super.onDraw(canvas);
        
    	if(isFocused()) {
    		Paint p = new Paint();
        	p.setAntiAlias(true);
        	
        	RectF rect = new RectF(0,0,width, height);
        	
    		p.setColor(Color.argb(140, 255, 255, 255));
    		p.setStyle(Paint.Style.FILL);
    		canvas.drawRect(rect,p);

    		p.setColor(Color.argb(255, 110, 105, 255));
    		p.setStyle(Paint.Style.STROKE);
    		// The stroke is centred on the rectangle's edge, so only about half of the height/7
    		// thickness falls inside the view.
    		p.setStrokeWidth((float) (height/7.));
    		canvas.drawRoundRect(rect, (float)(width/30.), (float)(width/30.), p);
    	}
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // The image view measures itself from its image; the size is kept for onDraw, and both
       // stay 0 until the first measure.
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       width = getMeasuredWidth();
       height = getMeasuredHeight();
    }


	@Override
	public final void setOnClickListener(View.OnClickListener listener) {
		super.setOnClickListener(listener);
		
		// Passing null removes the listener and also makes the view unfocusable, so it no longer
		// shows the highlight.
		if(listener != null ) {
			setFocusable(true);
		}
		else {
			setFocusable(false);
		}
	}
}
