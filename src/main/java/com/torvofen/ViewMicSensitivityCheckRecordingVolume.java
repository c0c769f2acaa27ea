/*
 * Shows the current recording level as a dark wedge growing along a gray ramp. A background
 * thread, started when the view is attached, polls AppSettings.getAudioLevel() every 25 ms, clamps
 * it to [0,1], and asks for a redraw only when it changes. Detaching clears the thread's running
 * flag so it ends. volumeLevel is written by that thread and read by onDraw on the UI thread.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class ViewMicSensitivityCheckRecordingVolume extends ViewMeasured {
	protected double volumeLevel = 0.2;
	VolumePollThread pollThread = null;

	public ViewMicSensitivityCheckRecordingVolume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewMicSensitivityCheckRecordingVolume(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    protected final void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// The null check stops a second poller from starting if attach is reported again without a
    	// detach; after a detach the field is null, so a new thread starts.
    	if(this.pollThread==null) {
    		this.pollThread = new VolumePollThread();
    		pollThread.start();
    	}
    }
    

	@Override
    protected final void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if(pollThread!=null) {
    		// The thread stops after its current sleep and loop check; dropping the reference lets
    		// a later attach create a fresh thread.
    		pollThread.running=false;
    		pollThread=null;
    	}
    }
    

    @Override
    protected final void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

        float volumeInPx = (float) (this.volumeLevel*width);
   
        Paint p = new Paint();
        p.setAntiAlias(true);
               
        // Draw back stripe
        Path path;
        path = new Path();
        // The ramp fills the bottom, is full height at the right, and starts at 70% of the height
        // at the left, so its top edge slopes from (0, 0.7h) to (w, 0).
        path.moveTo(0, height); // bottom left 
        path.lineTo(width, height); // bottom right 
        path.lineTo(width, 0); // top right
        path.lineTo(0, height*(float)0.7); // top left
        path.lineTo(0, height); // bottom left 
        path.close();
        
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.GRAY);
        canvas.drawPath(path, p);
        
        
        // Draw front stripe
        path = new Path();
        path.moveTo(0, height); // bottom left 
        path.lineTo(volumeInPx, height); // bottom right 
        // The top-right corner follows the ramp's slope, y = h·(0.7 − 0.7·x/w), so the dark
        // wedge's top stays on the ramp edge; at volume 0.5, x = w/2 and y = 0.35h.
        path.lineTo(volumeInPx, height*(float)(0.7-(0.7-0)/width*volumeInPx)); // top right
        path.lineTo(0, height*(float)(0.7)); // top left
        path.lineTo(0, height); // bottom left 
        path.close();
        
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.DKGRAY);
        canvas.drawPath(path, p);
	}


	
	
	
	////////////////////////
	// Private classes
	
	final class VolumePollThread extends Thread {
		/**
		 * volatile makes the UI thread's write of false visible to the polling loop.
		 */
		volatile boolean running = true;
    	
	    @Override
	    public final void run() {
	    	while (running) {
	    		// check if new volume AppSettings.getAudioLevel() is present
	    		
	    		try {
	    			double newVolume = AppSettings.getAudioLevel();
					if(newVolume<0) newVolume = 0;
					if(newVolume>1) newVolume = 1;

					if(volumeLevel !=  newVolume){
			    		volumeLevel = newVolume;
	    				// postInvalidate is used because this runs off the UI thread.
	    				postInvalidate();
	    			}
	    			sleep(25);
	    			
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop continues as long as running is true.
					e.printStackTrace();
				}
	    	}    	
	    }
	}
	
}
