/*
 * Dialog button handler that cancels the pending notification, then posts a SessionThread event
 * that switches to the license manager overview.
 */
package com.torvofen;

import android.content.DialogInterface;

final class OpenLicenseManagerListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppSettings.cancelPendingNotification();
		SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_LICENSE_MANAGER_OVERVIEW, null, false);
	}
}
