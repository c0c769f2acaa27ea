/*
 * onClick is final, so AlarmInfoOkListener and LicenseInfoOkListener inherit exactly this cancel
 * and cannot change it.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * OK on an alarm or information dialog: the pending alarm notification is cancelled, as when the
 * dialog is cancelled.
 */
class AlertOkListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.cancelPendingNotification();
	}
}
