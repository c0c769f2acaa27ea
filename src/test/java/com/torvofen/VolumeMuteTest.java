/*
 * Starts the main activity as a receiver, with the main content view and a NotificationManager
 * that has policy access. It then drives volume through onKeyDown and the raise and lower buttons,
 * checking the music stream level and the commands queued for the sender in
 * AppSettings.controllerCommands. The second half presses the temporary-mute button with a
 * two-second time and polls the pending AUDIO_MUTE_TEMPORARILY events while MuteController reports
 * muted. It then checks that ringer mode and volume come back. posted reads the pending event
 * queue under its lock, and queued searches a snapshot of the command list.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import com.belneto.wifibabymonitor.WiFiBabyMonitor;
import com.belneto.wifibabymonitor.free.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receiver's volume keys and buttons, and its temporary mute that counts down and then restores ringer and volume. */
@RunWith(RobolectricTestRunner.class)
public class VolumeMuteTest {

    AudioManager am;

    /** The objects of the posted (not yet shown) events of that type. */
    static List<Object> posted(BabyPhone.EventType type) {
        // Holds the lock on pendingMessages while iterating, since the list is filled while the
        // test reads it. Message.what is compared with the enum ordinal, because events are keyed
        // that way.
        List<Object> r = new ArrayList<>();
        synchronized (AppSettings.pendingMessages) {
            for (Object o : AppSettings.pendingMessages) {
                MessageHolder h = (MessageHolder) o;
                if (h.message.what == type.ordinal()) r.add(h.message.obj);
            }
        }
        return r;
    }

    /**
     * True when any queued command's address equals the text. It iterates over a copy of
     * controllerCommands, so additions during the loop do not change what it walks.
     */
    static boolean queued(String command) {
        for (Object o : new ArrayList<Object>(AppSettings.controllerCommands)) {
            if (command.equals(((ValueHolder) o).address)) return true;
        }
        return false;
    }

    WiFiBabyMonitor activity;

    /**
     * Idles the main looper after the click, so that work the click posted there runs before the
     * test checks.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Granting notification policy access lets the app put the ringer into silent mode, which
        // the mute step asserts.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        AppSettings.isSender = false;
        activity = Robolectric.buildActivity(WiFiBabyMonitor.class).setup().get();
        // Posting SET_CONTENT_VIEW_MAIN and idling shows the main layout, which holds the volume
        // and mute buttons clicked below.
        SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_MAIN, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        VolumeController.init(am, nm); // the app's managers of this test, not of an earlier one
        // Marks a running main session and empties the command queue, so that queued sees only
        // commands from this test.
        AppSettings.isInMainSession = true;
        AppSettings.controllerCommands.clear();
    }

    @Test
    public void volumeKeysButtonsAndMuteCountdown() throws Exception {
        // Starts at level 1, so one volume-down step reaches 0. The assertions then expect
        // volume-up from off to land at 3 and to queue the aS_ command with the onset threshold.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals("below 0.1 is off", 0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals("up from off is 0.2", 3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue("sender told the receiver listens again", queued("aS_" + AppSettings.audioOnsetThreshold));
        click(R.id.audioButtonRaiseVolume);
        click(R.id.audioButtonRaiseVolume);
        assertEquals("two steps of 0.1 up", 7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.audioButtonLowerVolume);
        assertEquals("one step down", 6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("saved", 6, VolumeController.getSavedVolume());

        // Cleared again so that the mute command is found apart from those the volume steps
        // queued.
        AppSettings.controllerCommands.clear();
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Two seconds keeps the countdown short while leaving room for at least two distinct
        // positive values.
        AppSettings.timeToMuteTemporarilyInSeconds = 2;
        click(R.id.buttonMuteTemporarily);
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue("sender told the receiver is muted", queued("aS_9"));
        AppSettings.setBabyPhone(null); // the countdown events stay pending where the test reads them
        AppSettings.pendingMessages.clear();
        // last holds the smallest positive remaining time seen so far, and steps counts each new
        // smaller value, so repeated readings of the same pending event count once. The loop polls
        // every 100 ms until MuteController.isMuted turns false.
        long last = Long.MAX_VALUE;
        int steps = 0;
        while (MuteController.isMuted()) {
            for (Object o : posted(BabyPhone.EventType.AUDIO_MUTE_TEMPORARILY)) {
                long left = (Long) o;
                if (left > 0 && left < last) { last = left; steps++; }
            }
            Thread.sleep(100);
        }
        // With a two-second mute, at least two decreasing values must have been seen, and the
        // smallest must be at most 1000.
        assertTrue("counted down: " + steps, steps >= 2 && last <= 1000);
        // After unmuting, the first pending countdown event must hold -1, and the ringer and the
        // saved level 6 must be back.
        assertEquals("countdown ends with -1", -1L, posted(BabyPhone.EventType.AUDIO_MUTE_TEMPORARILY).get(0));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals("volume back", 6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
