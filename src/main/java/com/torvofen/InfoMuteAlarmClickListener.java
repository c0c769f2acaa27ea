/*
 * Not final: AlarmMuteClickListener subclasses it and keeps this behaviour unchanged.
 */
package com.torvofen;

import android.view.View;

/**
 * Mute button set on the Button itself, so the dialog stays open: only the alarm is silenced.
 */
class InfoMuteAlarmClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		AppSettings.cancelPendingNotification();
	}
}
