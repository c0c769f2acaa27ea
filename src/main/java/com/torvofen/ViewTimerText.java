/*
 * Layout that shows the elapsed time and a label in its first child, an AutoResizeTextView.
 * setLabel stores the label, captures that child and starts a single TimerThread. While startTime
 * is 0, the thread sends the "guiRequestTimerState" controller command every second. Once
 * startTime is nonzero, it rewrites the text as hh:mm | label every five seconds. Detaching from
 * the window clears the thread's running flag so the loop ends.
 */
package com.torvofen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ViewTimerText extends LinearLayout {
    public ViewTimerText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Epoch milliseconds from System.currentTimeMillis; 0 means the start is still unknown.
     */
    long startTime = 0;
    TimerThread timerThread = null;
    String label = "";
    
    final class TimerThread extends Thread {
        /**
         * Volatile so that the stop written by onDetachedFromWindow is seen by the loop.
         */
        volatile boolean running = true;
        long elapsed = 0;
        
        @Override
        public final void run() {
            ViewTimerText parent = ViewTimerText.this;
            
            while(this.running) {
                try {
                    if(parent.startTime == 0)
                        AppSettings.enqueueControllerCommand("guiRequestTimerState", null);
                    else {
                        this.elapsed = System.currentTimeMillis() - parent.startTime;
                        
                        // Hours, then minutes within the hour. For example, 3,900,000 ms is 65
                        // minutes, which gives "01:05 | label".
                        if(parent.textView != null)
                            parent.textView.setText(String.format("%02d:%02d", (this.elapsed / 1000 / 60 / 60), (this.elapsed / 1000 / 60) - (this.elapsed / 1000 / 60 / 60) * 60) + " | " + parent.label);
                    }
                    
                    if(parent.startTime == 0)
                        Thread.sleep(1000);
                    else
                        Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }
    
    final void setLabel(String label) {
        this.label = label;
        
        View child = getChildAt(0);
        if((child != null) && (child instanceof AutoResizeTextView)) {
            this.textView = (AutoResizeTextView)child;
            
            // Later calls only update the label and the captured child; at most one thread runs
            // per attachment.
            if(this.timerThread == null) {
                this.timerThread = new TimerThread();
                this.timerThread.start();
            }
        }
    }
    
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.timerThread != null) {
            this.timerThread.running = false;
            // Dropping the reference lets a later setLabel start a new thread; the old one exits
            // after its current sleep.
            this.timerThread = null;
        }
    }
    
    AutoResizeTextView textView = null;
}
