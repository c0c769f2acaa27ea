/*
 * Forwards handler requests to PermissionHelper. addMessage passes straight through, while refresh
 * first drops the waiting-for-receiver message from PermissionHelper.messages and then has the
 * permission requests checked again for the phone.
 */
package com.torvofen;

import com.belneto.wifibabymonitor.free.R;

/**
 * The handler's entry to the notification drawer kept by PermissionHelper.
 */
final class NotificationDrawer {
	static void addMessage(BabyPhone phone, int messageId) {
		PermissionHelper.addMessage(phone, messageId);
	}

	/** A receiver has joined: the waiting message goes, the rest is checked again. */
	static void refresh(BabyPhone phone) {
		PermissionHelper.messages.remove(R.id.notificationDrawerMsgWaitingForReceiverAddNewReceiver);
		PermissionHelper.refreshPermissionRequests(phone);
	}
}
