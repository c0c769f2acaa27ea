/*
 * Runs after the retry's clearServiceRequests succeeds: under the discovery lock it resets
 * discovering and starts discovery again with reset false, so a second failure shows the alert
 * instead of retrying.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pManager;

final class ClearRequestsRetryListener implements WifiP2pManager.ActionListener {
    final DiscoverServicesListener discoverListener;

    ClearRequestsRetryListener(DiscoverServicesListener discoverListener) {
        this.discoverListener = discoverListener;
    }

    @Override
    public final void onSuccess() {
        discoverListener.addListener.discovery.lock.lock();
        discoverListener.addListener.discovery.discovering = false;
        discoverListener.addListener.discovery.startDiscovery(false);
        discoverListener.addListener.discovery.lock.unlock();
    }


    @Override
    public final void onFailure(int reason) {
    }
}
