/*
 * Checks that on a television, stopping the receiver's session screen makes the controller service
 * insert exactly one Watch Next program titled with the app name. The test switches the UI mode to
 * television before re-initialising AppSettings, then creates ControllerService by hand and routes
 * binding to it. A loopback ServerSocket stays open as the sender's port while the stop command is
 * enqueued. Teardown stops the controller service and clears the static isTelevision flag, so
 * later tests run in phone mode.
 */
package com.torvofen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.media.tv.TvContract.WatchNextPrograms;

import com.belneto.wifibabymonitor.free.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.util.ReflectionHelpers;

/** On a television, the screen of a running session stops: the controller puts the app in the launcher's Watch Next row. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TelevisionTest {
    @After
    public void tearDown() {
        AppSettings.stopControllerService(false);
        ReflectionHelpers.setStaticField(AppSettings.class, "isTelevision", false);
    }

    @Test
    public void stoppedSessionScreenGetsAWatchNextEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is set before AppSettings.initialize and before the service is created, so both
        // run on a television.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        AppSettings.appContext = null; // the app initialises itself anew, on a television
        AppSettings.initialize(app);
        AppSettings.setBabyPhone(null);
        AppSettings.isSender = false;
        AppSettings.isStopped = true;
        AppSettings.customServerHost = "127.0.0.1";
        AppSettings.multicastNetworkInterface = "lo";
        try (ServerSocket sender = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppSettings.defaultPort = sender.getLocalPort();
            // The service is created directly because Robolectric starts no services on its own.
            ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
            // Makes bindService for ControllerService hand back this instance's binder, so the
            // app's binding reaches the service created above.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControllerService.class), service.onBind(null));
            AppSettings.startController("+ReceiverStart_5.2");
            // startController only records a start request. The test takes that intent and
            // delivers it to onStartCommand itself, with start id 1.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            shadowOf(getMainLooper()).idle();

            // Enqueued inside the try block, so the sender port is still listening when the
            // controller handles the stop.
            AppSettings.enqueueControllerCommand("babyphone_onstop", null);
        }
        List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one insert: it goes to the Watch Next content URI and carries the app name in
        // the title column.
        assertEquals(1, inserts.size());
        assertEquals(WatchNextPrograms.CONTENT_URI, inserts.get(0).getUri());
        assertEquals(app.getString(R.string.app_name), inserts.get(0).getContentValues().getAsString(WatchNextPrograms.COLUMN_TITLE));
    }
}
