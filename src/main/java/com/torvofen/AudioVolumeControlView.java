/*
 * Draws a vertical volume bar from VolumeController: the dark part, filled upward from the bottom,
 * is the ratio of current to maximum volume, and a touch sets the volume from its height in the
 * view. It also prints levelY and the raw current and maximum values in red at the top left.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

class AudioVolumeControlView extends ViewMeasured {
    public AudioVolumeControlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The cast throws ClassCastException if the view is created in any Context other than
        // BabyPhone.
        BabyPhone babyPhone = (BabyPhone) context;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Multiplying by 1.0 makes the division floating-point; current 5 of max 10 on a 200 px
        // tall view gives levelY = 100, filling the lower half.
        float levelY = (float) ((1.0d - (VolumeController.getCurrentVolume() * 1.0d) / VolumeController.getMaxVolume()) * ((double) this.height));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-7829368);
        canvas.drawRect(0.0f, 0.0f, (float) this.width, (float) this.height, paint);
        paint.setColor(-12303292);
        canvas.drawRect(0.0f, levelY, (float) this.width, (float) this.height, paint);
        paint.setColor(-65536);
        canvas.drawText("" + levelY, 0.0f, 20.0f, paint);
        canvas.drawText("" + VolumeController.getCurrentVolume(), 0.0f, 40.0f, paint);
        canvas.drawText("" + VolumeController.getMaxVolume(), 0.0f, 60.0f, paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The top of the view maps to 1.0 and the bottom to 0.0; the value is not clamped
                // here, so a drag above the view passes more than 1.
                VolumeController.setVolume(1.0d - (motionEvent.getY() * 1.0d) / height, true, true);
                return true;
            case MotionEvent.ACTION_UP:
                VolumeController.setVolume(1.0d - (motionEvent.getY() * 1.0d) / height, true, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                VolumeController.setVolume(1.0d - (motionEvent.getY() * 1.0d) / height, true, true);
                return true;
            default:
                return super.onTouchEvent(motionEvent);
        }
    }

    public AudioVolumeControlView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        BabyPhone babyPhone = (BabyPhone) context;
    }
}
