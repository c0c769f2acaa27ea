/*
 * Base view that sizes itself from the layout's measure specs, using the suggested minimum size as
 * its own wish, and stores the result in width and height for subclasses to draw with.
 */
package com.torvofen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small helper class
 */
class ViewMeasured extends View {
	int width = 0;
	int height = 0;
	
	public ViewMeasured(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewMeasured(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // resolveSize returns the spec size for an exact spec, the smaller of the minimum and the
       // spec size for an at-most spec, and the minimum for an unspecified spec.
       width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
       height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
       setMeasuredDimension(width, height);
    }

}
