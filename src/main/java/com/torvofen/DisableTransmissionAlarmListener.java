/*
 * Clears the transmission-alarm setting and saves it before cancelling the pending notification,
 * so the alarm stays off after a restart.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Turns the transmission alarm off for good and silences the current one.
 */
final class DisableTransmissionAlarmListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.audioTransmissionAlarm = false;
		AppSettings.savePreferences();
		AppSettings.cancelPendingNotification();
	}
}
