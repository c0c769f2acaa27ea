/*
 * Copies agreementVersion into firstStartupAlertDialogAcceptedVersion and saves at once, so the
 * acceptance persists across restarts.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Accept on the agreement: remembers the accepted version, so the dialog is not shown again.
 */
final class AgreementAcceptListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.firstStartupAlertDialogAcceptedVersion = AppSettings.agreementVersion;
		AppSettings.savePreferences();
	}
}
