package com.belneto.wifibabymonitor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belneto.wifibabymonitor.free.R;
import com.torvofen.AppSettings;
import com.torvofen.BabyPhone;
import com.torvofen.BabyPhoneAlertDialogFragment;
import com.torvofen.ControllerService;
import com.torvofen.SessionThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.shadows.WifiP2pGroupBuilder;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The Wi-Fi jobs started from the launcher. Multicast stays on lo, every peer is 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceP2pShadow.class, WifiNetworkShadow.class, WiFiBabyMonitorTest.HotspotShadow.class})
public class WiFiBabyMonitorTest {

    /** The device's hotspot state, which Robolectric's WifiManager shadow does not keep. */
    @Implements(WifiManager.class)
    public static class HotspotShadow extends ShadowWifiManager {
        /**
         * Static, so every WifiManager sees it; launch resets it to false, and a test sets it to
         * true to act as if a hotspot is running.
         */
        static boolean enabled;
        @Implementation protected boolean isWifiApEnabled() { return enabled; }
    }

    Application app;
    WifiManager wifi;
    WiFiBabyMonitor activity;

    @Before
    public void launch() throws Exception {
        AppSettings.multicastNetworkInterface = "lo";
        AppSettings.appContext = null;
        HotspotShadow.enabled = false;
        // Services published by the Wi-Fi Direct sender in an earlier test would otherwise still
        // be found by discovery in this one.
        DeviceP2pShadow.services.clear();
        app = RuntimeEnvironment.getApplication();
        // Only audio is granted here; the Wi-Fi Direct location permission is granted later by the
        // tests that need it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The sender in Wi-Fi mode reports this address, which the tests then expect in
        // customServerHost and in the alert text.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the app's Wi-Fi checks pass unless a test turns Wi-Fi off.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The host binds the app's ControllerService; it is not started, so no session runs here.
        // As on a device, unbinding does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding ControllerService hands back the binder of a created service, so the activity is
        // connected to a real controller without a running session.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControllerService.class),
                Robolectric.buildService(ControllerService.class).create().get().onBind(null));
        // setup takes the activity through create, start and resume; the idle that follows runs
        // work that startup posted.
        activity = Robolectric.buildActivity(WiFiBabyMonitor.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        // Ends discovery and the other work the test started, so threads and sockets on port 8256
        // do not carry into the next test.
        WiFiBabyMonitor.stopDiscoveryAndCleanup(activity);
    }

    // Clicks, broadcasts and SessionThread messages take effect only when the looper runs the
    // tasks queued on it.
    void idle() { shadowOf(getMainLooper()).idle(); }

    void pick() {
        // Posts the event that shows the launcher screen, used to return to the sender/receiver
        // choice between phases of a test.
        SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
        idle();
    }

    void click(int id) { activity.findViewById(id).performClick(); idle(); }

    // Formats a string resource with arguments, so assertions compare against the same text the
    // app shows.
    String text(int id, Object... args) { return activity.getString(id, args); }

    /** Title and message of every alert fragment shown so far. */
    String alerts() {
        StringBuilder all = new StringBuilder();
        // Fragments are taken in the order the fragment manager lists them; each alert's title and
        // message come from its arguments, joined by '|' and ending in a newline.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BabyPhoneAlertDialogFragment)
                all.append(f.getArguments().getString("title")).append('|').append(f.getArguments().getString("message")).append('\n');
        return all.toString();
    }

    /** Keeps the main looper going while worker threads run, until the condition holds. */
    void await(long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each round; once the deadline passes, the assertion fails
        // with "timed out". With 5000 ms and 50 ms sleeps, that is about 100 rounds.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The sleep gives worker threads time to run between looper drains.
            Thread.sleep(50);
        }
    }

    @Test
    public void senderInWifiModeShowsTheAddressToEnter() {
        // The first click shows the mode choice; the second chooses Wi-Fi mode.
        click(R.id.buttonStartAsSender);
        assertEquals("start_as_sender_choose_wifi_mode", AppSettings.currentScreen);
        click(R.id.buttonStartAsSenderWifiMode);

        assertTrue(AppSettings.isSender);
        assertEquals("127.0.0.1", AppSettings.customServerHost);
        assertTrue(alerts(), alerts().contains(text(R.string.ALERT_ENTER_FOLLOWING_IP_IN_RECEIVER_Message, "127.0.0.1")));
        // The stored configuration is what quick start replays later.
        assertEquals("wifi_sender_WifiMode", AppSettings.startConfigurationLastSession);
    }

    @Test
    public void senderWithWifiOffOrAHotspotGetsTheMatchingAlert() {
        // With Wi-Fi off, the sender start stays on the launcher and shows the Wi-Fi-required
        // alert; with Wi-Fi on but a hotspot running, it shows the hotspot alert instead.
        wifi.setWifiEnabled(false);
        click(R.id.buttonStartAsSender);
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
        assertTrue(alerts(), alerts().contains(text(R.string.ALERT_WIFI_REQUIRED_Message)));

        wifi.setWifiEnabled(true);
        HotspotShadow.enabled = true;
        click(R.id.buttonStartAsSender);
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
        assertTrue(alerts(), alerts().contains(text(R.string.ALERT_WIFI_Disable_portable_wifi_hotspot_or_start_as_receiver)));
    }

    /** A sender on lo, as another device would run it: it answers each request with its address. */
    Thread loopbackSender(final MulticastSocket socket) {
        // The thread ends when the socket is closed, because receive then throws and the catch
        // block exits the loop.
        return new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            try {
                while (true) {
                    socket.receive(packet);
                    // Only the exact request text is answered, so the sender's own answer, which
                    // also comes back on this socket, is ignored.
                    if (new String(packet.getData(), 0, packet.getLength(), "UTF-8").equals("WiFiBabymonitor.RequestSenderIPs")) {
                        byte[] answer = "WiFiBabymonitor_SenderIP_127.0.0.1".getBytes("UTF-8");
                        socket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("232.123.144.188"), 8256));
                    }
                }
            } catch (Exception closed) {
            }
        });
    }

    @Test
    public void receiverSearchListsALoopbackSenderOnceThenConnectsToTheTappedRow() throws Exception {
        NetworkInterface lo = NetworkInterface.getByName("lo");
        // Binds the same port and group on lo as the app, so requests from the receiver search
        // reach this socket.
        MulticastSocket socket = new MulticastSocket(8256);
        socket.setNetworkInterface(lo);
        socket.joinGroup(new InetSocketAddress("232.123.144.188", 8256), lo);
        loopbackSender(socket).start();
        try {
            click(R.id.buttonStartAsReceiver);
            assertEquals("start_as_receiver_enter_sender_ip", AppSettings.currentScreen);
            final String finished = text(R.string.SARESIP_Automatic_Search_Finished);
            // The search appends the finished row when it ends, so waiting for that row waits for
            // the whole search, up to 40 s.
            await(40000, () -> activity.senderIpList.contains(finished));
        } finally {
            // Closed in finally so the sender thread stops even when the wait times out.
            socket.close();
        }
        // The loopback sender answers every request, yet the list holds its address once, followed
        // by the finished row.
        assertEquals(Arrays.asList("127.0.0.1", text(R.string.SARESIP_Automatic_Search_Finished)), activity.senderIpList);

        ListView list = activity.findViewById(R.id.listViewSenderIPs);
        // Tapping row 0 copies its address into the field and starts the connection. The stored
        // configuration is the mode followed by '%' and the address, as the next assertions show.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.editTextSenderIP)).getText().toString());
        assertEquals("wifi_receiver_ConnectToSenderByEnteredSenderIP%127.0.0.1", AppSettings.startConfigurationLastSession);
        assertEquals("127.0.0.1", AppSettings.customServerHost);
        assertFalse(AppSettings.isSender);
    }

    @Test
    public void connectWithAnEmptyAddressAsksForOne() {
        click(R.id.buttonStartAsReceiver);
        ((EditText) activity.findViewById(R.id.editTextSenderIP)).setText("");
        click(R.id.buttonStartConnectToSenderByEnteredSenderIP);
        // An empty address field shows the alert that asks for an address.
        assertTrue(alerts(), alerts().contains(text(R.string.ALERT_ENTER_SENDER_IP_Message)));
    }

    @Test
    public void quickStartReplaysTheLastSession() {
        // The stored string carries the receiver mode and the address after '%'; quick start on
        // the launcher applies both.
        AppSettings.setStartConfigurationLastSession("wifi_receiver_ConnectToSenderByEnteredSenderIP%127.0.0.1");
        pick();
        click(R.id.buttonQuickStart);
        assertEquals("127.0.0.1", AppSettings.customServerHost);
        assertFalse(AppSettings.isSender);
    }

    @Test
    public void permissionResultsAndBackNavigation() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        AppSettings.setStartConfigurationLastSession("wifi_sender_WifiMode");
        // A granted result for code 4 continues with the stored start configuration, here the
        // Wi-Fi sender, which sets host and sender role.
        activity.onRequestPermissionsResult(4, new String[]{"p"}, new int[]{granted});
        idle();
        assertEquals("127.0.0.1", AppSettings.customServerHost);
        assertTrue(AppSettings.isSender);

        // A denied result for code 5 shows the location rationale alert.
        activity.onRequestPermissionsResult(5, new String[]{"p"}, new int[]{denied});
        idle();
        assertTrue(alerts(), alerts().contains(P2pServiceDiscovery.locationRationaleText));

        // Without the permission the search offers a row that asks for it (code 5); granting restarts the search.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        click(R.id.buttonStartAsReceiver);
        await(5000, () -> activity.senderIpList.contains(P2pServiceDiscovery.discoveryEnableText));
        ((ListView) activity.findViewById(R.id.listViewSenderIPs)).performItemClick(null, activity.senderIpList.indexOf(P2pServiceDiscovery.discoveryEnableText), 0);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted in the shadow before the result is delivered, so a permission check made while
        // handling the result succeeds.
        shadowOf(app).grantPermissions(activity.wifiDirectController.locationPermission);
        activity.onRequestPermissionsResult(5, new String[]{"p"}, new int[]{granted});
        await(5000, () -> activity.wifiDirectController.discovering);
        pick();

        // Back from the receiver screen and then from the sender screen both return to the
        // launcher.
        click(R.id.buttonStartAsReceiver);
        activity.onBackPressed();
        idle();
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
        click(R.id.buttonStartAsSender);
        activity.onBackPressed();
        idle();
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
    }

    // The idle delivers the broadcast to receivers registered on the main looper.
    void broadcast(Intent intent) { app.sendBroadcast(intent); idle(); }

    @Test
    public void wifiLockFromAColdStartIsHeldInTheMainSession() {
        // Clearing appContext and wifiManager makes the new activity start cold and set them
        // again.
        activity.finish();
        AppSettings.appContext = null;
        AppSettings.wifiManager = null;
        activity = Robolectric.buildActivity(WiFiBabyMonitor.class).setup().get();
        SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_MAIN, null, false);
        idle();
        assertTrue(AppSettings.isInMainSession);
        // Entering the main session must leave exactly one Wi-Fi lock held.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void needMoreRangeOpensTheHelpWithTheStoreLink() {
        // The Miscellaneous screen, then the button with id buttonRemoveTrustedSenderAndReceiver,
        // which opens the range help dialog.
        click(R.id.buttonMiscellaneous);
        click(R.id.buttonRemoveTrustedSenderAndReceiver);
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.RANGE_HELP_Message), shadowOf(help).getMessage().toString());
        // The positive button is expected to start an activity for the app's store page.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.torvofen", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void wifiDirectSenderIsFoundAsDirectNameAndReachedDirectlyOrInAlternativeMode() throws Exception {
        final P2pServiceDiscovery p2p = activity.wifiDirectController;
        shadowOf(app).grantPermissions(p2p.locationPermission);
        ShadowWifiP2pManager device = Shadow.extract(p2p.p2pManager);
        // The group name and passphrase that the sender publishes. The name shown to the user is
        // what follows "DIRECT-ab-", so "DIRECT-ab-Nursery" appears as "Direct: Nursery".
        device.setGroupInfo(p2p.channel, WifiP2pGroupBuilder.newBuilder().setNetworkName("DIRECT-ab-Nursery").setPassphrase("secret-pass").build());
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.isGroupOwner = true;
        group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        device.setConnectionInfo(p2p.channel, group);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceName = DeviceP2pShadow.PEER_NAME;
        // Reports this device's name, which the Wi-Fi Direct code receives through the broadcast.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));

        // The sender creates the group and publishes its service with the encrypted TXT record.
        click(R.id.buttonStartAsSender);
        click(R.id.buttonStartAsSenderWifiDirectMode);
        // Waits for the sender's alert that names the group as receivers will see it.
        await(30000, () -> alerts().contains("Direct: Nursery"));
        // The TXT record of the one published service, read back as key/value pairs.
        Map<String, String> txt = DeviceP2pShadow.txtRecord(DeviceP2pShadow.services.get(0));
        assertEquals("127.0.0.1", txt.get("C"));
        // Neither the group name nor the passphrase appears as plain text in its record.
        assertFalse(txt.get("B").contains("Nursery") || txt.get("A").contains("secret-pass"));

        // A receiver finds it by DNS-SD as "Direct: Nursery", decodes the record and connects.
        pick();
        click(R.id.buttonStartAsReceiver);
        await(10000, () -> activity.senderIpList.contains("Direct: Nursery"));
        assertTrue(p2p.isDeviceComplete("Nursery"));
        // Cleared so that the wait below notices when the tap sets the host again.
        AppSettings.customServerHost = null;
        final ListView list = activity.findViewById(R.id.listViewSenderIPs);
        // Tapping the found row is expected to connect and set customServerHost to the group
        // owner's address.
        list.performItemClick(null, activity.senderIpList.indexOf("Direct: Nursery"), 0);
        await(15000, () -> "127.0.0.1".equals(AppSettings.customServerHost));
        assertFalse(AppSettings.isSender);
        DeviceP2pShadow.connected(false);
        idle();

        // Peers cannot be reached: dialog 1029 offers the alternative, which joins the group's network, named and
        // keyed by the records "B" and "A", and starts the session at the address in record "C".
        DeviceP2pShadow.peersFail = true;
        AppSettings.customServerHost = null;
        pick();
        click(R.id.buttonStartAsReceiver);
        ((EditText) activity.findViewById(R.id.editTextSenderIP)).setText("Direct: Nursery");
        click(R.id.buttonStartConnectToSenderByEnteredSenderIP);
        // Typing the shown name instead of an address also goes the Wi-Fi Direct way; with peers
        // failing, the attempt ends in the alert tagged babyPhoneAlert_1029.
        await(20000, () -> activity.getSupportFragmentManager().findFragmentByTag("babyPhoneAlert_1029") != null);
        DeviceP2pShadow.peersFail = false;
        DialogFragment failed = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("babyPhoneAlert_1029");
        ((AlertDialog) failed.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        await(10000, () -> "127.0.0.1".equals(AppSettings.customServerHost));
        // In the alternative mode the process is bound to the joined network.
        assertTrue(cm.getBoundNetworkForProcess() != null);

        // The group leaves the air in the session: the network is lost, the controller stops, with an alert, and
        // its stop removes the service and releases the network.
        AppSettings.isInMainSession = true;
        // Null group info stands for the group having gone.
        device.setGroupInfo(p2p.channel, null);
        await(5000, () -> alerts().contains(text(R.string.ALERT_WIFIDIRECT_ALTERNATIVE_MODE_NETWORK_LOST_Title)));
        assertEquals("pick_sender_receiver", AppSettings.currentScreen);
        // The bound network is released and the published service removed, as the controller
        // stops.
        await(5000, () -> cm.getBoundNetworkForProcess() == null && DeviceP2pShadow.services.isEmpty());
    }
}
