/*
 * No-op result listener for cancelConnect, whose outcome the caller ignores.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pManager;

final class EmptyCancelListener implements WifiP2pManager.ActionListener {
	EmptyCancelListener() {
	}

	public final void onFailure(int reason) {
	}

	public final void onSuccess() {
	}
}
