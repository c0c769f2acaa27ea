/*
 * Applies the same fit-to-height rule after every text edit: when text size plus top and bottom
 * padding exceed the field's measured height, all three are scaled by height divided by that sum.
 * A height of zero, as before the first measure, skips the check, and the before/on hooks do
 * nothing.
 */
package com.belneto.wifibabymonitor;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

public final class AutoSizeTextWatcher implements TextWatcher {

	final EditText editText;

	public AutoSizeTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public final void afterTextChanged(Editable editable)
    {
        final EditText yourText = editText;

    	int thready = yourText.getMeasuredHeight();
    	float texty = yourText.getTextSize();
    	float paddy = yourText.getPaddingTop();
    	float paddy2 = yourText.getPaddingBottom();
    	// Shrink text size and padding when they do not fit into the measured height
    	if ( thready != 0 && (texty + paddy + paddy2) > thready )
        {
        	float ratio = (float)thready / (texty + paddy + paddy2);
            // The size is set in pixels because getTextSize returns pixels; any other unit would
            // scale the value again.
            yourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (texty * ratio));
            yourText.setPadding(yourText.getPaddingLeft(), (int)(paddy * ratio), yourText.getPaddingRight(), (int)(paddy2 * ratio));
        }
    }

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int before, int textLength) { }

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int textLength) { }

}
