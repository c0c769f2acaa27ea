/*
 * Service responses are ignored here; peers are recorded from TXT records by P2pServiceDiscovery's
 * txtRecordListener.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

final class DnsSdResponseListener implements WifiP2pManager.DnsSdServiceResponseListener {

    @Override
    public final void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
    }
}
