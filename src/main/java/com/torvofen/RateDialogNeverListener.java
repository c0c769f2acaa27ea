/*
 * The Never button sets rateAppDontShowAgain and saves preferences at once, so the choice is
 * stored immediately.
 */
package com.torvofen;

import android.content.DialogInterface;

final class RateDialogNeverListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.rateAppDontShowAgain = true;
		AppSettings.savePreferences();
	}
}
