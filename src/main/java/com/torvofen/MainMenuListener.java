/*
 * Stops the controller with true, posts the switch to the pick-sender-receiver screen, and then
 * cancels any pending alarm notification.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Main Menu on the exit dialog: ends the session as Quit does, waiting for the end-session message
 * to reach the peer, and returns to the start screen.
 */
final class MainMenuListener implements DialogInterface.OnClickListener {
	final BabyPhoneAlertDialogFragment fragment;

	MainMenuListener(BabyPhoneAlertDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Stopping comes first, so the screen change is posted after the session end has been
		// requested.
		AppSettings.stopControllerService(true);
		SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
		AppSettings.cancelPendingNotification();
	}
}
