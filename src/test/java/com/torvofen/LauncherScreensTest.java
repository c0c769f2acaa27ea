/*
 * Walks the launcher activity's screens by clicking its real buttons and pressing back. After each
 * step it reads AppSettings.currentScreen and checks that the screen's key view and toolbar exist.
 * Every click and back is followed by idling the main looper, so posted screen changes have run
 * before the asserts. The main screen is reached by posting SET_CONTENT_VIEW_MAIN through
 * SessionThread instead of through a button.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belneto.wifibabymonitor.WiFiBabyMonitor;
import com.belneto.wifibabymonitor.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher's screens open from its own buttons without a missing resource. */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {

    private WiFiBabyMonitor activity;

    private void click(int id) {
        // performClick runs the listener at once; idling then runs anything it posted to the main
        // looper.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the screen name, a view only that screen has, and the toolbar every screen carries.
     */
    private void assertScreen(String screen, int viewId) {
        assertEquals(screen, AppSettings.currentScreen);
        assertNotNull(screen, activity.findViewById(viewId));
        assertNotNull(screen, activity.findViewById(R.id.Toolbar));
    }

    @Test
    public void walksStartSenderModeReceiverAddressMiscellaneousAndMain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered before the activity is built, so the activity starts with Wi-Fi reported as
        // connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        activity = Robolectric.buildActivity(WiFiBabyMonitor.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen("pick_sender_receiver", R.id.buttonStartAsSender);

        click(R.id.buttonStartAsSender);
        assertScreen("start_as_sender_choose_wifi_mode", R.id.buttonStartAsSenderWifiMode);
        back();
        assertScreen("pick_sender_receiver", R.id.buttonStartAsReceiver);

        click(R.id.buttonStartAsReceiver);
        assertScreen("start_as_receiver_enter_sender_ip", R.id.listViewSenderIPs);
        // The picker is not asserted after this back; the next click relies on its button being
        // present.
        back();

        click(R.id.buttonMiscellaneous);
        assertScreen("miscellaneous", R.id.buttonAbout);
        back();
        assertScreen("pick_sender_receiver", R.id.buttonMiscellaneous);

        SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_MAIN, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen("main", R.id.linearLayoutGroupMainFree);
    }
}
