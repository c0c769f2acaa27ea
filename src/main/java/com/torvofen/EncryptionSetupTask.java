/*
 * Each task carries one password and the activity it came from, and runs its steps in a fixed
 * order on whatever thread runs it.
 */
package com.torvofen;

import app.crypto.PipeCipher;

/**
 * Derives the key from the password off the UI thread, then closes the key dialogs and the
 * progress dialog 1005. A sender renews its pipe so the receiver is asked for the new password. A
 * receiver reconnects, so its new connection asks the sender again: the answer to its first request
 * came before it had the key and was lost.
 */
final class EncryptionSetupTask implements Runnable {
	final String password;
	final BabyPhone activity;

	EncryptionSetupTask(String password, BabyPhone activity) {
		this.password = password;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The key is set first, so the renewed pipe or the reconnect below already uses it.
		PipeCipher.setKey(password);
		PipeCipher.removeKeyDialogs();
		if (AppSettings.isSender) {
			PipeCipher.refreshPipe();
		} else {
			AppSettings.enqueueControllerCommand("refreshPipeOnServer", null);
		}
		// Dismissing dialog 1005 last keeps the progress dialog up until the key work is done.
		SessionThread.postMessage(BabyPhone.EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_DISMISS_DIALOG_IF_SHOWN, 1005, false);
	}
}
