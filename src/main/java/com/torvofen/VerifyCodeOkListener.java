/*
 * Button handler that only dismisses its dialog; onClick is final, so subclasses inherit it
 * unchanged.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * OK only closes the dialog.
 */
class VerifyCodeOkListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
