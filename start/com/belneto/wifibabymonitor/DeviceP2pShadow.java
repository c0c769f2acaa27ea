/*
 * Overrides the Wi-Fi P2P manager under Robolectric, with two modes chosen by whether air is set.
 * Without air, local services go into the static list, and discoverServices reports each one's TXT
 * record back as if from a fixed peer. With air, publish writes this phone's name, address, group
 * and TXT records as a properties file, and others reads the other phones' files. In that mode
 * connect, createGroup and removeGroup update the connection info and broadcast the change, while
 * a background search reports new records each second until the service requests are cleared. All
 * state is static, so it spans every instance and test in one JVM.
 */
package com.belneto.wifibabymonitor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.shadows.WifiP2pGroupBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's part of Wi-Fi Direct that Robolectric's shadow lacks: local services,
 * service requests and DNS-SD discovery, used by the tests and by the start's phone. In the tests, a
 * published service is found by discovery as coming from the peer device PEER_NAME, its TXT record
 * read back from the supplicant query the framework built. The start's phones (see turnOn) share the
 * air instead, a folder with one file for each phone: its name and address, the owner address of the
 * group it formed (owner address, network name and passphrase) and the TXT records it publishes.
 * Discovery finds the other phones' services there, and connecting to a phone that formed a group
 * joins it, with that phone's Wi-Fi address as the owner address, unless its user never confirms
 * connection requests (unconfirmed): then the request stays pending until it is cancelled.
 */
@Implements(WifiP2pManager.class)
public class DeviceP2pShadow extends ShadowWifiP2pManager {
    static final String PEER_NAME = "Nursery";
    /**
     * Shared by every manager instance; publish numbers the services by their place in this list.
     */
    static final List<WifiP2pServiceInfo> services = new ArrayList<>();
    /**
     * Set by setDnsSdResponseListeners. Discovery calls it on the main looper, so it must be set
     * before discoverServices.
     */
    static WifiP2pManager.DnsSdTxtRecordListener txtListener;
    /**
     * When true, discoverPeers reports failure with ERROR instead of success.
     */
    static boolean peersFail;
    /** The start's phone: the shared folder, this device and, once it forms a group, its owner address. */
    static File air;
    static WifiP2pDevice self;
    /**
     * address is this phone's Wi-Fi address from turnOn. owner equals it only while this device
     * owns a formed group, and publish writes the group fields only then.
     */
    static InetAddress address, owner;
    /** The group this device formed (in the tests: the one a test set), and whether its user never confirms a connection request. */
    static WifiP2pGroup group;
    public static boolean unconfirmed;
    /** Counts the clearings of the service requests, each of which ends the discovery under way. */
    static volatile int searches;

    /**
     * The start's phone has Wi-Fi Direct, enabled, under the name given (null: Android_ and four hex
     * digits), with the air folder shared with other phones; a group it forms has its Wi-Fi address as
     * owner address. Only where this stand-in is the device's Wi-Fi Direct: a test that builds the
     * phone without it gets a phone without Wi-Fi Direct.
     */
    public static void turnOn(Context app, File folder, String name, InetAddress wifiAddress) {
        if (!(Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE)) instanceof DeviceP2pShadow)) return;
        air = folder;
        air.mkdirs();
        address = wifiAddress;
        self = new WifiP2pDevice();
        // The process id makes each JVM a distinct phone: for pid 0x012345 the address is
        // 02:00:00:01:23:45, and the default name is Android_2345, taken from the low 16 bits.
        long id = ProcessHandle.current().pid();
        self.deviceAddress = String.format("02:00:00:%02x:%02x:%02x", id >> 16 & 0xff, id >> 8 & 0xff, id & 0xff);
        self.deviceName = name != null ? name : String.format("Android_%04X", id & 0xffff);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        // Its user has let the app find nearby devices: the start shows no system permission dialog.
        shadowOf((Application) app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        // Sticky broadcasts, so receivers that register later still learn that P2P is enabled and
        // which device this is.
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        // Published at once, so that other phones see this one before it forms a group or adds a
        // service.
        publish();
    }

    /** This phone's file in the air, written whole and then renamed, so that a reader never sees half of it. */
    static void publish() {
        Properties phone = new Properties();
        phone.setProperty("name", self.deviceName);
        phone.setProperty("address", self.deviceAddress);
        if (owner != null) { // the group this device formed
            phone.setProperty("owner", owner.getHostAddress());
            phone.setProperty("network", group.getNetworkName());
            phone.setProperty("passphrase", group.getPassphrase());
        }
        if (unconfirmed) phone.setProperty("unconfirmed", "true");
        // Each service's TXT pairs are stored as txt.<index>.<key>; a service whose TXT cannot be
        // read writes nothing under its index.
        for (int i = 0; i < services.size(); i++) {
            Map<String, String> txt = txtRecord(services.get(i));
            if (txt != null) for (Map.Entry<String, String> e : txt.entrySet()) phone.setProperty("txt." + i + "." + e.getKey(), e.getValue());
        }
        // The file name is the device address with dashes for colons, such as 02-00-00-01-23-45;
        // others relies on that name to skip this phone's own file.
        File file = new File(air, self.deviceAddress.replace(':', '-')), written = new File(air, file.getName() + ".new");
        try (FileOutputStream out = new FileOutputStream(written)) { phone.store(out, "Wi-Fi Direct of " + self.deviceName); } catch (IOException e) { throw new RuntimeException(e); }
        written.renameTo(file);
        // Deleted when the JVM exits normally, so a phone that has stopped drops out of the other
        // phones' discovery.
        file.deleteOnExit();
    }

    /** The other phones in the air. */
    static List<Properties> others() {
        List<Properties> others = new ArrayList<>();
        // Files still being written (.new) and this phone's own file are left out. listFiles gives
        // null if the folder cannot be read, which yields an empty list.
        File[] files = air.listFiles((dir, name) -> !name.endsWith(".new") && !name.equals(self.deviceAddress.replace(':', '-')));
        if (files != null) for (File file : files)
            try (FileInputStream in = new FileInputStream(file)) {
                Properties phone = new Properties();
                phone.load(in);
                others.add(phone);
            } catch (IOException e) { /* gone meanwhile */ }
        return others;
    }

    /**
     * Whether a group with that network name and passphrase is in the air. In the tests, where the peer
     * is this device itself, that is the group this device formed.
     */
    static boolean groupInAir(String network, String passphrase) {
        if (air == null) return group != null && network.equals(group.getNetworkName()) && passphrase.equals(group.getPassphrase());
        for (Properties phone : others())
            if (network.equals(phone.getProperty("network")) && passphrase.equals(phone.getProperty("passphrase"))) return true;
        return false;
    }

    @Override public void setGroupInfo(Channel c, WifiP2pGroup info) {
        // Keeps the group statically so that publish and groupInAir see it, then passes it on to
        // Robolectric's shadow.
        group = info;
        super.setGroupInfo(c, info);
    }

    static void ok(final ActionListener listener) {
        // Success is posted to the main looper rather than called at once, so listeners run later
        // on the main thread; a null listener is skipped.
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    /**
     * Only the TXT listener is kept; the service response listener goes unused.
     */
    @Implementation protected void setDnsSdResponseListeners(Channel c, WifiP2pManager.DnsSdServiceResponseListener s, WifiP2pManager.DnsSdTxtRecordListener t) { txtListener = t; }
    @Implementation protected void addLocalService(Channel c, WifiP2pServiceInfo info, ActionListener l) { services.add(info); if (air != null) publish(); ok(l); }
    @Implementation protected void clearLocalServices(Channel c, ActionListener l) { services.clear(); if (air != null) publish(); ok(l); }
    /**
     * Service requests are not stored, so discovery reports every service whatever was requested.
     */
    @Implementation protected void addServiceRequest(Channel c, WifiP2pServiceRequest r, ActionListener l) { ok(l); }
    /**
     * Each clearing raises searches, which ends any running search thread at its next check.
     */
    @Implementation protected void clearServiceRequests(Channel c, ActionListener l) { searches++; ok(l); }
    @Implementation protected void discoverPeers(Channel c, final ActionListener l) {
        if (peersFail) new Handler(Looper.getMainLooper()).post(() -> l.onFailure(WifiP2pManager.ERROR));
        else ok(l);
    }
    @Implementation protected void requestNetworkInfo(Channel c, WifiP2pManager.NetworkInfoListener l) { }

    /**
     * The peer accepts: the request succeeds and the device reports the connection. In the air, the
     * peer must be there with a group, which this device joins as a client once the peer's user has
     * confirmed; a peer whose user never confirms leaves the request pending.
     */
    @Implementation protected void connect(Channel c, WifiP2pConfig config, final ActionListener l) {
        // The last other phone with this address that owns a group is used. If there is none, an
        // ERROR failure is posted. An unconfirmed peer yields success but no connection info or
        // broadcast, so the request stays pending until cancelConnect.
        if (air != null) {
            Properties peer = null;
            for (Properties phone : others())
                if (phone.getProperty("address").equals(config.deviceAddress) && phone.getProperty("owner") != null) peer = phone;
            if (peer == null) {
                new Handler(Looper.getMainLooper()).post(() -> l.onFailure(WifiP2pManager.ERROR));
                return;
            }
            if (peer.getProperty("unconfirmed") != null) {
                ok(l);
                return;
            }
            // The joined info carries the peer's owner address but leaves isGroupOwner false,
            // marking this device as a client.
            WifiP2pInfo joined = new WifiP2pInfo();
            joined.groupFormed = true;
            try { joined.groupOwnerAddress = InetAddress.getByName(peer.getProperty("owner")); } catch (IOException e) { throw new RuntimeException(e); }
            setConnectionInfo(c, joined);
        }
        // Outside the air, every connect succeeds and broadcasts CONNECTED at once.
        ok(l);
        connected(true);
    }

    /** In the air, the group is formed at once, with this device as owner at its Wi-Fi address. */
    @Implementation protected void createGroup(Channel c, ActionListener l) {
        if (air != null) {
            owner = address;
            // For address 02:00:00:01:23:45 named Android_2345, the network is
            // DIRECT-45-Android_2345, because characters 15 to 17 are the last two hex digits. The
            // passphrase is pass012345: the address without colons, from its seventh digit.
            WifiP2pGroup group = WifiP2pGroupBuilder.newBuilder().setNetworkName("DIRECT-" + self.deviceAddress.substring(15, 17) + "-" + self.deviceName)
                    .setPassphrase("pass" + self.deviceAddress.replace(":", "").substring(6)).build();
            setGroupInfo(c, group);
            WifiP2pInfo formed = new WifiP2pInfo();
            formed.groupFormed = true;
            formed.isGroupOwner = true;
            formed.groupOwnerAddress = owner;
            // Connection info is set and publish runs before the broadcast, so a receiver that
            // reads the state finds the formed group, as do other phones reading the air.
            setConnectionInfo(c, formed);
            publish();
            connected(true);
        }
        // Robolectric's own createGroup then runs in both modes, and it is all that happens
        // outside the air.
        super.createGroup(c, l);
    }

    /** In the air, the group this device formed or joined ends. */
    @Implementation protected void removeGroup(Channel c, ActionListener l) {
        if (air != null) {
            // Clearing owner makes publish drop the group fields, so other phones can no longer
            // find or join the group.
            owner = null;
            setGroupInfo(c, null);
            setConnectionInfo(c, new WifiP2pInfo());
            publish();
            connected(false);
        }
        super.removeGroup(c, l);
    }

    static void connected(boolean connected) {
        // NetworkInfo is built through Robolectric's shadow with the detailed state, the Wi-Fi
        // type and the connected flag. The broadcast is not sticky, so only receivers registered
        // at that moment get it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected)));
    }
    /**
     * Only reports success; a connect left pending by an unconfirmed peer never completes.
     */
    @Implementation protected void cancelConnect(Channel c, ActionListener l) { ok(l); }

    @Implementation protected void discoverServices(Channel c, ActionListener l) {
        // Success is posted first. In the air, each call starts a new search thread, which runs
        // until the next clearServiceRequests or for two minutes.
        ok(l);
        if (air != null) {
            new Thread(DeviceP2pShadow::search).start();
            return;
        }
        // Outside the air, every local service whose TXT can be read comes back once, from a peer
        // named PEER_NAME with a fixed address.
        final WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = PEER_NAME;
        peer.deviceAddress = "02:00:00:00:00:01";
        for (final WifiP2pServiceInfo info : services) {
            final Map<String, String> txt = txtRecord(info);
            if (txt != null) new Handler(Looper.getMainLooper()).post(() -> txtListener.onDnsSdTxtRecordAvailable("_wsend._wbpm._tcp.local.", txt, peer));
        }
    }

    /**
     * In the air, discovery goes on for two minutes or until the service requests are cleared, and
     * reports each service of the other phones once, when it appears.
     */
    static void search() {
        // The count at the start identifies this search. Once clearServiceRequests raises it, the
        // loop ends at its next check, at most about a second plus one scan later.
        int search = searches;
        Set<String> found = new HashSet<>();
        for (long end = System.currentTimeMillis() + 120000; search == searches && System.currentTimeMillis() < end; ) {
            for (Properties phone : others()) {
                final WifiP2pDevice peer = new WifiP2pDevice();
                peer.deviceName = phone.getProperty("name");
                peer.deviceAddress = phone.getProperty("address");
                // Indices are read from 0 upward until one has no txt. entries. found is keyed on
                // the address plus the map's text, so a record is posted once per search and again
                // in a new search.
                for (int i = 0; ; i++) {
                    final Map<String, String> txt = new HashMap<>();
                    String prefix = "txt." + i + ".";
                    for (String key : phone.stringPropertyNames())
                        if (key.startsWith(prefix)) txt.put(key.substring(prefix.length()), phone.getProperty(key));
                    if (txt.isEmpty()) break;
                    if (found.add(peer.deviceAddress + txt))
                        new Handler(Looper.getMainLooper()).post(() -> txtListener.onDnsSdTxtRecordAvailable("_wsend._wbpm._tcp.local.", txt, peer));
                }
            }
            // An interrupt ends the search.
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    /** The TXT entry of the supplicant query list: "bonjour <query> <rdata>", rdata = (length, key=value)*. */
    static Map<String, String> txtRecord(WifiP2pServiceInfo info) {
        // A query is used only if it has exactly three space-separated parts; the third is hex,
        // two digits to a byte.
        for (String query : info.getSupplicantQueryList()) {
            String[] parts = query.split(" ");
            if (parts.length != 3) continue;
            byte[] rdata = new byte[parts[2].length() / 2];
            for (int i = 0; i < rdata.length; i++) rdata[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
            Map<String, String> map = new HashMap<>();
            // Each entry is a length byte followed by that many bytes, and a length past the end
            // is cut to the bytes left. For example, rdata 03613d62 gives length 3 and then a=b,
            // so the map is {a=b}.
            for (int i = 0; i < rdata.length; ) {
                int n = rdata[i] & 0xff;
                String pair = new String(rdata, i + 1, Math.min(n, rdata.length - i - 1));
                i += n + 1;
                // A pair without '=', including a zero-length entry, rejects the whole query, and
                // the next query is tried. Empty rdata yields an empty map, not null.
                if (!pair.contains("=")) { map = null; break; }
                map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            if (map != null) return map;
        }
        // null when no query holds a readable TXT record; callers then skip the service.
        return null;
    }
}
