/*
 * Starts and stops the one shared MulticastSenderThread under a fair lock that also guards
 * discoveryEnabled. Starting first shuts down any old sender, then creates one only when no P2P
 * connection is up and the device is not a sender, or its custom host is unset or differs from the
 * alert text.
 */
package com.belneto.wifibabymonitor;

import com.torvofen.AppSettings;
import com.belneto.wifibabymonitor.free.R;

import java.util.concurrent.locks.ReentrantLock;

public class MulticastDeviceDiscovery {
	public static final int defaultMode = 0; 
	
	public static void startDiscovery() {
		lock.lock();
		if (!discoveryEnabled) {
			lock.lock();
			if (activeSender != null) {
				activeSender.shutdown();
				activeSender = null;
			}
			lock.unlock();
			String srv = AppSettings.customServerHost;
			if (!P2pServiceDiscovery.isConnected2() &&
				(!AppSettings.isSender || (srv == null || !srv.equals(AppSettings.getString(R.string.ALERT_IP_address_unknown_because_connectivity_check_is_disabled_in_the_preferences))))) {
				activeSender = new MulticastSenderThread();
				// Without a socket nothing runs, so discovery stays off and the next call retries.
				discoveryEnabled = activeSender.socket != null;
			}
		}
		lock.unlock();
	}
	
	public static void stopDiscovery() {
		lock.lock();
		if (discoveryEnabled) {
			lock.lock();
			if (activeSender != null) {
				activeSender.shutdown();
				activeSender = null;
			}
			lock.unlock();
			discoveryEnabled = false;
		}
		lock.unlock();
	}
	
	/**
	 * Reentrant, so the nested lock calls, and a stopDiscovery run by a failing sender constructor
	 * on the same thread, do not block.
	 */
	static ReentrantLock lock = new ReentrantLock(true);
	static MulticastSenderThread activeSender;
	static boolean discoveryEnabled;
}
