/*
 * Paints a rounded button background under the auto-resizing text. The fill color and the
 * inherited textColor are chosen from the enabled and pressed states. A black outline and, when
 * focused, a translucent white overlay follow, and super.onDraw then draws the text on top.
 * onTouchEvent sets and clears the pressed state on touch down and up while enabled, which is what
 * makes onDraw pick the red pressed fill.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewAutoResizeTextButton extends AutoResizeTextView {

    public ViewAutoResizeTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewAutoResizeTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas c) {

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        // Covers the full view using the inherited width and height.
        RectF rect = new RectF(0,0,width,height);

        if (!this.isEnabled()) {

            paint.setColor(Color.argb(255, 220,220,220));

            // textColor must be set here, before super.onDraw at the end, so that the text is
            // drawn in the color matching this state.
            textColor = Color.GRAY;

        } else if (this.isPressed()) {

            paint.setColor(Color.RED);

            textColor = Color.BLACK;

        } else {

            paint.setColor(Color.argb(255, 255,189,3));

            textColor = Color.BLACK;

        }

        paint.setStyle(Paint.Style.FILL);

        // Corner radius is width / 30; for example, a 300 px wide button gets 10 px corners.
        c.drawRoundRect(rect, (float) ((double) this.width / 30), (float) ((double) this.width / 30), paint);

        paint.setColor(Color.BLACK);

        paint.setStyle(Paint.Style.STROKE);

        // Stroke width is height / 7, e.g. 10 px for a 70 px tall button. The stroke is centered
        // on the rectangle edge, so half of it falls outside the view's rectangle.
        paint.setStrokeWidth((float) ((double) height / 7.0));

        c.drawRoundRect(rect, (float) ((double) this.width / 30), (float) ((double) this.width / 30), paint);

        if (this.isFocused()) {

            paint.setColor(Color.argb(140, 255, 255, 255));

            paint.setStyle(Paint.Style.FILL);

            // The 140-alpha overlay covers both the fill and the outline but is drawn before the
            // text, so the text stays fully visible.
            c.drawRect(rect, paint);

        }

        super.onDraw(c);

    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {

        boolean result = super.onTouchEvent(ev);

        // While disabled, touches leave the pressed state as it is. Only ACTION_DOWN and ACTION_UP
        // change it; other actions leave it unchanged.
        if (this.isEnabled()) {
            int motionAction = ev.getAction();

            switch (motionAction) {
                case MotionEvent.ACTION_DOWN:
                    this.setPressed(true);
                    this.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    this.setPressed(false);
                    this.invalidate();
                    break;
            }
        }

        return result;
    }

}
