/*
 * Stores the opposite of the box, so checked gives false and unchecked gives true, and saves on
 * each click; v must be a CheckBox.
 */
package com.torvofen;

import android.view.View;
import android.widget.CheckBox;

/**
 * The "do not warn again" box of dialog 1020: checked turns the warning before waking the sender
 * off.
 */
final class NotWarnAgainClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View v) {
		AppSettings.showWarningBeforeWakingSenderForCameraSnapshot = !((CheckBox) v).isChecked();
		AppSettings.savePreferences();
	}
}
