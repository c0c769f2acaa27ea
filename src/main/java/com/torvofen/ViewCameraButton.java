/*
 * Draws an outlined camera icon inside a box with a 1.375:1 aspect ratio, scaled by an XML
 * attribute and centered in the view. The constructor reads two values from
 * StyleableIds.cameraButtonAttrs: scale at index 1 and pressedOnly at index 0. onTouchEvent sets
 * and clears the pressed state and forces a redraw. The icon is then drawn red while pressed and
 * black otherwise. With pressedOnly set, the icon appears only while pressed.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewCameraButton extends ViewMeasuredFocusable {

    protected float scale;
    protected boolean pressedOnly;

    public ViewCameraButton(Context context,
                            AttributeSet attributeSet) {

        this(context, attributeSet, 0);

    }

    public ViewCameraButton(Context context,
                            AttributeSet attributeSet,
                            int defStyle) {

        super(context, attributeSet, defStyle);

        TypedArray a =
                context.obtainStyledAttributes(attributeSet, StyleableIds.cameraButtonAttrs);

        // Index 1 defaults to 1, which makes the icon fill the fitted box.
        scale = a.getFloat(1, 1);

        pressedOnly = a.getBoolean(0, false);
        // Both values are already copied into fields, so the TypedArray can be recycled here.
        a.recycle();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {

        boolean result = super.onTouchEvent(ev);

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

        return result;
    }

    @Override
    protected final void onDraw(Canvas c) {

        int cameraWidth;
        int cameraHeight;

        // The limiting side is picked here. For 300x100, 300 > 137.5, so the height limits: the
        // box is 137x100 at scale 1. For 110x100, the width limits: 110 wide and 110 / 1.375 = 80
        // high.
        if ((double) this.width > (double) this.height * 1.375) {

            cameraHeight = (int) ((double) this.height * scale);

            cameraWidth = (int) ((double) this.height * 1.375 * scale);

        } else {

            cameraWidth = (int) ((double) this.width * scale);

            cameraHeight = (int) ((double) cameraWidth / 1.375);

        }

        // Centers the box; in the 300x100 example, plusX = (300 - 137) / 2 = 81.5.
        float plusX = (float) (((double) this.width - (double) cameraWidth) / 2.0);

        float plusY = (float) (((double) this.height - (double) cameraHeight) / 2.0);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);

        // Line width is 1/25 of the box width, e.g. 5.48 for 137. Outer edges are inset by half of
        // it so the stroke stays inside the box.
        paint.setStrokeWidth((float) ((double) cameraWidth / 25));

        float line = paint.getStrokeWidth();

        if (this.isPressed()) {

            paint.setColor(Color.RED);

        } else {

            paint.setColor(Color.BLACK);

        }

        // With pressedOnly set and the view not pressed, nothing of the icon is drawn; only
        // super.onDraw runs.
        if (!pressedOnly || this.isPressed()) {

            //camera housing
            c.drawRect(plusX + line / 2, plusY + 0.13f * cameraHeight, plusX + cameraWidth - line / 2, plusY + cameraHeight - line / 2, paint);

            //viewfinder
            c.drawRect(plusX + 0.08f * cameraWidth, plusY + line / 2, plusX + 0.21f * cameraWidth, plusY + 0.13f * cameraHeight, paint);

            //mode switches
            c.drawRect(plusX + 0.71f * cameraWidth, plusY + 0.24f * cameraHeight, plusX + 0.91f * cameraWidth, plusY + 0.45f * cameraHeight, paint);

            //lens border
            c.drawCircle(plusX + 0.45f * cameraWidth, plusY + 0.6f * cameraHeight, 0.16f * cameraWidth, paint);

            //lens inner mid
            c.drawCircle(plusX + 0.45f * cameraWidth, plusY + 0.6f * cameraHeight, 0.22f * cameraWidth, paint);

        }

        // super.onDraw runs after the icon, so anything the superclass draws lands on top of it.
        super.onDraw(c);

    }

}
