/*
 * Drives the sender's microphone calibration against a fake microphone whose level depends on
 * whether any tone has played yet, then checks the result code, the stored multiplier and the
 * thread priorities. The mic helper installs the level source. calibrate resets the shared
 * AppSettings state, starts the monitor and polls for the done event. The single test runs three
 * calibrations in a row on one SessionThread, so each calibrate call stops and unregisters its
 * monitor before returning.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Process;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToneGenerator;

/** Mic calibration on the sender: 5 s quiet, a beep, 3 s of the user's loud sound, a beep, the stored multiplier. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /** A microphone that is quiet before the first beep and loud after it. */
    static void mic(final int quiet, final int loud) {
        // ShadowToneGenerator's played-tone list is the switch: it is empty until the first beep,
        // so samples read before that beep have the quiet level and samples read after it have the
        // loud level.
        AudioPathTest.micTone(() -> ShadowToneGenerator.getPlayedTones().isEmpty() ? quiet : loud);
    }

    /** Starts the sender's level monitor with calibration requested and returns the posted result. */
    static int calibrate(SessionThread session) throws Exception {
        // Clearing the tone list is what puts the mic helper back on its quiet level for the next
        // run.
        ShadowToneGenerator.reset();
        AppSettings.setBabyPhone(null); // events stay pending where the test reads them
        AppSettings.pendingMessages.clear();
        // Minus one is the value the failure cases assert afterwards, so a run that stores nothing
        // leaves it in place.
        AppSettings.audioMicBoostMultiplier = -1;
        AppSettings.isSensorAvailable = true;
        session.startAudioLevelMonitor();
        // Polls every 100 ms for up to 15 s, longer than the 5 s quiet phase plus the 3 s loud
        // phase; if no done event arrives, get(0) below throws and the test fails there.
        long end = System.currentTimeMillis() + 15000;
        List<Object> done = new ArrayList<>();
        while (done.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            done = VolumeMuteTest.posted(BabyPhone.EventType.AUDIO_MIC_CALIBRATION_DONE);
        }
        // Stops the monitor loop and removes it from the dispatcher, so the next calibrate call on
        // the same session starts from a stopped monitor.
        session.audioProcessor.running = false;
        AudioDispatcher.removeListener(session.audioProcessor);
        return (Integer) done.get(0);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void calibratesAndReportsFailures() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        VolumeController.init((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE),
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        AppSettings.isSender = true;
        // the sender has a microphone: a silent one is not taken for a missing one, whichever app AppSettings last met
        shadowOf(ctx.getPackageManager()).setSystemFeature("android.hardware.microphone", true);
        SessionThread session = new SessionThread();

        mic(300, 10000);
        // Result codes as asserted: 0 for success, 1 when the loud phase is no louder than the
        // quiet one, 2 when there is no sound at all.
        assertEquals("ok", 0, calibrate(session));
        assertEquals(24, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(25, ShadowToneGenerator.getPlayedTones().get(1).type());
        // Worked number: a loud level of 10000 gives 16384 / 10000 = 1.6384, accepted within 0.03.
        assertEquals("multiplier from the loud level", 16384 / 10000.0, AppSettings.audioMicBoostMultiplier, 0.03);
        assertEquals("the monitor thread is raised", Process.THREAD_PRIORITY_URGENT_AUDIO, Process.getThreadPriority((int) session.audioProcessor.getId()));
        assertEquals("its starter is not", 0, Process.getThreadPriority(Process.myTid()));

        mic(3000, 3000);
        assertEquals("loud no louder than quiet", 1, calibrate(session));
        // A failed calibration stores nothing, so the minus one set in calibrate remains.
        assertEquals(-1, AppSettings.audioMicBoostMultiplier, 0);

        mic(0, 0);
        assertEquals("no sound", 2, calibrate(session));
        assertEquals(-1, AppSettings.audioMicBoostMultiplier, 0);
    }
}
