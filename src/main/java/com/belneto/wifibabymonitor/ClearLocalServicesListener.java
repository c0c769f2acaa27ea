/*
 * Completion callback for resetGroup's clearLocalServices; both outcomes are ignored.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pManager;

final class ClearLocalServicesListener implements WifiP2pManager.ActionListener {
    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFailure(int reason) {
    }
}
