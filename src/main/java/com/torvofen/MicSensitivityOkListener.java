/*
 * Saves, clears isMuted and drops any queued AUDIO_REQUEST_MIC_CALIBRATION message, so closing the
 * dialog cannot start a calibration later.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * The slider has already set the multiplier: it is saved and no calibration request stays pending.
 */
final class MicSensitivityOkListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.savePreferences();
		AppSettings.isMuted = false;
		AppSettings.removePendingMessages(BabyPhone.EventType.AUDIO_REQUEST_MIC_CALIBRATION);
	}
}
