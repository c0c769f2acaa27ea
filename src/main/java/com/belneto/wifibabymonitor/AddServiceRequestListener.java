/*
 * Callback for addServiceRequest: on success it starts service discovery with a
 * DiscoverServicesListener that holds this object, so that listener can reach the shared discovery
 * state and the retry flag.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pManager;

final class AddServiceRequestListener implements WifiP2pManager.ActionListener {
    final P2pServiceDiscovery discovery;
    final boolean retryOnBusy;

    AddServiceRequestListener(P2pServiceDiscovery discovery, boolean retryOnBusy) {
        this.discovery = discovery;
        this.retryOnBusy = retryOnBusy;
    }

    @Override
    public final void onSuccess() {
        // after we've added the request, we can start discovery
        discovery.p2pManager.discoverServices(discovery.channel, new DiscoverServicesListener(this));
    }


    @Override
    public final void onFailure(int code) {
    }
}
