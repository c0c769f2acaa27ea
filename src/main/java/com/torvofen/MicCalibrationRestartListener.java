/*
 * Marks the sensor available, then posts a request to create progress dialog 1002 with the
 * calibration title and running message; the final false is passed through as given. The class is
 * not final.
 */
package com.torvofen;

import android.content.DialogInterface;

import com.belneto.wifibabymonitor.free.R;

/**
 * Requests a microphone calibration and shows its progress dialog 1002, as the Start button of
 * dialog 1004 does.
 */
class MicCalibrationRestartListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppSettings.isSensorAvailable = true;
		SessionThread.postMessage(BabyPhone.EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_CREATE_AND_SHOW,
				new Object[] {1002, AppSettings.getString(R.string.ALERT_MIC_CAL_Title), AppSettings.getString(R.string.ALERT_MIC_CAL_Running_Message), false}, false);
	}
}
