/*
 * Runs a receiver SessionThread fed by hand through its messageQueue, with an AudioView attached
 * to a plain activity, and reads the effects from the AppSettings queues and posted events. Key
 * presses on the bar change the shared threshold and queue a command for the sender. Queued level
 * strings move the bar and, held high, raise and later clear the fallback crying alarm. After the
 * loop stops, startAudioTransmission and stopAudio are called directly with the transmission alarm
 * on.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The receiver's level bar follows the sender's "a_" levels, its threshold moves by D-pad and is sent to
 * the sender; loud levels with nothing played raise the fallback crying alarm, and the transmission alarm
 * marks the audio stream's start and stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
public class LevelAlarmTest {

    /**
     * Polls every 50 ms until the condition holds or time runs out, then checks once more, so a
     * condition met right at the deadline still counts.
     */
    static boolean waitFor(java.util.function.BooleanSupplier c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        return c.getAsBoolean();
    }

    @Test
    public void levelBarThresholdAndAlarms() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        VolumeController.init(am, null);
        AppSettings.isSender = false;
        AppSettings.audioOnsetThreshold = 0.5;
        AppSettings.lastStartupTime = 0;
        AppSettings.setBabyPhone(null); // events stay pending where the test reads them
        AppSettings.pendingMessages.clear();
        // Both queues are read by the assertions, so they start empty.
        AppSettings.controllerCommands.clear();
        SessionThread receiver = new SessionThread();
        // The test supplies the message queue itself and adds text commands to it as if they came
        // from the sender.
        receiver.messageQueue = new Vector();
        receiver.running = true;
        receiver.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioView bar = new AudioView(activity, null);
        activity.setContentView(bar);
        shadowOf(Looper.getMainLooper()).idle();
        bar.onKeyDown(23, null);
        bar.onKeyDown(19, null);
        // From the 0.5 set above, the two key presses leave the threshold one step higher, at
        // 0.55.
        assertEquals("threshold up", 0.55, AppSettings.audioOnsetThreshold, 1e-9);
        // The new value goes to the sender as "aS_" followed by the threshold.
        assertTrue("threshold sent to the sender", VolumeMuteTest.queued("aS_0.55"));

        receiver.messageQueue.add("a_0.8");
        assertTrue("bar shows the sender's level", waitFor(() -> bar.level == 0.8, 2000));
        // A level of 0.8 is above the 0.55 threshold while nothing is played; the crying alarm
        // must follow within 10 s.
        assertTrue("crying alarm", waitFor(() -> !VolumeMuteTest.posted(BabyPhone.EventType.AUDIO_FALLBACKALARM_BABY_STARTED_CRYING).isEmpty(), 10000));
        receiver.messageQueue.add("a_0.0");
        // After the level falls to 0.0, the stop event must follow within 20 s.
        assertTrue("crying stopped", waitFor(() -> !VolumeMuteTest.posted(BabyPhone.EventType.AUDIO_FALLBACKALARM_BABY_STOPPED_CRYING).isEmpty(), 20000));
        assertEquals(0.0, bar.level, 0);
        receiver.running = false;
        activity.finish();

        AppSettings.audioTransmissionAlarm = true;
        receiver.transmissionMode = 1;
        receiver.startAudioTransmission("0000", 1);
        // These events are checked at once with no waiting, so they must be posted during the
        // calls themselves.
        assertFalse(VolumeMuteTest.posted(BabyPhone.EventType.AUDIO_TRANSMISSIONALARM_TRANSMISSION_STARTED).isEmpty());
        receiver.stopAudio(false);
        assertFalse(VolumeMuteTest.posted(BabyPhone.EventType.AUDIO_TRANSMISSIONALARM_TRANSMISSION_STOPPED).isEmpty());
    }
}
