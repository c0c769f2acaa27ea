/*
 * Handles the result of the peer discovery started by PeerConnectTask. On success it issues the
 * first Wi-Fi Direct connect to the configured address with a fresh attempt counter; on failure it
 * restarts the connect flow or reports failure.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

final class ConnectActionListener implements WifiP2pManager.ActionListener {
	final PeerConnectTask task;
	final WifiP2pConfig config;
	ConnectActionListener(PeerConnectTask task, WifiP2pConfig config) {
		this.task = task;
		this.config = config;
	}

	public final void onFailure(int reason) {
		PeerConnectTask connectTask = task;
		// With no fallback handler, the whole connect flow is run again on a new thread; otherwise
		// the failure goes to the callback on the task's handler.
		if (connectTask.fallbackHandler == null) {
			new Thread(new DiscoverPeersRunnable(this)).start();
		} else {
			connectTask.handler.post(new ConnectFailedRunnable(this));
		}
	}

	public final void onSuccess() {
		// Starts at 1 for this first connect; RetryConnectListener raises it on each failure.
		int[] attempts = {1};
		PeerConnectTask connectTask = task;
		connectTask.controller.p2pManager.connect(connectTask.controller.channel,
				config,
				new RetryConnectListener(this, attempts));
	}
}
