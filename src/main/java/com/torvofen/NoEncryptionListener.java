/*
 * Clearing the key before the refresh means the renewed pipe runs unencrypted; the key dialogs
 * close in between.
 */
package com.torvofen;

import android.content.DialogInterface;

import app.crypto.PipeCipher;

/**
 * The sender continues without encryption: the key is dropped and the pipe renewed.
 */
final class NoEncryptionListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PipeCipher.setKey(null);
		PipeCipher.removeKeyDialogs();
		PipeCipher.refreshPipe();
	}
}
