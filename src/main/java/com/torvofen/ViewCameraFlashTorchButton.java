/*
 * Draws a light-bulb icon whose look follows AppSettings.torchState. A state of -1 hides it and
 * removes the view from focus. A state of 1 fills the bulb yellow and shows a red cross while
 * pressed. A state of 2 adds a ring of dots fading from white to dark. The bulb is a 320° ellipse
 * arc with a neck down to a base line and three stripes, plus seven short rays. Each ray is placed
 * with pointOnEllipse and pointed with rotate. scale stays at 1 here because no attributes are
 * read.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewCameraFlashTorchButton extends ViewMeasuredFocusable {

    protected float scale = 1;

    public ViewCameraFlashTorchButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ViewCameraFlashTorchButton(Context context,
                                      AttributeSet attributeSet,
                                      int defStyle) {

        super(context, attributeSet, defStyle);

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

    /**
     * Angles are in degrees. Because screen y grows downward, they run clockwise from the +x axis.
     * Example: 90 gives (centerX, bottom), and 430 gives the same point as 70.
     */
    protected final double[] pointOnEllipse(float degrees, RectF rect) {

        double rad = (double) degrees / 180.0 * Math.PI;

        double a = rect.width() / 2.0;

        double b = rect.height() / 2.0;

        double x = a * Math.cos(rad);

        double y = b * Math.sin(rad);

        return new double[]{rect.centerX() + x, rect.centerY() + y};
    }

    /**
     * Rotates a vector about the origin, not about a point on the canvas; callers add the result
     * to an ellipse point. For example, (0, h) rotated by π becomes roughly (0, -h).
     */
    protected final double[] rotate(double[] point, double rad) {

        double x = point[0];

        double y = point[1];

        double rotx = x * Math.cos(rad) + -y * Math.sin(rad);

        double roty = x * Math.sin(rad) + y * Math.cos(rad);

        return new double[]{rotx, roty};
    }

    @Override
    protected final void onDraw(Canvas c) {

        // A state of -1 hides the bulb: only super draws. Because focusability is changed here, it
        // takes effect only once the view is drawn.
        if (AppSettings.torchState == -1) {

            this.setFocusable(false);

            super.onDraw(c);

            return;

        }

        this.setFocusable(true);

        int torchWidth;
        int torchHeight;

        // Same 1.375:1 fitting and centering as the camera button.
        if ((double) this.width > (double) this.height * 1.375) {

            torchHeight = (int) ((double) this.height * scale);

            torchWidth = (int) ((double) this.height * 1.375 * scale);

        } else {

            torchWidth = (int) ((double) this.width * scale);

            torchHeight = (int) ((double) torchWidth / 1.375);

        }

        float plusX = (float) (((double) width - (double) torchWidth) / 2.0);

        float plusY = (float) (((double) height - (double) torchHeight) / 2.0);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth((float) ((double) torchWidth / 25));

        float line = paint.getStrokeWidth();

        // The bulb ellipse spans the middle 24% of the box width (0.38 to 0.62) and 40% of its
        // height (0.3 to 0.7).
        RectF torchRect = new RectF(plusX + 0.38f * torchWidth, plusY + 0.3f * torchHeight, plusX + 0.62f * torchWidth, plusY + 0.7f * torchHeight);

        // The arc starts at 110° and sweeps 320° to 430° (that is, 70°), leaving a 40° gap at the
        // bottom. start is the left end of that gap and end is the right end.
        double[] start = pointOnEllipse(110, torchRect);

        double[] end = pointOnEllipse(430, torchRect);

        if (AppSettings.torchState == 1) {

            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.YELLOW);

            // The fill is drawn before the outline so the outline sits on top; the style is
            // switched back to STROKE for every later shape.
            c.drawArc(torchRect, 110, 320, false, paint);

            paint.setStyle(Paint.Style.STROKE);

        }

        // When the state is 1, the outline is black whether pressed or not; otherwise it turns red
        // only while pressed.
        if (AppSettings.torchState == 1) {

            paint.setColor(Color.BLACK);

        } else {

            if (this.isPressed()) {

                paint.setColor(Color.RED);

            } else {

                paint.setColor(Color.GRAY);

            }

        }

        c.drawArc(torchRect, 110, 320, false, paint);

        // The base line lies at 93% of the box height.
        float lineHeight = torchHeight * 0.93f;

        float lineY = plusY + lineHeight;

        // Two vertical lines run from the gap ends down to the base, forming the neck.
        c.drawLine((float) start[0], (float) start[1], (float) start[0], lineY, paint);

        c.drawLine((float) end[0], (float) end[1], (float) end[0], lineY, paint);

        c.drawLine((float) start[0], lineY, (float) end[0], lineY, paint);

        paint.setStrokeWidth(line / 2);

        // Stripes sit at a fraction of the distance from a gap end down to the base. sin 110°
        // equals sin 70°, so both ends start at the same height. This first stripe, at 0.35 on
        // both sides, is level; the next two use 0.40/0.50 and 0.60/0.70 and slope downward to the
        // right.
        c.drawLine((float) start[0], (float) (((double) lineHeight - (start[1] - (double) plusY)) * 0.35 + start[1]), (float) end[0], (float) (((double) lineHeight - (end[1] - (double) plusY)) * 0.35 + end[1]), paint);

        c.drawLine((float) start[0], (float) (((double) lineHeight - (start[1] - (double) plusY)) * 0.40 + start[1]), (float) end[0], (float) (((double) lineHeight - (end[1] - (double) plusY)) * 0.50 + end[1]), paint);

        c.drawLine((float) start[0], (float) (((double) lineHeight - (start[1] - (double) plusY)) * 0.60 + start[1]), (float) end[0], (float) (((double) lineHeight - (end[1] - (double) plusY)) * 0.70 + end[1]), paint);

        // The ray vector is 16% of the box height, pointing straight down before rotation.
        double[] line1 = {0, (double) torchHeight * 0.16d};

        // Each ray starts 0.45 vector lengths away from its ellipse point and reaches a further
        // full vector length.
        double lineLength = 0.45d;

        double[] line1start = pointOnEllipse(165, torchRect);

        // Rotating (0, L) by θ points it at θ + 90°. Each rotation is therefore 90° less than its
        // ellipse angle (165/75, 200/110, and so on up to 375/285), so every ray points along its
        // own angle from the bulb center. The seven rays cover 165° to 15° across the top, 35°
        // apart.
        double[] line1rotated = rotate(line1, 75d / 180d * Math.PI);

        c.drawLine((float) ((double) line1start[0] + (double) line1rotated[0] * lineLength), (float) ((double) line1start[1] + (double) line1rotated[1] * lineLength), (float) ((double) line1start[0] + lineLength * (double) line1rotated[0] + (double) line1rotated[0]), (float) ((double) line1start[1] + lineLength * (double) line1rotated[1] + (double) line1rotated[1]), paint);

        double[] line2start = pointOnEllipse(200, torchRect);

        double[] line2rotated = rotate(line1, 110d / 180d * Math.PI);

        c.drawLine((float) ((double) line2start[0] + (double) line2rotated[0] * lineLength), (float) ((double) line2start[1] + (double) line2rotated[1] * lineLength), (float) ((double) line2start[0] + lineLength * (double) line2rotated[0] + (double) line2rotated[0]), (float) ((double) line2start[1] + lineLength * (double) line2rotated[1] + (double) line2rotated[1]), paint);

        double[] line3start = pointOnEllipse(235, torchRect);

        double[] line3rotated = rotate(line1, 145d / 180d * Math.PI);

        c.drawLine((float) ((double) line3start[0] + (double) line3rotated[0] * lineLength), (float) ((double) line3start[1] + (double) line3rotated[1] * lineLength), (float) ((double) line3start[0] + lineLength * (double) line3rotated[0] + (double) line3rotated[0]), (float) ((double) line3start[1] + lineLength * (double) line3rotated[1] + (double) line3rotated[1]), paint);

        double[] line4start = pointOnEllipse(270, torchRect);

        double[] line4rotated = rotate(line1, 180d / 180d * Math.PI);

        c.drawLine((float) ((double) line4start[0] + (double) line4rotated[0] * lineLength), (float) ((double) line4start[1] + (double) line4rotated[1] * lineLength), (float) ((double) line4start[0] + lineLength * (double) line4rotated[0] + (double) line4rotated[0]), (float) ((double) line4start[1] + lineLength * (double) line4rotated[1] + (double) line4rotated[1]), paint);

        double[] line5start = pointOnEllipse(305, torchRect);

        double[] line5rotated = rotate(line1, 215d / 180d * Math.PI);

        c.drawLine((float) ((double) line5start[0] + (double) line5rotated[0] * lineLength), (float) ((double) line5start[1] + (double) line5rotated[1] * lineLength), (float) ((double) line5start[0] + lineLength * (double) line5rotated[0] + (double) line5rotated[0]), (float) ((double) line5start[1] + lineLength * (double) line5rotated[1] + (double) line5rotated[1]), paint);

        double[] line6start = pointOnEllipse(340, torchRect);

        double[] line6rotated = rotate(line1, 250d / 180d * Math.PI);

        c.drawLine((float) ((double) line6start[0] + (double) line6rotated[0] * lineLength), (float) ((double) line6start[1] + (double) line6rotated[1] * lineLength), (float) ((double) line6start[0] + lineLength * (double) line6rotated[0] + (double) line6rotated[0]), (float) ((double) line6start[1] + lineLength * (double) line6rotated[1] + (double) line6rotated[1]), paint);

        double[] line7start = pointOnEllipse(375, torchRect);

        double[] line7rotated = rotate(line1, 285d / 180d * Math.PI);

        c.drawLine((float) ((double) line7start[0] + (double) line7rotated[0] * lineLength), (float) ((double) line7start[1] + (double) line7rotated[1] * lineLength), (float) ((double) line7start[0] + lineLength * (double) line7rotated[0] + (double) line7rotated[0]), (float) ((double) line7start[1] + lineLength * (double) line7rotated[1] + (double) line7rotated[1]), paint);

        // A red cross spans the whole box corner to corner, in full line width.
        if (this.isPressed() && AppSettings.torchState == 1) {

            paint.setColor(Color.RED);

            paint.setStrokeWidth(line);

            c.drawLine(plusX, plusY, plusX + torchWidth, plusY + torchHeight, paint);

            c.drawLine(plusX, plusY + torchHeight, plusX + torchWidth, plusY, paint);

        }

        // State 2 adds the ring of dots.
        if (AppSettings.torchState == 2) {

            paint.setStyle(Paint.Style.FILL);

            float plusXS = plusX + 0.2f * torchWidth;

            float plusYS = plusY + 0.1f * torchHeight;

            RectF sunRect = new RectF(plusXS, plusYS, plusX + 0.8f * torchWidth, plusY + 0.9f * torchHeight);

            double[] point;

            // Float steps of 33.333332 give 11 dots (0 to about 333.3°); the next step, about
            // 366.7, ends the loop.
            for (float deg = 0; deg < 360; deg += 33.333332f) {

                // Gray falls from 255 at 0° to about 19 at 333.3°, while the radius grows from 0.7
                // to about 1.53 line widths.
                int greyValue = 255 - (int) (255f * deg / 360f);

                paint.setColor(Color.argb(255, greyValue, greyValue, greyValue));

                point = pointOnEllipse(deg, sunRect);

                c.drawCircle((float) point[0], (float) point[1], (0.7f + deg / 400f) * line, paint);

            }

        }

        // super.onDraw runs last, so anything the superclass draws lies over the bulb.
        super.onDraw(c);

    }

}
