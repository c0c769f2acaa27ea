/*
 * Background thread that sleeps one minute and then dismisses the rate dialog on the UI thread.
 */
package com.torvofen;

import android.app.AlertDialog;
import android.view.View;

/**
 * Closes the rate dialog after a minute if nobody answered it, so it does not stay over the
 * monitoring screen.
 */
final class RateDialogThread extends Thread {
	final AlertDialog dialog;

	RateDialogThread(AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			// An interrupt during the wait ends the thread without touching the dialog.
			return;
		}
		if (dialog != null && dialog.getWindow() != null) {
			View decor = dialog.getWindow().getDecorView();
			// Posted to the decor view so that dismiss runs on the UI thread.
			decor.post(new Runnable() {
				public void run() {
					if (dialog.isShowing())
						dialog.dismiss();
				}
			});
		}
	}
}
