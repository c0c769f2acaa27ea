/*
 * Connects to a sender's Wi-Fi network using the SSID and key stored in its discovered-device
 * entry. On Android 10 and later it files a NetworkRequest and answers from the NetworkCallback;
 * on older versions it adds and enables a WifiConfiguration and polls for the link. The result
 * reaches the callback through the handler, tagged with the entry's senderKey on success.
 */
package com.belneto.wifibabymonitor;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;

import com.torvofen.SessionThread;
import com.torvofen.AppSettings;
import com.torvofen.BabyPhone;
import com.belneto.wifibabymonitor.free.R;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ConnectCallback;
import com.belneto.wifibabymonitor.P2pServiceDiscovery.DeviceInfo;
import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class WifiNetworkConnectTask implements Runnable {

    final P2pServiceDiscovery controller;
    final String deviceName;
    final Handler handler;
    final ConnectCallback callback;

    WifiNetworkConnectTask(P2pServiceDiscovery controller, String deviceName,
                           Handler handler, ConnectCallback callback) {
        this.controller = controller;
        this.deviceName = deviceName;
        this.handler = handler;
        this.callback = callback;
    }

    public final void run() {
        P2pServiceDiscovery discovery = controller;
        // Stays true for the whole attempt. Each path below resets it, but in the Android 10+ path
        // only onAvailable or onUnavailable does, after run() has returned.
        discovery.useNetworkCallback = true;
        WifiManager wifiManager = AppSettings.wifiManager;
        ConnectivityManager connectivityManager = AppSettings.connectivityManager;
        Handler mainHandler = handler;
        String name = deviceName;
        int attempt;
        long attemptEnd;
        boolean connected = false;

        // Needs a complete device entry and both system managers; otherwise it falls through to
        // the failure post at the end.
        if (discovery.isDeviceComplete(name) && wifiManager != null && connectivityManager != null) {
            // Cancels any pending Wi-Fi Direct connect and waits two seconds before switching
            // networks.
            discovery.p2pManager.cancelConnect(discovery.channel, new EmptyCancelListener());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DeviceInfo entry = (DeviceInfo) discovery.discoveredDevices.get(name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // SSID is the entry's senderName and the WPA2 passphrase its senderId, passed
                // unquoted here, unlike in the WifiConfiguration path.
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(entry.senderName)
                        .setWpa2Passphrase(entry.senderId)
                        .build();
                // INTERNET is removed because requests include that capability by default, and a
                // local sender network without internet access would not match.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();
                ConnectivityManager previousManager;
                // A callback left from an earlier attempt is unregistered first, so its events
                // cannot reach this attempt.
                if (discovery.networkCallback != null &&
                        (previousManager = AppSettings.connectivityManager) != null) {
                    previousManager.unregisterNetworkCallback(discovery.networkCallback);
                    discovery.networkCallback = null;
                }

                discovery.networkCallback = new ConnectivityManager.NetworkCallback() {
                    public final void onAvailable(Network network) {
                        ConnectivityManager connMgr = AppSettings.connectivityManager;
                        // With no manager there is no way to bind, so this attempt fails even
                        // though a network appeared.
                        if (connMgr == null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    callback.onResult(new ReceiverGuard(false, null, null));
                                }
                            });
                        } else {
                            // Binding the process routes its later sockets over this network; the
                            // guard's tag carries the entry's senderKey to the callback.
                            connMgr.bindProcessToNetwork(network);
                            ReceiverGuard guard = new ReceiverGuard(true, null, null);
                            final ReceiverGuard guardRef = guard;
                            guard.tag = entry.senderKey;
                            handler.post(new Runnable() {
                                public final void run() {
                                    callback.onResult(guardRef);
                                }
                            });
                        }
                        controller.useNetworkCallback = false;
                    }

                    public final void onUnavailable() {
                        handler.post(new Runnable() {
                            public final void run() {
                                callback.onResult(new ReceiverGuard(false, null, null));
                            }
                        });
                        // Cleared here because run() returned as soon as the request was filed.
                        controller.useNetworkCallback = false;
                    }

                    public final void onLost(Network network) {
                        // Can fire after a successful bind when the link drops. Only during a main
                        // session does it stop the controller, return to the sender/receiver
                        // picker and show an alert built from an introduction and two numbered
                        // points. It does not touch useNetworkCallback.
                        if (AppSettings.isInMainSession) {
                            AppSettings.stopController();
                            SessionThread.postMessage(
                                    BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER,
                                    null, false);
                            String title = AppSettings.getString(
                                    R.string.ALERT_WIFIDIRECT_ALTERNATIVE_MODE_NETWORK_LOST_Title);
                            String message = AppSettings.getString(
                                    R.string.ALERT_WIFIDIRECT_ALTERNATIVE_MODE_NETWORK_LOST_Message_Introduction)
                                    + ":\n\n1.) " +
                                    AppSettings.getString(
                                            R.string.ALERT_WIFIDIRECT_ALTERNATIVE_MODE_NETWORK_LOST_Message_Reason_Distance)
                                    + "\n\n2.) " +
                                    AppSettings.getString(
                                            R.string.ALERT_WIFIDIRECT_ALTERNATIVE_MODE_NETWORK_LOST_Message_Reason_WiFi_network_change);
                            SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT,
                                    new String[]{title, message}, true);
                        }
                    }
                };
                ConnectivityManager requestManager = AppSettings.connectivityManager;
                // If the manager is gone, the attempt fails at once and the flag is cleared, since
                // no callback was registered to do it.
                if (requestManager == null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            callback.onResult(new ReceiverGuard(false, null, null));
                        }
                    });
                    controller.useNetworkCallback = false;
                    return;
                }
                // Returns with the flag still set; the callback's onAvailable or onUnavailable
                // completes the attempt.
                requestManager.requestNetwork(request, controller.networkCallback);
                return;
            } else {
                P2pServiceDiscovery.restartWifi(controller);
                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration takes ASCII SSIDs and passphrases inside double quotes, so a
                // name ab is stored as "ab".
                wifiConfig.SSID = "\"" + entry.senderName + "\"";
                wifiConfig.preSharedKey = "\"" + entry.senderId + "\"";
                // Uses the quoted SSID, the same form stored in wifiConfig, to remove a matching
                // saved network before adding this one.
                discovery.removeNetworkBySsid(wifiConfig.SSID);
                int netId = wifiManager.addNetwork(wifiConfig);
                // addNetwork returns -1 when the configuration is rejected, so nothing is enabled.
                if (netId == -1) {
                    mainHandler.post(new Runnable() {
                        public final void run() {
                            callback.onResult(new ReceiverGuard(false, null, null));
                        }
                    });
                    controller.useNetworkCallback = false;
                    return;
                }
                wifiManager.disconnect();
                // With true, enableNetwork disables the other saved networks, and the surrounding
                // disconnect and reconnect push the device onto netId.
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
                // two attempts of 30 seconds each; the second one after re-enabling the network
                attempt = 0;
                done:
                while (true) {
                    if (attempt >= 2) break;
                    attemptEnd = System.currentTimeMillis() + 30000L;
                    while (true) {
                        if (System.currentTimeMillis() >= attemptEnd) break;
                        // Polls every 500 ms. Success needs a connected Wi-Fi NetworkInfo and a
                        // current network id equal to netId, so a link to some other saved network
                        // does not count.
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (networkInfo != null && wifiInfo != null &&
                                wifiInfo.getNetworkId() == netId && networkInfo.isConnected()) {
                            connected = true;
                            break done;
                        }
                        try { Thread.sleep(500); } catch (InterruptedException e) {}
                    }
                    // After the first 30-second timeout, Wi-Fi is restarted twice with a 4-second
                    // gap and netId is enabled again. After the second timeout the loop ends with
                    // connected still false, after about 30 + 4 + 30 seconds plus restart time.
                    if (attempt == 0) {
                        P2pServiceDiscovery.restartWifi(controller);
                        try { Thread.sleep(4000); } catch (InterruptedException e) {}
                        P2pServiceDiscovery.restartWifi(controller);
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(netId, true);
                        wifiManager.reconnect();
                        attempt++;
                    } else break;
                }
                if (connected) {
                    // Stored in the quoted form that was given to addNetwork.
                    controller.networkSsid = wifiConfig.SSID;
                    ReceiverGuard successGuard = new ReceiverGuard(true, null, null);
                    successGuard.tag = entry.senderKey;
                    final ReceiverGuard resultGuard = successGuard;
                    mainHandler.post(new Runnable() {
                        public final void run() { callback.onResult(resultGuard); }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        public final void run() { callback.onResult(new ReceiverGuard(false, null, null)); }
                    });
                }
                controller.useNetworkCallback = false;
                return;
            }
        }

        // Reached only when the entry is incomplete or a system manager is missing.
        mainHandler.post(new Runnable() {
            public final void run() { callback.onResult(new ReceiverGuard(false, null, null)); }
        });
        controller.useNetworkCallback = false;
    }
}
