/*
 * Draws a sun with eight rays, a black diagonal line across it, and a crescent moon. They sit in
 * the same scaled 1.375:1 box, with the same scale and pressedOnly attributes, as the camera
 * button. Colors follow AppSettings.videoReceiverNightMode: the symbol matching the current mode
 * is black and the other is gray. While pressed, the gray symbol turns red and the black one turns
 * gray.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewCameraNightModeButton extends ViewMeasuredFocusable {

    protected float scale;

    protected boolean pressedOnly;

    public ViewCameraNightModeButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ViewCameraNightModeButton(Context context,
                                     AttributeSet attributeSet,
                                     int defStyle) {

        super(context, attributeSet, defStyle);

        TypedArray a =
                context.obtainStyledAttributes(attributeSet, StyleableIds.cameraButtonAttrs);

        // Same attribute indices and defaults as the camera button: scale at index 1, defaulting
        // to 1, and pressedOnly at index 0, defaulting to false.
        scale = a.getFloat(1, 1);

        pressedOnly = a.getBoolean(0, false);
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

        int moonWidth;
        int moonHeight;

        if ((double) this.width > (double) this.height * 1.375) {

            moonHeight = (int) ((double) this.height * scale);

            moonWidth = (int) ((double) this.height * 1.375 * scale);

        } else {

            moonWidth = (int) ((double) this.width * scale);

            moonHeight = (int) ((double) moonWidth / 1.375);

        }

        float plusX = (float) (((double) width - (double) moonWidth) / 2.0);

        float plusY = (float) (((double) height - (double) moonHeight) / 2.0);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth((float) ((double) moonWidth / 25));

        // With pressedOnly set, the whole icon is skipped until pressed.
        if (!pressedOnly || this.isPressed()) {

            if (this.isPressed()) {

                if (AppSettings.videoReceiverNightMode) {

                    paint.setColor(Color.RED);

                } else {

                    paint.setColor(Color.GRAY);

                }

            } else {

                if (AppSettings.videoReceiverNightMode) {

                    paint.setColor(Color.GRAY);

                } else {

                    paint.setColor(Color.BLACK);

                }

            }

            //sun
            float sunPlusX = plusX + 0.24f * moonWidth;

            // The sun is centered at 24% across and 33% down the box. Its radius is 9% of the box
            // width, e.g. 9.9 for a 110 wide box.
            float sunPlusY = plusY + 0.33f * moonHeight;

            float sunRadius = 0.09f * moonWidth;

            c.drawCircle(sunPlusX, sunPlusY, sunRadius, paint);

            // Rays run from 1.5 to 3 radii from the center, i.e. from 14.85 to 29.7 for that 9.9
            // radius.
            float sunRayStart = 1.5f * sunRadius;

            float sunRayEnd = 3f * sunRadius;

            //sun rays

            c.drawLine(sunPlusX - sunRayStart, sunPlusY, sunPlusX - sunRayEnd, sunPlusY, paint);

            c.drawLine(sunPlusX + sunRayStart, sunPlusY, sunPlusX + sunRayEnd, sunPlusY, paint);

            c.drawLine(sunPlusX, sunPlusY - sunRayStart, sunPlusX, sunPlusY - sunRayEnd, paint);

            c.drawLine(sunPlusX, sunPlusY + sunRayStart, sunPlusX, sunPlusY + sunRayEnd, paint);

            // 0.707 is about cos 45°, so scaling both offsets by it keeps the diagonal rays at the
            // same distances from the center as the straight ones.
            sunRayStart = 0.707f * sunRayStart;

            sunRayEnd = 0.707f * sunRayEnd;

            c.drawLine(sunPlusX + sunRayStart, sunPlusY + sunRayStart, sunPlusX + sunRayEnd, sunPlusY + sunRayEnd, paint);

            c.drawLine(sunPlusX + sunRayStart, sunPlusY - sunRayStart, sunPlusX + sunRayEnd, sunPlusY - sunRayEnd, paint);

            c.drawLine(sunPlusX - sunRayStart, sunPlusY + sunRayStart, sunPlusX - sunRayEnd, sunPlusY + sunRayEnd, paint);

            c.drawLine(sunPlusX - sunRayStart, sunPlusY - sunRayStart, sunPlusX - sunRayEnd, sunPlusY - sunRayEnd, paint);

            //disabler

            paint.setColor(Color.BLACK);

            // The diagonal runs from the lower left to the upper right of the box, drawn black in
            // every state and on top of the sun.
            c.drawLine(plusX + 0.35f * moonWidth, plusY + 0.95f * moonHeight, plusX + 0.85f * moonWidth, plusY + 0.15f * moonHeight, paint);

            //moon

            if (this.isPressed()) {

                if (AppSettings.videoReceiverNightMode) {

                    paint.setColor(Color.GRAY);

                } else {

                    paint.setColor(Color.RED);

                }

            } else {

                if (AppSettings.videoReceiverNightMode) {

                    paint.setColor(Color.BLACK);

                } else {

                    paint.setColor(Color.GRAY);

                }

            }

            // Both sides of the bounding square use moonWidth, so the arc is circular with a
            // diameter of 0.61 box widths. It starts at 350° and sweeps 97° clockwise to 87°.
            RectF moonRect = new RectF(plusX + 0.29f * moonWidth, plusY + 0.06f * moonHeight, plusX + 0.29f * moonWidth + 0.61f * moonWidth, plusY + 0.06f * moonHeight + 0.61f * moonWidth);

            c.drawArc(moonRect, 350, 97, false, paint);

            moonRect = new RectF(plusX + 0.54f * moonWidth, plusY + 0.36f * moonHeight, plusX + 0.54f * moonWidth + 0.44f * moonWidth, plusY + 0.36f * moonHeight + 0.44f * moonWidth);

            // The inner arc, on a circle 0.44 box widths across, sweeps 184° from 310° to 134°;
            // together with the outer arc it outlines the crescent.
            c.drawArc(moonRect, 310, 360 - 176, false, paint);

        }

        // super.onDraw runs after the icon, so anything the superclass draws lies on top.
        super.onDraw(c);

    }

}
