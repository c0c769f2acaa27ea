/*
 * Pressable view that draws a curved arrow: an elliptical arc from startAngle sweeping sweepAngle
 * degrees, both read from styled attributes, with a two-stroke arrowhead at its end. onDraw fits a
 * 1.3:1 area and strokes in red while pressed and black otherwise. onTouchEvent sets the pressed
 * state on touch down, clears it on touch up, and invalidates the view so it redraws.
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

public class ViewRotateButton extends ViewMeasuredFocusable {
	public ViewRotateButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewRotateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableIds.rotateButtonAttrs);
		startAngle = a.getFloat(0, 0);
		sweepAngle = a.getFloat(1, 0);
		a.recycle();
	}

	protected float startAngle;
	protected float sweepAngle;

	/**
	 * Angle is in degrees and gives a point on the ellipse inscribed in r. Because screen y points
	 * down, 0 is the right-middle point and 90 is the bottom-middle point.
	 */
	protected final double[] pointOnArc(float angle, RectF r) {
		double dx = r.width() / 2.0 * Math.cos(angle / 180.0 * Math.PI);
		double dy = r.height() / 2.0 * Math.sin(angle / 180.0 * Math.PI);

		return new double[] { r.centerX() + dx, r.centerY() + dy };
	}

	/**
	 * Standard 2D rotation by an angle in radians; the input array is left unchanged.
	 */
	protected final double[] rotateVector(double[] v, double angle) {
		return new double[] {
				v[0] * Math.cos(angle) - v[1] * Math.sin(angle),
				v[0] * Math.sin(angle) + v[1] * Math.cos(angle) };
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		int myWidth, myHeight;
		float xOffset, yOffset;
		// keep scale
		if (this.width > this.height * 1.3) { // height is the restricting factor
			myWidth = (int) (this.height * 1.3);
			myHeight = this.height;
			xOffset = (float) ((this.width - myWidth) / 2.0);
			yOffset = 0;
		} else { // width is the restricting factor
			myWidth = this.width;
			myHeight = (int) (myWidth / 1.3);
			xOffset = 0;
			yOffset = (float) ((this.height - myHeight) / 2.0);
		}

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);

		// The stroke is a twentieth of the width, and the ellipse is inset by half of it so the
		// stroke stays inside the area.
		float arrowSize = (float)(myWidth / 20.0);
		float xMargin = (float) (arrowSize / 2.0);

		p.setStrokeWidth(arrowSize);
		if (isPressed())
			p.setColor(Color.RED);
		else
			p.setColor(Color.BLACK);
		// The ellipse is twice the fitted height, so only its upper half, angles 180 to 360, falls
		// inside the fitted area.
		RectF r = new RectF(xOffset + xMargin, yOffset + xMargin, xOffset + myWidth - xMargin,
				yOffset + 2 * myHeight - xMargin);
		canvas.drawArc(r, this.startAngle, this.sweepAngle, false, p);

		double[] arcpoint = pointOnArc(this.startAngle + this.sweepAngle, r);
		float angleSign;
		if (this.sweepAngle < 0)
			angleSign = -1;
		else
			angleSign = 1;
		// Vector from the arrow tip back to a point 20 degrees earlier along the arc; angleSign
		// makes "earlier" run against the sweep. Rotating it by plus and minus 30 degrees gives
		// the two arrowhead strokes.
		double[] vector = pointOnArc(
				this.startAngle + this.sweepAngle - 20 * angleSign, r);
		vector[0] -= arcpoint[0];
		vector[1] -= arcpoint[1];

		double[] arrowRotate = rotateVector(vector, Math.PI / 6);
		canvas.drawLine((float) arcpoint[0], (float) arcpoint[1],
				(float) (arcpoint[0] + arrowRotate[0]),
				(float) (arcpoint[1] + arrowRotate[1]), p);

		arrowRotate = rotateVector(vector, -Math.PI / 6);
		canvas.drawLine((float) arcpoint[0], (float) arcpoint[1],
				(float) (arcpoint[0] + arrowRotate[0]),
				(float) (arcpoint[1] + arrowRotate[1]), p);

		// The superclass draws after the arrow, on top of it.
		super.onDraw(canvas);
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The superclass sees each touch first, and its result is returned unchanged.
		boolean rv = super.onTouchEvent(event);
		switch (event.getAction()) {
		case android.view.MotionEvent.ACTION_DOWN:
			setPressed(true);
			invalidate();
			break;

		case android.view.MotionEvent.ACTION_UP:
			setPressed(false);
			invalidate();
			break;
		}
		
		return rv;
	}
}
