/*
 * Receives each Wi-Fi Direct connect result. A failure raises a counter shared by all retries and
 * starts a delayed retry, and once over the limit it reports failure.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

final class RetryConnectListener implements WifiP2pManager.ActionListener {
	final ConnectActionListener actionListener;
	final int[] attempts;
	RetryConnectListener(ConnectActionListener actionListener, int[] attempts) {
		this.actionListener = actionListener;
		this.attempts = attempts;
	}

	public final void onFailure(int reason) {
		int[] counter = attempts;
		// The counter starts at 1, so the 20th failure makes it 21 and stops retrying, which gives
		// 20 connects in total.
		counter[0]++;
		// give up after 20 failed connect attempts
		if (counter[0] > 20) {
			actionListener.task.handler.post(new RetryFailedRunnable(this));
		} else {
			new Thread(new RetryConnectRunnable(this)).start();
		}
	}

	public final void onSuccess() {
		// On Android 10 and later a network-info request follows success, and its answer is
		// ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ConnectActionListener listener = actionListener;
			listener.task.controller.p2pManager.requestNetworkInfo(
					listener.task.controller.channel,
					new EmptyNetworkInfoListener());
		}
	}
}
