/*
 * Sets the volume to 1.0 through VolumeController, with both flags true, when the button is
 * clicked.
 */
package com.torvofen;

import android.content.DialogInterface;

final class VolumeToMaximumListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		VolumeController.setVolume(1.0, true, true);
	}
}
