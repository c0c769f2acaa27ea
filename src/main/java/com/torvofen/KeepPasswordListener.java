/*
 * Closes the key dialogs without calling setKey, so the current key stays in use.
 */
package com.torvofen;

import android.content.DialogInterface;

import app.crypto.PipeCipher;

final class KeepPasswordListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PipeCipher.removeKeyDialogs();
	}
}
