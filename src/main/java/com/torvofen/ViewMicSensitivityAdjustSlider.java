/*
 * Slider that turns a horizontal touch position into a level in [0,1] and stores it as
 * AppSettings.audioMicBoostMultiplier through a two-segment linear curve with its knee at
 * kneePoint. Levels 0 to 0.3 map to 0.01 to 1, and 0.3 to 1 map to 1 to 150. Construction reads
 * the stored multiplier back into a level with the inverse curve. A touch calls setLevel, which
 * writes the setting and requests a redraw, and onDraw places the knob at level × width.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewMicSensitivityAdjustSlider extends ViewMeasured {
	protected double level = 0.5;
	double kneePoint = 0.3;

	
	public ViewMicSensitivityAdjustSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadLevel();
	}

	public ViewMicSensitivityAdjustSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadLevel();
	}
	
	/**
	 * Values are clamped first, so the written multiplier always stays within 0.01 to 150.
	 */
	protected final void setLevel(double level) {
		if(level<0) level=0;
		if(level>1) level=1;
		this.level = level;
		
		if(level<=kneePoint) {
			// Lower segment, for example level 0.15 → 0.99/0.3 × 0.15 + 0.01 = 0.505; at the knee,
			// 0.3 gives exactly 1.
			AppSettings.audioMicBoostMultiplier = (0.99 / (kneePoint-0.00)) * level + (0.01);
		}
		else {
			// Upper segment, a line through (0.3, 1) and (1, 150) with slope 149/0.7; for example
			// level 0.65 → 1 + 212.86 × 0.35 = 75.5.
			AppSettings.audioMicBoostMultiplier = (1 - 149.0 / (1-kneePoint)*kneePoint) + 149.0 / (1-kneePoint)*level;
		}

		postInvalidate();
	}
	
	final void loadLevel() {
		// A negative stored multiplier is replaced by 20 before inverting, which corresponds to a
		// level of about 0.389.
		if(AppSettings.audioMicBoostMultiplier<0) {
			AppSettings.audioMicBoostMultiplier = 20;
		}
		

		if(AppSettings.audioMicBoostMultiplier<=1) {
			// Inverse of the lower segment; a multiplier of 0.505 gives back level 0.15.
			level = ((AppSettings.audioMicBoostMultiplier-0.01) * ( (kneePoint-0) / (0.99) ) );
		}
		else {
			// m is the upper line's value at level 0, about −62.86, so level = (multiplier − m) /
			// slope; for example 75.5 → 0.65.
			double m = 1-149.0 / (1-kneePoint)*kneePoint;
			level = ((AppSettings.audioMicBoostMultiplier-m) / (149.0 / (1-kneePoint)));
		}
		// Going through setLevel clamps out-of-range results and rewrites the setting; a stored
		// 200 gives a level above 1, which becomes 1 and writes back 150.
		setLevel(level);
	}	
	
	@Override
    protected final void onDraw(Canvas canvas) { 
		super.onDraw(canvas);

        // This local shadows the field and holds the knob's x position in pixels.
        float level = (float) (this.level*width);
   
        Paint p = new Paint();
        p.setAntiAlias(true);
               
        // Draw back stripe
        Path path;
        path = new Path();
        // The back stripe is a wedge that is 2% of the height thick at the left and 20% at the
        // right, inset 2% of the width at each end.
        path.moveTo(width*(float)0.02, height*(float)0.59); // top left 
        path.lineTo(width*(float)0.98, height*(float)0.5); // top right 
        path.lineTo(width*(float)0.98, height*(float)0.7); // bottom right
        path.lineTo(width*(float)0.02, height*(float)0.61); // bottom left
        path.lineTo(width*(float)0.02, height*(float)0.59); // top left 
        path.close();
        
		p.setStyle(Paint.Style.FILL);
        p.setColor(Color.GRAY);
        canvas.drawPath(path, p);

        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        canvas.drawPath(path, p);
        
        
        // Draw front strip
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLUE);
		// The knob is a full-height bar 4% of the width wide, centred on the level position.
		canvas.drawRect((float)(level-width*0.02), 0, (float)(level+width*0.02), height, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
		canvas.drawRect((float)(level-width*0.02), 0, (float)(level+width*0.02), height, p);

        
        // Draw plus/minus signs
        p.setColor(Color.BLACK);
        p.setStrokeWidth(height*(float)0.060);
		// The minus sign is at the left and the plus sign at the right; each size is a fraction of
		// the height, so the signs keep their shape on wide views.
		canvas.drawLine(height*(float)0.125, height*(float)0.25, height*(float)0.125+height*(float)0.25, height*(float)0.25, p);
		canvas.drawLine(width-height*(float)0.125-height*(float)0.25, height*(float)0.25, width-height*(float)0.125, height*(float)0.25, p);
		canvas.drawLine(width-height*(float)0.25, height*(float)0.125, width-height*(float)0.25, height*(float)0.375, p);
		// The same strokes are drawn again thinner in white over the black ones, leaving a black
		// outline around white signs.
		p.setColor(Color.WHITE);
		p.setStrokeWidth(height*(float)0.045);
		canvas.drawLine(height*(float)0.125, height*(float)0.25, height*(float)0.125+height*(float)0.25, height*(float)0.25, p);
		canvas.drawLine(width-height*(float)0.125-height*(float)0.25, height*(float)0.25, width-height*(float)0.125, height*(float)0.25, p);
		canvas.drawLine(width-height*(float)0.25, height*(float)0.125, width-height*(float)0.25, height*(float)0.375, p);
	}

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
		// Round level to 2 digits
		double level = Math.round((event.getX()*1./width)*100)/100.;
		
		// x/width is rounded to hundredths; for example x = 123 on a 400 px view → 0.3075 → 0.31.
		// Down, move and up all set the level, positions outside the view are clamped by setLevel,
		// and returning true keeps the gesture's events coming.
		setLevel(level);

		return true;
    }
       
}
