/*
 * Connects to a named sender over Wi-Fi Direct and blocks while it waits, so it must run off the
 * UI thread. It installs a new ConnectionStateReceiver on the controller and resolves the device
 * address from the discovered devices, searching behind a progress dialog if needed. It then
 * restarts Wi-Fi, registers the receiver and starts peer discovery, and the listener chain that
 * follows connects and reports back. Results reach the callback only through the handler, and a
 * null controller.receiver is checked before registering and before each retry.
 */
package com.belneto.wifibabymonitor;

import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import com.torvofen.SessionThread;
import com.torvofen.BabyPhone;
import com.belneto.wifibabymonitor.free.R;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ConnectCallback;
import com.belneto.wifibabymonitor.P2pServiceDiscovery.DeviceInfo;
import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class PeerConnectTask implements Runnable {

    final P2pServiceDiscovery controller;
    final Handler handler;
    final ConnectCallback callback;
    final String deviceName;
    final WiFiBabyMonitor activity;
    /**
     * When non-null, adds a 5-second pause before connecting, and a failed discovery then reports
     * failure instead of restarting the flow.
     */
    final Handler fallbackHandler;

    PeerConnectTask(P2pServiceDiscovery controller, Handler handler,
                    MonitorConnectCallback callback, String deviceName,
                    WiFiBabyMonitor activity, Handler fallbackHandler) {
        this.controller = controller;
        this.handler = handler;
        this.callback = callback;
        this.deviceName = deviceName;
        this.activity = activity;
        this.fallbackHandler = fallbackHandler;
    }

    public final void run() {
        ConnectionStateReceiver newReceiver = new ConnectionStateReceiver(this);
        P2pServiceDiscovery discovery = controller;
        Handler mainHandler = handler;
        String address = null;
        // Installed before any waiting, so the later null checks on controller.receiver notice if
        // this receiver is removed during the attempt.
        discovery.receiver = newReceiver;
        DeviceInfo device = (DeviceInfo) discovery.discoveredDevices.get(deviceName);
        if (device != null) {
            address = device.deviceAddress;
        }
        if (address == null) {
            // Shows the progress dialog with id 1006; the same id dismisses it after the search,
            // whether or not an address was found.
            SessionThread.postMessage(
                    BabyPhone.EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_CREATE_AND_SHOW,
                    new Object[]{1006,
                            activity.getString(R.string.PROGRESS_Please_Wait),
                            activity.getString(R.string.PROGRESS_WIFI_DIRECT_DISCOVER_SENDER_DEVICE_BY_NAME_Title, deviceName),
                            false}, false);
            if (!discovery.p2pEnabled) {
                // wait at most 10 seconds for the flag to be set
                long waitStart = System.currentTimeMillis();
                // Polled every 500 ms, and an interrupt only cuts one sleep short, so the deadline
                // still bounds the wait. Discovery starts even if the flag never becomes true.
                while (System.currentTimeMillis() < waitStart + 10000 && !discovery.p2pEnabled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            discovery.startDiscovery(true);
            // look for the device's address for at most 20 seconds
            for (long searchEnd = System.currentTimeMillis() + 20000; System.currentTimeMillis() < searchEnd; ) {
                // An entry can exist before its address is known, so both the entry and its
                // address are checked on each 500 ms round.
                DeviceInfo found = (DeviceInfo) discovery.discoveredDevices.get(deviceName);
                if (found != null && found.deviceAddress != null) {
                    address = found.deviceAddress;
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) { e.printStackTrace(); }
            }
            SessionThread.postMessage(
                    BabyPhone.EventType.BABYPHONE_PROGRESS_DIALOGFRAGMENT_DISMISS_DIALOG_IF_SHOWN,
                    1006, false);
            discovery.stopDiscovery();
            if (address != null) {
                activity.showConnectingDialog(deviceName);
            } else {
                // The address is still unknown after the 20-second search, so failure is posted
                // and no receiver is registered.
                mainHandler.post(new Runnable() {
                    public final void run() {
                        callback.onResult(new ReceiverGuard(false,
                                activity, controller.receiver));
                    }
                });
                return;
            }
        }
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        // Uses push-button WPS, so the connect needs no PIN.
        config.wps.setup = android.net.wifi.WpsInfo.PBC;
        P2pServiceDiscovery.restartWifi(controller);
        P2pServiceDiscovery.waitForP2pEnabled(controller);
        if (fallbackHandler != null) {
            try { Thread.sleep(5000); } catch (InterruptedException e) {}
        }
        // The receiver may have been cleared during the waits above; in that case failure is
        // posted instead of registering a null receiver.
        if (controller.receiver == null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    callback.onResult(new ReceiverGuard(false,
                            activity, controller.receiver));
                }
            });
        } else {
            // Registered before discoverPeers, so the connection-change broadcast caused by the
            // later connect reaches this receiver.
            activity.registerReceiver(controller.receiver,
                    new IntentFilter(
                            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
            controller.p2pManager.discoverPeers(controller.channel,
                    new ConnectActionListener(this, config));
        }
    }
}
