/*
 * Drives Wi-Fi Direct service discovery and connection setup for the monitor. As a
 * BroadcastReceiver registered through registerReceiver, it keeps p2pEnabled, deviceName and the
 * static connected flag current, and startDiscovery does nothing until p2pEnabled is true.
 * startDiscovery and stopDiscovery toggle the discovering flag under a fair lock and add or clear
 * the service request; the listener chain AddServiceRequestListener, DiscoverServicesListener and
 * ClearRequestsRetryListener carries that request through discovery and one retry. TXT records
 * received while discovering become DeviceInfo entries in discoveredDevices. Connection and group
 * work runs on worker threads started by connectTo, requestConnection, startService and
 * runWithCallback.
 */
package com.belneto.wifibabymonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;


import com.torvofen.BabyPhone;
import com.torvofen.AppSettings;
import com.torvofen.SessionThread;

import app.crypto.AddressCodec;
import codec.PayloadCodec;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(16)
final class P2pServiceDiscovery extends BroadcastReceiver {
    WifiP2pManager p2pManager = null;
    WifiP2pManager.Channel channel = null;
    /**
     * Volatile because onReceive writes it on the thread delivering broadcasts while
     * waitForP2pEnabled polls it from another thread.
     */
    volatile boolean p2pEnabled = false;
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Chosen by SDK level in the constructor: fine location up to API 32, NEARBY_WIFI_DEVICES from
     * 33.
     */
    public String locationPermission = "";

    P2pServiceDiscovery(WifiP2pManager p2pManager, WifiP2pManager.Channel channel) {
        this.p2pManager = p2pManager;
        this.channel = channel;

        // Android 13 requires new permission for WiFi/Nearby devices
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            locationPermission = Manifest.permission.NEARBY_WIFI_DEVICES;
        }

        // These are the three actions onReceive handles; without the state action p2pEnabled never
        // becomes true.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    // turns Wi-Fi off and on again (only before Android 10)
    static void restartWifi(P2pServiceDiscovery discovery) {
        // Locking the instance serializes restarts with each other and with removeNetworkBySsid, a
        // synchronized method on the same monitor.
        synchronized (discovery) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return;
            }

            WifiManager wifiManager = AppSettings.wifiManager;
            if (wifiManager != null) {
                // setWifiEnabled returns before the radio is off, so the loop polls every 500 ms
                // and moves on after 20 s even if DISABLED never shows.
                wifiManager.setWifiEnabled(false);

                long initial = System.currentTimeMillis();
                while (true) {
                    try {
                        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                            break;
                        }

                        if (System.currentTimeMillis() > initial + 20 * 1000) {
                            break;
                        }
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                    }
                }

                try {
                    // A short pause between the disabled state and re-enabling.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                wifiManager.setWifiEnabled(true);

                initial = System.currentTimeMillis();
                while (true) {
                    try {
                        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            break;
                        }

                        if (System.currentTimeMillis() > initial + 20 * 1000) {
                            // Gives up after 20 s without ENABLED; the caller gets no signal of
                            // either outcome.
                            return;
                        }
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller, polling p2pEnabled every 500 ms for at most 30 s, then sleeps 500 ms more
     * either way; nothing is returned, so callers must check p2pEnabled. Run on the broadcast
     * thread, it would block the very update it waits for.
     */
    static void waitForP2pEnabled(P2pServiceDiscovery discover) {
        long start = System.currentTimeMillis();

        while (!discover.p2pEnabled && System.currentTimeMillis() < start + 30000) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Passed to GroupFormationTask by runWithCallback and startService.
     */
    interface StatusCallback {
        void onSessionResult(SessionParams params);
    }

    /**
     * A null callback starts nothing. A null handler is replaced by a new Handler on the calling
     * thread's Looper, so the caller then needs one; the task receives both the resolved handler
     * and the original, possibly null, one.
     */
    static void runWithCallback(P2pServiceDiscovery discover, final StatusCallback callback, Handler handler) {
        if (callback != null) {
            final Handler calledHandler = handler == null ? new Handler() : handler;
            final StatusCallback calledCallback = callback;
            final P2pServiceDiscovery calledDiscover = discover;

            final Thread worker = new Thread(new GroupFormationTask(calledDiscover, calledHandler, calledCallback, handler));

            // start worker
            worker.start();
        }
    }

    /**
     * Device name to DeviceInfo; a later record from the same name replaces the earlier entry.
     */
    Hashtable discoveredDevices = new Hashtable();
    /**
     * Both strings go through AddressCodec.decode to give the key and salt for
     * PayloadCodec.decode of TXT values.
     */
    String secretKey = "vuY/ECtQX+rUM5gozGYM1f==";
    /**
     * The literal is altered by replaceAll when the field is set, so the value decoded differs
     * from the text as written.
     */
    String secretSalt = "EjFVka13fKkgen2Hg6keXc==".replaceAll("y", "z");
    /**
     * One request for all DNS-SD services, reused by every addServiceRequest.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
    private String deviceName = "";

    static String discoveryEnableText;
    static String locationRationaleText;

    public static String sendPrefix = "";
    public static String receivePrefix = "";


    WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener = new DnsSdResponseListener();

    WifiP2pManager.DnsSdTxtRecordListener txtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {
        @Override
        public final void onDnsSdTxtRecordAvailable(String fullDomain, Map record, WifiP2pDevice device) {
            // filter for a wireless monitor service
            if (!fullDomain.startsWith("_wsend._wbpm._tcp"))
                return;

            // ignore unmonitored updates
            if (!discovering)
                return;

            // An entry is stored even when keys are missing or decoding fails; its name, id and
            // key then stay null and isDeviceComplete reports false.
            DeviceInfo info = new DeviceInfo();
            info.senderName = null;
            info.senderId = null;
            info.senderKey = null;
            info.deviceAddress = null;

            info.deviceAddress = device.deviceAddress;

            // B holds the encoded name, A the encoded id; C is kept as received, without decoding.
            String encryptedSenderName = (String) record.get("B");
            String encryptedSenderId = (String) record.get("A");
            String senderKey = (String) record.get("C");

            // test that we got all required parameters...
            if (encryptedSenderName != null && encryptedSenderId != null && senderKey != null) {
                try {
                    byte[] payloadKey = AddressCodec.decode(secretKey);
                    byte[] salt = AddressCodec.decode(secretSalt);

                    // analyze received record
                    String senderName = PayloadCodec.decode(encryptedSenderName, payloadKey, salt);
                    String senderId = PayloadCodec.decode(encryptedSenderId, payloadKey, salt);

                    // Assigned only after both decodes succeed, so an exception in either leaves
                    // all three fields null.
                    info.senderName = senderName;
                    info.senderId = senderId;
                    info.senderKey = senderKey;

                } catch (Exception e) {
                }
            }

            discoveredDevices.put(device.deviceName, info);

            SessionThread.postMessage(BabyPhone.EventType.WIFI_BABY_MONITOR_MESSAGE, "Discovery_SenderName_Direct: " + device.deviceName, false);
        }
    };

    /**
     * Both calls are asynchronous and issued back to back without waiting; their listeners ignore
     * the outcome.
     */
    void resetGroup() {
        p2pManager.removeGroup(channel, new RemoveGroupListener());
        p2pManager.clearLocalServices(channel, new ClearLocalServicesListener());
    }

    BroadcastReceiver receiver = null;

    boolean useNetworkCallback = false;
    ConnectivityManager.NetworkCallback networkCallback = null;
    String networkSsid = null;

    /**
     * Compares brand and manufacturer with one fixed name, ignoring case; false if either matches.
     */
    static boolean isNotAmazon() {
        return !("Amazon".equalsIgnoreCase(Build.BRAND) || "Amazon".equalsIgnoreCase(Build.MANUFACTURER));
    }

    /**
     * Fair lock guarding discovering; being reentrant, it lets ClearRequestsRetryListener call
     * startDiscovery while already holding it.
     */
    ReentrantLock lock = new ReentrantLock(true);

    /**
     * Static, so shared by all instances; written only by onReceive on connection-change
     * broadcasts.
     */
    private static boolean connected = false;

    static boolean isConnected2() {
        return connected;
    }

    /**
     * Removes every saved network whose SSID equals ssid exactly; a null ssid, WifiManager or
     * configured list does nothing.
     */
    final synchronized void removeNetworkBySsid(String ssid) {
        if (ssid == null) {
            return;
        }

        WifiManager wifiManager = AppSettings.wifiManager;
        if (wifiManager != null) {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration i : list) {
                    if (i.SSID != null && i.SSID.equals(ssid)) {
                        wifiManager.removeNetwork(i.networkId);
                    }
                }
            }
        }
    }

    /**
     * Below API 29 it deletes the saved network named by networkSsid. From 29 on, only when
     * useNetworkCallback is false, it unbinds the process and unregisters networkCallback, nulling
     * it so a repeat call skips the unregister.
     */
    final void unregisterNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            removeNetworkBySsid(networkSsid);
        } else if (!useNetworkCallback && AppSettings.connectivityManager != null) {
            AppSettings.connectivityManager.bindProcessToNetwork(null);

            if (networkCallback != null) {
                AppSettings.connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        }
    }

    /**
     * Read by txtRecordListener without the lock; records arriving while false are dropped.
     */
    boolean discovering = false;

    /**
     * Setting discovering before the request makes repeat calls no-ops while it is in flight.
     * reset becomes retryOnBusy: true allows one retry after failure code 3, false shows the alert
     * at once.
     */
    final void startDiscovery(final boolean reset) {
        if (!p2pEnabled) {
            return;
        }

        lock.lock();
        if (!discovering) {
            discovering = true;
            // Set before the request so every response reaches txtRecordListener.
            p2pManager.setDnsSdResponseListeners(channel, serviceResponseListener, txtRecordListener);
            p2pManager.addServiceRequest(channel, serviceRequest, new AddServiceRequestListener(this, reset));
        }
        lock.unlock();
    }

    /**
     * Clears discovering first so late TXT records are ignored; nothing happens when P2P is
     * disabled or discovery is not running.
     */
    final void stopDiscovery() {
        if (!p2pEnabled) {
            return;
        }

        lock.lock();
        if (discovering) {
            discovering = false;
            p2pManager.clearServiceRequests(channel, new ClearServiceRequestsListener());
        }
        lock.unlock();
    }

    /**
     * True only when an entry exists and name, id and key are all non-null.
     */
    public final boolean isDeviceComplete(String deviceName) {
        DeviceInfo di = (DeviceInfo) discoveredDevices.get(deviceName);
        if (di != null && di.senderName != null && di.senderId != null && di.senderKey != null) {
            return true;
        }

        return false;
    }

    /**
     * senderName and senderId are decoded text, senderKey is as received, deviceAddress is the
     * peer's MAC address.
     */
    static final class DeviceInfo {
        String senderName;
        String senderId;
        String senderKey;

        String deviceAddress;

        public DeviceInfo() {
        }
    }

    /**
     * Acts on the receiver field, not on this object; nothing happens when it is null. Unregister
     * errors are swallowed, then the field is cleared and any pending connect cancelled with no
     * listener.
     */
    final void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }

            receiver = null;

            p2pManager.cancelConnect(channel, null);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The literals equal the WifiP2pManager action constants added to intentFilter.
        if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
            // track whether Wi-Fi P2P is enabled
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                p2pEnabled = true;
            } else {
                p2pEnabled = false;
            }
        } else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {
            final WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            // A null or empty name keeps the previous deviceName.
            if (device != null && device.deviceName != null && device.deviceName.length() > 0) {
                deviceName = device.deviceName;
            }
        } else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            connected = networkInfo.isConnected();
        }
    }

    /**
     * Only enabled is set here; ssid, password and token start null.
     */
    static final class SessionParams {
        String ssid;
        String password;
        String token;

        boolean enabled;

        SessionParams(boolean enabled) {
            this.enabled = enabled;
        }
    }

    interface ConnectCallback {
        void onResult(ReceiverGuard guard);
    }

    static final class ReceiverGuard {
        boolean enabled;
        String tag;

    /**
     * Unregisters the given receiver when context and receiver are both non-null, swallowing any
     * error; tag is left unset.
     */
    ReceiverGuard(boolean enabled, Context context, BroadcastReceiver receiver) {
        this.enabled = enabled;

        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
    }
    }

    /**
     * The old receiver is dropped first. The fallback Handler needs a Looper on the calling
     * thread. With useNetworkCallback the registration task is posted to that handler; otherwise a
     * new thread runs PeerConnectTask with both the resolved handler and the caller's original,
     * possibly null, one.
     */
    final void connectTo(WiFiBabyMonitor context, final String transportToken, final MonitorConnectCallback callback, Handler handler) {
        // unregister a potential old receiver
        unregisterReceiver(context);

        Handler callbackHandler = handler;
        if (callbackHandler == null) {
            callbackHandler = new Handler();
        }

        if (useNetworkCallback) {
            callbackHandler.post(new ReceiverRegistrationTask(this, callback, context));
        } else {
            new Thread(new PeerConnectTask(this, callbackHandler, callback, transportToken, context, handler)).start();
        }
    }

    /**
     * The Handler is made on the calling thread, which needs a Looper. With useNetworkCallback
     * true no task starts and callback is never called.
     */
    public final void requestConnection(String deviceAddress, ConnectCallback callback) {
        Handler callbackHandler = new Handler();

        if (!useNetworkCallback) {
            Thread worker = new Thread(new WifiNetworkConnectTask(this, deviceAddress, callbackHandler, callback));
            worker.start();
        }
    }

    /**
     * Like runWithCallback, but it starts even with a null statusHandler and passes null as the
     * task's last argument.
     */
    final void startService(StatusCallback statusHandler) {
        Handler handler = new Handler();

        Thread worker = new Thread(new GroupFormationTask(this, handler,
                statusHandler, null));
        worker.start();
    }


    final String getDeviceName() {
        return deviceName;
    }

    final boolean isUsingNetworkCallback() {
        return useNetworkCallback;
    }

    final boolean isP2pEnabled() {
        return p2pEnabled;
    }

    /**
     * Must precede startDiscovery, since only the state broadcast sets p2pEnabled.
     */
    final void registerReceiver(Context context) {
        context.registerReceiver(this, intentFilter);
    }
}
