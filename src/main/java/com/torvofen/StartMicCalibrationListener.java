/*
 * Resets and saves the mic boost multiplier, mutes the sender, then hands over to
 * MicCalibrationRestartListener.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Starts a new calibration from dialog 1019: the multiplier is reset to -1 (calibrate) and the
 * sender muted while it runs.
 */
final class StartMicCalibrationListener extends MicCalibrationRestartListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.audioMicBoostMultiplier = -1;
		AppSettings.savePreferences();
		AppSettings.isMuted = true;
		// The parent's onClick runs last, so it sees the reset multiplier and the muted state.
		super.onClick(dialog, which);
	}
}
