/*
 * Handles the drawer button: opens the message dialog while notifications are allowed, otherwise
 * asks for the notification permission.
 */
package com.torvofen;

import android.view.View;

final class PhoneToggleClickListener implements View.OnClickListener {
	final BabyPhone phone;

	PhoneToggleClickListener(BabyPhone phone) {
		this.phone = phone;
	}

	@Override
	public final void onClick(View v) {
		if (PermissionHelper.isAccessGranted()) {
			PermissionHelper.showPermissionDialog(phone);
		} else {
			PermissionHelper.requestPermissions(phone);
		}
	}
}
