/*
 * Editor action listener that turns a keyboard confirm into a click on an AlertDialog's positive
 * button, so the dialog's own button handler does the work.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

/**
 * The keyboard's action or Enter key presses the dialog's positive button.
 */
final class PasswordEditorActionListener implements TextView.OnEditorActionListener {
	final AlertDialog dialog;

	PasswordEditorActionListener(AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A null event comes from a soft-keyboard action; a hardware Enter counts only on
		// ACTION_DOWN, so the key's release does not click again.
		if (event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
			Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positive != null) {
				positive.performClick();
				return true;
			}
		}
		return false;
	}
}
