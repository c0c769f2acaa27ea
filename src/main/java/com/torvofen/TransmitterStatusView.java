/*
 * Draws a status lamp whose fill color follows an integer read from the shared
 * AppSettings.settingsMap. startPolling sets the key and starts a background thread. Every 250 ms
 * that thread reads the value, accepts only 0 to 3, and calls postInvalidate when the state
 * changed. onDraw maps the state to white, red, yellow or green. onDetachedFromWindow clears the
 * thread's running flag and drops the reference, so a later startPolling creates a fresh thread.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class TransmitterStatusView extends ViewMeasured {

    /**
     * Lamp state from 0 to 3; written by the poll thread and read by onDraw on the UI thread.
     */
    protected int state = 0;

    private String statusKey = null;

    public TransmitterStatusView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TransmitterStatusView(Context context,
                                 AttributeSet attributeSet,
                                 int defStyle) {

        super(context, attributeSet, defStyle);

    }

    /**
     * Repeated calls only reset the key; a second thread is started only when no thread is
     * currently referenced.
     */
    final void startPolling() {
        statusKey = "controlTransmitter";
        if (pollThread == null) {
            pollThread = new TransmitterStatusView.StatusPollThread();
            pollThread.start();
        }
    }

    StatusPollThread pollThread = null;

    final class StatusPollThread extends Thread {

        /**
         * volatile so that the false written by onDetachedFromWindow on the UI thread is seen by
         * the loop in the poll thread.
         */
        volatile boolean running = true;

        @Override
        public final void run() {

            TransmitterStatusView view = TransmitterStatusView.this;

            while (true) {

                if (!running)
                    return;

                try {

                    // The stored value must be an Integer or absent; a null result leaves the
                    // state unchanged.
                    Integer value = (Integer) AppSettings.settingsMap.get(view.statusKey);

                    if (value != null) {

                        int intValue = value;

                        // The previous state is kept so that a redraw is requested only on a real
                        // change.
                        int state = view.state;

                        // Out-of-range values such as -1 or 7 are ignored, and the last valid
                        // state stays on screen.
                        if (intValue >= 0 && intValue <= 3)
                            view.state = intValue;

                        if (state != view.state) {
                            // postInvalidate rather than invalidate, because this runs off the UI
                            // thread.
                            view.postInvalidate();
                        }

                    }

                    //noinspection BusyWait
                    Thread.sleep(250);

                } catch (InterruptedException ie) {

                    // An interrupt does not end the loop; only the running flag does.
                    ie.printStackTrace();

                }

            }

        }

    }

    @Override
    protected final void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        if (this.pollThread != null) {

            // The thread exits at its next loop check, so it can finish one more sleep after
            // detach.
            this.pollThread.running = false;

            this.pollThread = null;

        }

    }

    @Override
    protected final void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Example: for width 200 and height 100, minD is 100 and plusY is (100 - 50) / 2 = 25. The
        // circle is then centered at (25, 50) with radius (50 - 2.5) * 0.5 = 23.75, giving a lamp
        // half of minD across at the left edge.
        int minD = Math.min(width, height);

        float plusY = (float) ((height - minD * 0.5) / 2.0);

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);

        paint.setAntiAlias(true);

        // default falls through to case 0, so any unexpected state draws white.
        switch(this.state) {
            default:
            case 0: paint.setColor(Color.WHITE); break;
            case 1: paint.setColor(Color.RED); break;
            case 2: paint.setColor(Color.YELLOW); break;
            case 3: paint.setColor(Color.GREEN); break;
        }

        canvas.drawCircle((float) (minD / 2.0 * 0.5), plusY + (float) (minD / 2.0 * 0.5), (float) ((minD / 2.0 - minD / 20.0 / 2.0) * 0.5), paint);

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth((float) (minD / 20.0 * 0.5));

        paint.setColor(Color.BLACK);

        // The same circle is drawn again as a black outline after the fill, so the rim sits on top
        // of the color.
        canvas.drawCircle((float) (minD / 2.0 * 0.5), plusY + (float) (minD / 2.0 * 0.5), (float) ((minD / 2.0 - minD / 20.0 / 2.0) * 0.5), paint);

    }

}
