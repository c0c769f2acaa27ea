/*
 * Copies newFeaturesVersion into newFeaturesAlertDialogShownVersion and saves at once, so the
 * value persists across restarts.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Remembers that the new features of this version were shown.
 */
final class NewFeaturesOkListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.newFeaturesAlertDialogShownVersion = AppSettings.newFeaturesVersion;
		AppSettings.savePreferences();
	}
}
