/*
 * Answers Wi-Fi join requests by looking for the named network in the Wi-Fi Direct air that
 * DeviceP2pShadow keeps. requestNetwork first lets the parent record the callback. It then posts
 * either onUnavailable or onAvailable to the main looper. For a joined network it starts a thread
 * that checks the air every second and posts onLost once the group is gone. That thread ends
 * quietly once the callback is no longer registered. Each answer goes to report just before the
 * callback runs.
 */
package com.belneto.wifibabymonitor;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.util.function.Consumer;

/**
 * Stand-in for the device's part of joining a Wi-Fi network named by a WifiNetworkSpecifier, which
 * Robolectric's shadow keeps without answering. The phone's Wi-Fi looks for it in the air of Wi-Fi
 * Direct (DeviceP2pShadow): onAvailable when a group there has that network name and passphrase,
 * onUnavailable otherwise, and onLost when that group leaves the air while the phone is joined. Each
 * request's answer is reported (the start prints it after the action).
 */
@Implements(ConnectivityManager.class)
public class WifiNetworkShadow extends ShadowConnectivityManager {
    /**
     * Receives the line for each answer; it does nothing until a harness assigns it, as StartApp
     * does with its event list.
     */
    public static Consumer<String> report = answer -> { };
    /**
     * Pre-incremented, so the first joined network gets id 101 and the next gets 102.
     */
    static int networks = 100;

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, final ConnectivityManager.NetworkCallback callback) {
        // The parent records the callback first, because the polling loop below tests that record
        // to know when the app has released the request.
        super.requestNetwork(request, callback);
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
        WifiNetworkSpecifier wanted = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        final String name = wanted.ssidPatternMatcher.getPath();
        String quoted = wanted.wifiConfiguration.preSharedKey;
        // The code takes the key as quoted and cuts off its first and last characters: a stored
        // "secret" becomes secret, the form the air is searched with.
        final String passphrase = quoted.substring(1, quoted.length() - 1);
        // Answers are posted to the main looper, so under the paused looper they reach the app
        // only when the harness runs its tasks.
        final Handler main = new Handler(Looper.getMainLooper());
        if (!DeviceP2pShadow.groupInAir(name, passphrase)) {
            main.post(() -> { report.accept("Wi-Fi network " + name + ": unavailable"); callback.onUnavailable(); });
            return;
        }
        final Network network = ShadowNetwork.newInstance(++networks);
        main.post(() -> { report.accept("Wi-Fi network " + name + ": available"); callback.onAvailable(network); });
        Thread joined = new Thread(() -> {
            while (getNetworkCallbacks().contains(callback)) {
                if (!DeviceP2pShadow.groupInAir(name, passphrase)) {
                    main.post(() -> { report.accept("Wi-Fi network " + name + ": lost"); callback.onLost(network); });
                    return;
                }
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
        });
        // A daemon thread, so one still polling never holds the JVM open at the end of a run.
        joined.setDaemon(true);
        joined.start();
    }
}
