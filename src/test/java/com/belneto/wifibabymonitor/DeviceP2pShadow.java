package com.belneto.wifibabymonitor;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part of Wi-Fi Direct that Robolectric's shadow lacks: local services, service
 * requests and DNS-SD discovery. A published service is found by discovery as coming from the peer
 * device PEER_NAME, its TXT record read back from the supplicant query the framework built.
 */
@Implements(WifiP2pManager.class)
public class DeviceP2pShadow extends ShadowWifiP2pManager {
    static final String PEER_NAME = "Nursery";
    static final List<WifiP2pServiceInfo> services = new ArrayList<>();
    static WifiP2pManager.DnsSdTxtRecordListener txtListener;
    static boolean peersFail;

    static void ok(final ActionListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    @Implementation protected void setDnsSdResponseListeners(Channel c, WifiP2pManager.DnsSdServiceResponseListener s, WifiP2pManager.DnsSdTxtRecordListener t) { txtListener = t; }
    @Implementation protected void addLocalService(Channel c, WifiP2pServiceInfo info, ActionListener l) { services.add(info); ok(l); }
    @Implementation protected void clearLocalServices(Channel c, ActionListener l) { services.clear(); ok(l); }
    @Implementation protected void addServiceRequest(Channel c, WifiP2pServiceRequest r, ActionListener l) { ok(l); }
    @Implementation protected void clearServiceRequests(Channel c, ActionListener l) { ok(l); }
    @Implementation protected void discoverPeers(Channel c, final ActionListener l) {
        if (peersFail) new Handler(Looper.getMainLooper()).post(() -> l.onFailure(WifiP2pManager.ERROR));
        else ok(l);
    }
    @Implementation protected void requestNetworkInfo(Channel c, WifiP2pManager.NetworkInfoListener l) { }

    /** The peer accepts: the request succeeds and the device reports the connection. */
    @Implementation protected void connect(Channel c, WifiP2pConfig config, ActionListener l) {
        ok(l);
        connected(true);
    }

    static void connected(boolean connected) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected)));
    }
    @Implementation protected void cancelConnect(Channel c, ActionListener l) { ok(l); }

    @Implementation protected void discoverServices(Channel c, ActionListener l) {
        ok(l);
        final WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = PEER_NAME;
        peer.deviceAddress = "02:00:00:00:00:01";
        for (final WifiP2pServiceInfo info : services) {
            final Map<String, String> txt = txtRecord(info);
            if (txt != null) new Handler(Looper.getMainLooper()).post(() -> txtListener.onDnsSdTxtRecordAvailable("_wsend._wbpm._tcp.local.", txt, peer));
        }
    }

    /** The TXT entry of the supplicant query list: "bonjour <query> <rdata>", rdata = (length, key=value)*. */
    static Map<String, String> txtRecord(WifiP2pServiceInfo info) {
        for (String query : info.getSupplicantQueryList()) {
            String[] parts = query.split(" ");
            if (parts.length != 3) continue;
            byte[] rdata = new byte[parts[2].length() / 2];
            for (int i = 0; i < rdata.length; i++) rdata[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < rdata.length; ) {
                int n = rdata[i] & 0xff;
                String pair = new String(rdata, i + 1, Math.min(n, rdata.length - i - 1));
                i += n + 1;
                if (!pair.contains("=")) { map = null; break; }
                map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            if (map != null) return map;
        }
        return null;
    }
}
