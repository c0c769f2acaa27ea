package com.belneto.wifibabymonitor;

import android.net.wifi.WifiManager;

import com.torvofen.AppSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Sends discovery requests to the multicast group on port 8256. It owns the receiver thread that
 * reads from the same socket.
 */
final class MulticastSenderThread extends Thread {
	public MulticastSenderThread() {
		// Android needs a held multicast lock to deliver group packets. Without a WifiManager this
		// is skipped.
		if (AppSettings.wifiManager != null) {
			multicastLock = AppSettings.wifiManager.createMulticastLock("WiFiBabyMonitor-MulticastLock");
			multicastLock.acquire();
		}
		try {
			socket = new MulticastSocket(8256);
			// A set interface (e.g. "lo") carries both the sends and the group membership; an
			// unknown name fails here. Without one, the platform's default interface is used.
			String interfaceName = AppSettings.multicastNetworkInterface;
			NetworkInterface networkInterface = interfaceName == null ? null : NetworkInterface.getByName(interfaceName);
			if (interfaceName != null) socket.setNetworkInterface(networkInterface);
			// A TTL of 32 limits how many router hops a packet may cross.
			socket.setTimeToLive(32);
			if (networkInterface != null) socket.joinGroup(new InetSocketAddress(InetAddress.getByName("232.123.144.188"), 8256), networkInterface);
			else socket.joinGroup(InetAddress.getByName("232.123.144.188"));
		} catch (Exception e) {
			e.printStackTrace();
			// If the socket cannot be set up, discovery is stopped, the socket closed, the multicast
			// lock released, and neither thread is started.
			MulticastDeviceDiscovery.stopDiscovery();
			shutdown();
			socket = null;
		}
		if (socket != null) {
			running = true;
			MulticastReceiverThread receiver = new MulticastReceiverThread();
			receiver.owner = this;
			// Datagrams longer than 4096 bytes are truncated.
			receiver.packet = new DatagramPacket(new byte[4096], 4096);
			receiver.running = true;
			receiver.start();
			receiverThread = receiver;
			this.start();
		}
	}
	
	public final void shutdown() {
		// Clearing running ends both loops. Closing the socket also breaks a blocked receive.
		running = false;
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
			multicastLock = null;
		}
		if (receiverThread != null) {
			receiverThread.running = false;
			receiverThread = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
	
	@Override
	public final void run() {
		// Once per second, ask senders on the network for their addresses unless this device is an active sender
		while (running == true) {
			if (!AppSettings.isSender || !AppSettings.isInMainSession) {
				sendMessage("WiFiBabymonitor.RequestSenderIPs");
			}
			try {
				// Interrupts are only logged, so only running ends the loop.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	final void sendMessage(String msg) {
		if (msg != null) {
			try {
				byte[] bytes = msg.getBytes("UTF-8");
				DatagramPacket pkt = new DatagramPacket(bytes, bytes.length, InetAddress.getByName("232.123.144.188"), 8256);
				// Uses a local copy because shutdown may null socket between the check and the
				// send.
				DatagramSocket currentSocket = socket;
				if (currentSocket != null)
					currentSocket.send(pkt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private volatile boolean running = false;
	WifiManager.MulticastLock multicastLock = null;
	MulticastReceiverThread receiverThread = null;
	MulticastSocket socket = null;
}
