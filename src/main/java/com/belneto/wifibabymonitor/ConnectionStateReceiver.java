/*
 * Listens for Wi-Fi Direct connection-change broadcasts for one PeerConnectTask. Once the network
 * reports connected, it asks the P2P manager for group details, and GroupInfoListener turns them
 * into the callback result.
 */
package com.belneto.wifibabymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

final class ConnectionStateReceiver extends BroadcastReceiver {
	final PeerConnectTask task;

	ConnectionStateReceiver(PeerConnectTask task) {
		this.task = task;
	}

	public final void onReceive(Context context, Intent intent) {
		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// Updates that are not yet connected are ignored, so only a completed link triggers
			// the query.
			if (networkInfo.isConnected()) {
				PeerConnectTask connectTask = task;
				connectTask.controller.p2pManager.requestConnectionInfo(
						connectTask.controller.channel,
						new GroupInfoListener(this, context));
			}
		}
	}
}
