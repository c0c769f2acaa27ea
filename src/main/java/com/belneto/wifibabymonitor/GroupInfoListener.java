/*
 * Turns the connection info of a Wi-Fi Direct group into the task's result. It builds a successful
 * guard tagged with the group owner's IP address, or a failure when no usable group exists. Either
 * outcome is posted to the task's handler.
 */
package com.belneto.wifibabymonitor;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class GroupInfoListener implements WifiP2pManager.ConnectionInfoListener {
	final ConnectionStateReceiver receiver;
	final Context context;

	GroupInfoListener(ConnectionStateReceiver receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}

	public final void onConnectionInfoAvailable(WifiP2pInfo info) {
		ConnectionStateReceiver stateReceiver = receiver;
		// A group without an owner address leaves nothing to connect to, so it counts as failure.
		if (info == null || !info.groupFormed || info.groupOwnerAddress == null) {
			stateReceiver.task.handler.post(new NotifyFailureRunnable(this));
			return;
		}
		ReceiverGuard guard = new ReceiverGuard(true,
				context, stateReceiver.task.controller.receiver);
		guard.tag = info.groupOwnerAddress.getHostAddress();
		stateReceiver.task.handler.post(new NotifySuccessRunnable(this, guard));
	}
}
