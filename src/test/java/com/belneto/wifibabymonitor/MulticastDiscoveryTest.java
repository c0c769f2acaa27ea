/*
 * Runs MulticastDeviceDiscovery with the test acting as the other device: a peer MulticastSocket
 * joins the discovery group on loopback port 8256. Each test sets the static AppSettings that
 * choose the role, starts discovery and reads from the peer. The receive helper skips other
 * datagrams on the group, such as the request the peer sent itself. After each test, discovery is
 * stopped and the peer closed so the port is free again.
 */
package com.belneto.wifibabymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torvofen.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/** The discovery threads on their own, with a raw peer socket on lo (no traffic leaves the machine). */
@RunWith(RobolectricTestRunner.class)
public class MulticastDiscoveryTest {
    static final String GROUP = "232.123.144.188";
    MulticastSocket peer;

    @Before
    public void joinPeerOnLoopback() throws Exception {
        // Set before discovery starts so its sockets are bound to lo as well.
        AppSettings.multicastNetworkInterface = "lo";
        NetworkInterface lo = NetworkInterface.getByName("lo");
        peer = new MulticastSocket(8256);
        peer.setNetworkInterface(lo);
        peer.joinGroup(new InetSocketAddress(GROUP, 8256), lo);
        // With a 5000 ms timeout, receive throws SocketTimeoutException instead of blocking
        // forever when the expected message never comes.
        peer.setSoTimeout(5000);
    }

    @After
    public void stop() {
        MulticastDeviceDiscovery.stopDiscovery();
        peer.close();
    }

    String receive(String prefix) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        while (true) {
            peer.receive(packet);
            String msg = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            // The loop ends only on a matching prefix; if none arrives, the socket timeout ends
            // the test with an exception.
            if (msg.startsWith(prefix)) return msg;
        }
    }

    @Test
    public void activeSenderAnswersARequestWithItsAddress() throws Exception {
        AppSettings.isSender = true;
        AppSettings.isInMainSession = true;
        AppSettings.customServerHost = "127.0.0.1";
        MulticastDeviceDiscovery.startDiscovery();

        byte[] request = "WiFiBabymonitor.RequestSenderIPs".getBytes("UTF-8");
        peer.send(new DatagramPacket(request, request.length, InetAddress.getByName(GROUP), 8256));

        assertEquals("WiFiBabymonitor_SenderIP_127.0.0.1", receive("WiFiBabymonitor_SenderIP_"));
    }

    @Test
    public void startAfterASocketFailureTriesAgain() throws Exception {
        AppSettings.isSender = false;
        // An unknown interface makes the start fail, and discoveryEnabled must stay false so that
        // a later start is not taken as already running.
        AppSettings.multicastNetworkInterface = "no-such-interface";
        MulticastDeviceDiscovery.startDiscovery();
        assertFalse(MulticastDeviceDiscovery.discoveryEnabled);

        AppSettings.multicastNetworkInterface = "lo";
        MulticastDeviceDiscovery.startDiscovery();
        // As a receiver (isSender false), the restarted discovery sends the request for sender
        // addresses to the group.
        assertEquals("WiFiBabymonitor.RequestSenderIPs", receive("WiFiBabymonitor.Request"));
    }
}
