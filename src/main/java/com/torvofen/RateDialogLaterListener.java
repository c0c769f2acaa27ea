/*
 * Click handler for a plain View button that only dismisses the dialog it holds and leaves every
 * AppSettings value untouched.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.view.View;

/**
 * "Later" closes the dialog; the reminder stays on.
 */
final class RateDialogLaterListener implements View.OnClickListener {
	final AlertDialog dialog;

	RateDialogLaterListener(AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
