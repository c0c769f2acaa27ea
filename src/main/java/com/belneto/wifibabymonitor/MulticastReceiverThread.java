/*
 * Loops while running, reading datagrams from the owning sender's multicast socket. A request for
 * sender addresses is answered by an active sender in its main session with its custom host, and
 * an address reply that reaches a non-sender is posted to the session as a discovery message
 * carrying that address.
 */
package com.belneto.wifibabymonitor;

import com.torvofen.SessionThread;
import com.torvofen.AppSettings;
import com.torvofen.BabyPhone;

import java.io.IOException;
import java.net.DatagramPacket;

final class MulticastReceiverThread extends Thread {

	public MulticastReceiverThread() {
	}
	
	@Override
	public final void run() {
		while (running) {
			if (owner.socket != null) {
				try {
					// receive shrinks the packet length to the last datagram's size, so it is
					// reset to the full buffer before each read.
					packet.setLength(packet.getData().length);
					owner.socket.receive(packet);
					
					String msg = new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8");
					
					if (msg.equals("WiFiBabymonitor.RequestSenderIPs")) {
						// An active sender answers discovery requests with its own address
						if (AppSettings.isSender && AppSettings.isInMainSession) {
							owner.sendMessage("WiFiBabymonitor_SenderIP_" + AppSettings.customServerHost);
						}
					}
					else if (msg.startsWith("WiFiBabymonitor_SenderIP_")) {
						if (!AppSettings.isSender) {
							try {
								String senderIP = msg.split("_")[2];
								SessionThread.postMessage(BabyPhone.EventType.WIFI_BABY_MONITOR_MESSAGE, "Discovery_SenderName_" + senderIP, false);    									
							} catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
				} catch (NullPointerException e) {
				}
			}
		}
		
		this.owner = null;
		this.packet = null;
	}

	MulticastSenderThread owner;
	boolean running = false;
	DatagramPacket packet = null;
}
