/*
 * Pressable view that draws a camera-switch icon: a camera body with a lens and two circular
 * arrows, fitted into a 1.375:1 box scaled by scale. Scale (default 1) and enabled (default false)
 * come from styled attributes. The icon is drawn only when the view is disabled or pressed; when
 * it is enabled and not pressed, drawing is left to the superclass. Camera outlines are grey, and
 * the arrows are red while pressed and black otherwise. Touch handling toggles the pressed state
 * and redraws, as in ViewRotateButton.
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

public class ViewSwitchCameraButton extends ViewMeasuredFocusable {
	public ViewSwitchCameraButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ViewSwitchCameraButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.cameraButtonAttrs);
        // Attribute index 1 holds the scale and index 0 holds the enabled flag.
        scale = a.getFloat(1, 1.f);
        enabled = a.getBoolean(0, false);
        a.recycle();
	}

	protected float scale;
	protected boolean enabled;
	
	protected final double[] pointOnArc(float angle, RectF r) {
		double dx = r.width() / 2.0 * Math.cos(angle / 180.0 * Math.PI);
		double dy = r.height() / 2.0 * Math.sin(angle / 180.0 * Math.PI);
		
		return new double[] { r.centerX() + dx, r.centerY() + dy };
	}
	
	protected final double[] rotateVector(double[] v, double angle) {
		return new double[] { v[0] * Math.cos(angle) - v[1] * Math.sin(angle), v[0] * Math.sin(angle) + v[1] * Math.cos(angle) };
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		int renderWidth, renderHeight;
		// Keeps the 1.375 ratio. For example, a 275x100 view gives 275 > 137.5, so the box is 100
		// high and 137 wide, with the cast truncating.
		if(this.width > this.height * 1.375) { // height is the restricting factor
			renderHeight = (int) (this.height * this.scale);
			renderWidth = (int) (this.height * 1.375 * this.scale);
		} else { // width is the restricting factor
			renderWidth = (int) (this.width * this.scale);
			renderHeight = (int) (renderWidth / 1.375);
		}
		
		float xOffset = (float) ((this.width - renderWidth) / 2.0);
		float yOffset = (float) ((this.height - renderHeight) / 2.0);
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		
		// The outline stroke is a twenty-fifth of the box width, inset by half so it stays inside
		// the box.
		float cameraMargin = (float)(renderWidth / 25.0);
		float xMargin = (float)(cameraMargin / 2.0);

		p.setStrokeWidth(cameraMargin);
		
		if(!this.enabled || isPressed()) {
			p.setColor(Color.GRAY);
			// The body spans from 13% of the height down to the bottom, above the viewfinder bump
			// drawn next at the top left.
			canvas.drawRect(xMargin + xOffset, 0.13f * renderHeight + yOffset, xOffset + renderWidth - xMargin, yOffset + renderHeight - xMargin, p);
			canvas.drawRect(0.08f * renderWidth + xOffset, xMargin + yOffset, 0.21f * renderWidth + xOffset, 0.13f * renderHeight + yOffset, p);
			// A small square at the upper right, followed by two concentric lens circles of radius
			// 0.16 and 0.22 of the width centred at (0.45, 0.6).
			canvas.drawRect(0.71f * renderWidth + xOffset, 0.24f * renderHeight + yOffset, 0.91f * renderWidth + xOffset, 0.45f * renderHeight + yOffset, p);
			canvas.drawCircle(0.45f * renderWidth + xOffset, 0.6f * renderHeight + yOffset, 0.16f * renderWidth, p);
			canvas.drawCircle(0.45f * renderWidth + xOffset, 0.6f * renderHeight + yOffset, 0.22f * renderWidth, p);
			
			// rotate camera button
			float cameraRotateMargin = (float)(renderWidth / 10.0);
			float cameraRotateMarginX = (float)(cameraRotateMargin / 2.0);

			// The arrow stroke is 2.5 times the outline stroke.
			p.setStrokeWidth(cameraRotateMargin);
			if(isPressed())
				p.setColor(Color.RED);
			else
				p.setColor(Color.BLACK);
			// The arrow ellipse is inscribed in the whole box, inset by half the arrow stroke.
			RectF r = new RectF(xOffset + cameraRotateMarginX, yOffset + cameraRotateMarginX, xOffset + renderWidth - cameraRotateMarginX, yOffset + renderHeight - cameraRotateMarginX);
			// With y pointing down, 85 to 245 degrees runs from just right of the bottom, through
			// the left side, to the upper left.
			float startAngle = 85;
			float sweepAngle = 160;
			canvas.drawArc(r, startAngle, sweepAngle, false, p);
			
			double[] arcpoint = pointOnArc(startAngle + sweepAngle, r);
			float angleSign;
			if(sweepAngle < 0)
				angleSign = -1;
			else
				angleSign = 1;
			// Points 50 degrees back along the arc from the tip; rotating by plus and minus 30
			// degrees gives the arrowhead.
			double[] vector = pointOnArc(startAngle + sweepAngle - 50 * angleSign, r);
			vector[0] -= arcpoint[0];
			vector[1] -= arcpoint[1];

			double[] arrowRotate = rotateVector(vector, Math.PI / 6);
			canvas.drawLine((float) arcpoint[0], (float) arcpoint[1], (float) (arcpoint[0] + arrowRotate[0]), (float) (arcpoint[1] + arrowRotate[1]), p);

			arrowRotate = rotateVector(vector, -Math.PI / 6);
			canvas.drawLine((float) arcpoint[0], (float) arcpoint[1], (float) (arcpoint[0] + arrowRotate[0]), (float) (arcpoint[1] + arrowRotate[1]), p);
			
			// 265 to 425 degrees is the first arc turned half a circle, running from near the top
			// through the right side to the lower right.
			startAngle = 265;
			sweepAngle = 160;
			canvas.drawArc(r, startAngle, sweepAngle, false, p);
			
			arcpoint = pointOnArc(startAngle + sweepAngle, r);
			if(sweepAngle < 0)
				angleSign = -1;
			else
				angleSign = 1;
			vector = pointOnArc(startAngle + sweepAngle - 50 * angleSign, r);
			vector[0] -= arcpoint[0];
			vector[1] -= arcpoint[1];

			arrowRotate = rotateVector(vector, Math.PI / 6);
			canvas.drawLine((float) arcpoint[0], (float) arcpoint[1], (float) (arcpoint[0] + arrowRotate[0]), (float) (arcpoint[1] + arrowRotate[1]), p);

			arrowRotate = rotateVector(vector, -Math.PI / 6);
			canvas.drawLine((float) arcpoint[0], (float) arcpoint[1], (float) (arcpoint[0] + arrowRotate[0]), (float) (arcpoint[1] + arrowRotate[1]), p);
		}

		// The superclass draws after the icon, on top of it.
		super.onDraw(canvas);
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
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
