/*
 * Empty cancel handler: cancelling writes no setting, unlike RateDialogNeverListener, which sets
 * rateAppDontShowAgain.
 */
package com.torvofen;

import android.content.DialogInterface;

/**
 * Cancelling the rate dialog changes nothing: the reminder comes again later.
 */
final class RateDialogCancelListener implements DialogInterface.OnCancelListener {
	@Override
	public final void onCancel(DialogInterface dialog) {
	}
}
