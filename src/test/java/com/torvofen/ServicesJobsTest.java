/*
 * Drives the ad, consent and billing paths by launching the launcher activity under Robolectric,
 * posting session events through SessionThread, and then checking views, dialog fragments, started
 * intents and private fields read by reflection. Each test calls launch first. Launch stores the
 * activity controller that the @After method later tears down, so nothing may run before it. The
 * purchase-registration test opens a loopback ServerSocket, points AppSettings at it, and plays
 * the server's side of a length-prefixed exchange. Teardown empties the owned purchases, the
 * stored payments memory and the custom host, then saves preferences, so the next test starts with
 * nothing owned.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.l_2;
import com.belneto.wifibabymonitor.WiFiBabyMonitor;
import com.belneto.wifibabymonitor.free.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.crypto.AddressCodec;

/**
 * Ads, consent and billing jobs, from the launcher, with the stand-ins answering "no ads" and
 * "unpaid".
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

    /**
     * Runs every task already queued on the main looper, so posted messages and their callbacks
     * have finished before an assertion reads their effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<WiFiBabyMonitor> controller;

    private WiFiBabyMonitor launch() {
        // A device does not call onServiceDisconnected after unbindService; Robolectric does unless told.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // setup() takes the activity through create, start and resume. The controller is kept in a
        // field because ownNothing needs it to pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(WiFiBabyMonitor.class).setup();
        idle();
        return controller.get();
    }

    private static boolean flag(Object manager, String name) throws Exception {
        // getDeclaredField only sees fields declared on the object's exact runtime class. A field
        // inherited from a superclass throws NoSuchFieldException here.
        Field f = manager.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(manager);
    }

    @After
    public void ownNothing() {
        // If a test failed before launch assigned controller, this throws a NullPointerException
        // and the remaining resets below do not run.
        controller.pause().stop().destroy();
        // Passes the "inapp" type with no purchases after it, matching the method name ownNothing.
        BillingClient.setOwnedPurchases("inapp");
        // An empty JSON object, the same state the start-up query test checks for with length 0.
        AppSettings.googlePlayIabPaymentsMemory = "{}";
        AppSettings.customServerHost = "";
        AppSettings.savePreferences();
    }

    @Test
    public void mainScreenShowsHouseBannerThatOpensTheStore() {
        WiFiBabyMonitor a = launch();
        // the session's main screen, as the session posts it
        SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_MAIN, null, false);
        idle();
        ViewGroup group = a.findViewById(R.id.linearLayoutGroupMainFree);
        // The banner is expected to be the last child of the free main layout group.
        View banner = group.getChildAt(group.getChildCount() - 1);
        assertTrue(banner instanceof AdBannerView);
        View decor = a.getWindow().getDecorView();
        // Measuring and laying out the decor at 480 x 800, then drawing the banner once, gives it
        // a real size. Its first child is only read after this draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        banner.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        View house = ((ViewGroup) banner).getChildAt(0);
        assertNotNull("house banner", house);
        house.performClick();
        // getNextStartedActivity pops the first intent the activity started. If the click started
        // nothing, store is null and getData throws.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.torvofen", store.getData().toString());
    }

    @Test
    public void privacyOptionsEntryStaysHidden() {
        WiFiBabyMonitor a = launch();
        Toolbar toolbar = a.findViewById(R.id.Toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.general_preferences_menu_wifi_ads_show_privacy_options).isVisible());
    }

    @Test
    public void billingSetupAndPurchaseQueryAtStartFindNothingOwned() throws Exception {
        WiFiBabyMonitor a = launch();
        assertNotNull(((BabyPhone) a).adView);
        // The subscriptionsSupported field on the ad view object is read as the sign that billing
        // setup reached its end during launch.
        assertTrue("setup finished", flag(((BabyPhone) a).adView, "subscriptionsSupported"));
        assertEquals(0, new JSONObject(AppSettings.googlePlayIabPaymentsMemory).length());
    }

    @Test
    public void purchaseAttemptEndsInIapErrorAlert() throws Exception {
        WiFiBabyMonitor a = launch();
        SessionThread.postMessage(BabyPhone.EventType.BILLING_INIT_PURCHASE_DIALOG, new String[]{"1%0%30%0%days30%0", "acct"}, false);
        idle();
        String error = a.getString(R.string.ALERT_BUY_LICENSE_GOOGLE_PLAY_IAP_ERROR_RESTART_DEVICE);
        boolean shown = false;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Every fragment is scanned because the alert's tag is not known here. A fragment
            // counts only when its arguments carry exactly the IAP-error message.
            shown |= f.getArguments() != null && error.equals(f.getArguments().getString("message"));
        }
        assertTrue("IAP error alert", shown);
        // The progress fragment under this tag must already be gone once the error alert is up.
        assertNull("progress closed", a.getSupportFragmentManager().findFragmentByTag("babyPhoneProgress_1003"));
        assertFalse(flag(((BabyPhone) a).adView, "purchaseFlowLaunched"));
    }

    @Test
    public void ownedPurchaseIsSentForRegistrationAndARefusalLeavesItUnregistered() throws Exception {
        WiFiBabyMonitor a = launch();
        // Port 0 lets the system pick a free port. The socket listens on loopback only, with a
        // backlog of one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accept waits at most 20 s, so a client that never connects fails the test instead of
            // hanging it.
            server.setSoTimeout(20000);
            AppSettings.isSender = false;
            AppSettings.customServerHost = "127.0.0.1";
            AppSettings.defaultPort = server.getLocalPort();
            // The owned purchase is set before the query event is posted, so the query finds token
            // tok1.
            BillingClient.setOwnedPurchases("inapp", new l_2("{\"productId\":\"days30\",\"purchaseToken\":\"tok1\"}", "sig"));
            SessionThread.postMessage(BabyPhone.EventType.BILLING_GOOGLE_PLAY_QUERY_PURCHASES_ASYNC_AND_SYNC_WITH_BPM_SERVER, null, false);
            idle();
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                int type;
                // Skips bytes until a message type of 100 arrives. read returns -1 if the client
                // closes first, which the assertion reports.
                while ((type = in.read()) != 100) {
                    assertTrue("stream open", type >= 0);
                }
                // After the type byte comes a four-byte big-endian length (readInt), then exactly
                // that many payload bytes.
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                // The payload splits on underscores. The first field must be "10", and the fourth,
                // once decoded with AddressCodec, must be JSON with the token as a key.
                String[] fields = new String(request, StandardCharsets.UTF_8).split("_");
                assertEquals("10", fields[0]);
                assertTrue(new JSONObject(new String(AddressCodec.decode(fields[3]), StandardCharsets.UTF_8)).has("tok1"));
                byte[] refusal = "!10_0".getBytes(StandardCharsets.UTF_8);
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                // The reply is framed the same way: type 100, a four-byte length (here 5 for the
                // five ASCII bytes), then the bytes.
                out.write(100);
                out.writeInt(refusal.length);
                out.write(refusal);
                out.flush();
                // Drains until end of stream, so the assertions below only run after the app side
                // has handled the reply and closed the link.
                while (in.read() >= 0) {
                    // until the handler closes the link
                }
            }
        }
        // The payment record is keyed by its purchase token. After the refusal, its
        // successfullyProcessedOnServer flag must stay false.
        JSONObject payment = new JSONObject(AppSettings.googlePlayIabPaymentsMemory).getJSONObject("tok1");
        assertFalse(payment.getBoolean("successfullyProcessedOnServer"));
    }
}
