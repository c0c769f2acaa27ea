/*
 * Runs on every global layout pass of the sender address field. When the text size plus top and
 * bottom padding exceed the measured height, all three shrink by the same factor; left and right
 * padding stay as they are.
 */
package com.belneto.wifibabymonitor;

import android.util.TypedValue;
import android.view.ViewTreeObserver;

final class AutoSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final EditTextBackButton editText;

	AutoSizeLayoutListener(EditTextBackButton editText) {
		this.editText = editText;
	}

	@Override
	public final void onGlobalLayout()
	{
        final EditTextBackButton yourText = editText;

    	int thready = yourText.getMeasuredHeight( );
    	float texty = yourText.getTextSize( );
    	float paddy = yourText.getPaddingTop( );
    	float paddy2 = yourText.getPaddingBottom( );
    	// Shrink text size and padding when they do not fit into the measured height
    	if ( thready != 0 && (texty + paddy + paddy2) > thready ) {
        	// For example, with height 100, text 80 and paddings 20 and 20, the ratio is 100/120 ≈
        	// 0.83, which gives text ≈ 66.7 px and paddings cut down to 16 each.
        	float ratio = (float)thready/(texty + paddy + paddy2);
            yourText.setTextSize( TypedValue.COMPLEX_UNIT_PX, (texty * ratio ) );
            yourText.setPadding( yourText.getPaddingLeft(), (int)(paddy * ratio ), yourText.getPaddingRight( ), (int)(paddy2 * ratio ) );
        }
	}

}
