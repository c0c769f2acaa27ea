/*
 * Sets the doze dialog's do-not-show-again flag and saves it at once.
 */
package com.torvofen;

import android.content.DialogInterface;

final class DozeDoNotShowAgainListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.dozeDialogDoNotShowAgain = true;
		AppSettings.savePreferences();
	}
}
