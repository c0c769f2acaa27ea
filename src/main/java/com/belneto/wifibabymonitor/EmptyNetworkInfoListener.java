/*
 * No-op receiver for the network info requested after a successful connect on Android 10 and
 * later; the info is discarded.
 */
package com.belneto.wifibabymonitor;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

final class EmptyNetworkInfoListener implements WifiP2pManager.NetworkInfoListener {
	EmptyNetworkInfoListener() {
	}

	public final void onNetworkInfoAvailable(NetworkInfo networkInfo) {
	}
}
