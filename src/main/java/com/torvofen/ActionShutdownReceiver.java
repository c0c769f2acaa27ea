/*
 * Reacts only to the system shutdown broadcast; any other action delivered here is ignored.
 */
package com.torvofen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On power-off the settings are saved and the controller is stopped, so the peer is told the
 * session ended.
 */
final class ActionShutdownReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			// Settings are saved before the session is torn down. The stop passes false, where the
			// Main Menu button passes true.
			AppSettings.savePreferences();
			AppSettings.stopControllerService(false);
		}
	}
}
