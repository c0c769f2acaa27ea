/*
 * Starts Wi-Fi P2P peer discovery on the owner's channel and ignores the outcome, since both
 * listener methods are empty.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pManager;

final class PeerDiscoveryTask implements Runnable {
    final P2pServiceDiscovery owner;

    PeerDiscoveryTask(P2pServiceDiscovery owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.p2pManager.discoverPeers(owner.channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reason) {

            }
        });
    }
}
