/*
 * Runs an end-to-end session between two app instances on loopback. startSender launches a
 * separate JVM running start.StartApp, with a generated PCM file as its microphone and a
 * comma-separated script of taps, and writes that process's output to a log that senderShows
 * polls. The receiver is a StartApp.Phone inside this Robolectric test; receiverDoes drives it,
 * and receiverShows settles it and reads its reported screen texts. Audio the receiver plays is
 * collected by PcmTrackShadow and drained with take. Each test first needs port 8257 free and the
 * static screen state reset. Afterwards the sender process is killed, the cipher state is reset
 * and the controller service is stopped.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;


import app.crypto.PipeCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.belneto.wifibabymonitor.free.R;

import start.StartApp;

/**
 * Two phones on 127.0.0.1, each started from the launcher and driven as a user does: the sender is a second
 * process running the app's start (start.StartApp), the receiver is this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPhonesTest {
    /** The sender's taps up to its session screen: first-start dialogs, then sender in the Wi-Fi network. */
    static final String SENDING = "tap:button1,tap:button1,tap:buttonStartAsSender,tap:buttonStartAsSenderWifiMode";
    /** Then no battery-optimisation hint, and OK on the address to enter on the receiver (taps go to the topmost dialog). */
    static final String SENDER = SENDING + ",tap:button3,tapText:OK";
    /**
     * A path relative to the working directory. It holds the PCM input, every sender log, and the
     * output directories of both phones.
     */
    static final File DIR = new File("target/two-phones");

    /**
     * Stays null until startSender runs, so stop only kills a process that was actually started.
     */
    Process sender;
    /**
     * Static, so every sender started in this JVM writes a new log: sender-1.log, sender-2.log,
     * and so on.
     */
    static int senders;
    File senderLog;
    StartApp.Phone receiver;
    /**
     * Captured when each test instance is built, so stop can restore it after a test has
     * overwritten appVersion.
     */
    final String version = AppSettings.appVersion;

    @Before
    public void freePort() throws Exception {
        // the sender listens on 8257: wait until an earlier session in this JVM has let it go
        for (int i = 0; ; i++) {
            // Binding succeeds only when the port is free. The try block closes the socket again
            // at once, so the sender can take the port.
            try (ServerSocket s = new ServerSocket(8257)) {
                break;
            } catch (IOException e) {
                // Attempts 0 to 101 each sleep 200 ms after failing, about 20 s in all, before the
                // last failure is rethrown.
                if (i > 100) throw e;
                Thread.sleep(200);
            }
        }
        // Discards samples left by an earlier test, so a later take returns only this test's
        // playback.
        PcmTrackShadow.take();
        // the screen and events a new process starts with, not those of an earlier test's phone
        AppSettings.appContext = null; // the app initialises itself anew
        AppSettings.currentScreen = "pick_sender_receiver";
        AppSettings.isInMainSession = false;
        AppSettings.pendingMessages.clear();
    }

    @After
    public void stop() throws Exception {
        AppSettings.appVersion = version;
        // PipeCipher is reached through static calls. The encryption tests change its key and
        // status, which would otherwise carry into the next test.
        PipeCipher.loadKey(null);
        PipeCipher.resetStatus();
        // waitFor blocks until the killed process has exited, so its port and log are released
        // before the next test begins.
        if (sender != null) sender.destroyForcibly().waitFor();
        AppSettings.stopControllerService(false);
        // One more second of settling lets the receiver handle the stopped controller service.
        if (receiver != null) receiver.settle(1);
    }

    /** Starts the sender phone: its microphone hears 8 s of a quiet room, then a 440 Hz tone. */
    void startSender(String actions, int seconds) throws Exception {
        DIR.mkdirs();
        File wav = new File(DIR, "baby.pcm");
        // 8000 samples per second for 90 s, as 16-bit little-endian shorts: 720,000 samples, or
        // 1,440,000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(2 * 8000 * 90).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8000 * 90; i++)
            pcm.putShort((short) (i < 8000 * 8 ? 0 : 12000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        try (FileOutputStream out = new FileOutputStream(wav)) { out.write(pcm.array()); }
        // Pre-increment, so the first sender of the run writes sender-1.log.
        senderLog = new File(DIR, "sender-" + ++senders + ".log");
        // Reuses this JVM's java binary and class path. Standard error is merged into the log, so
        // senderShows sees everything the sender prints.
        sender = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"), "start.StartApp", "--mic", wav.getPath(),
                "--out", new File(DIR, "sender").getPath(), "--seconds", String.valueOf(seconds), "--actions", actions)
                .redirectErrorStream(true).redirectOutput(senderLog).start();
    }

    /** Waits until the sender's printed screens show the text. */
    String senderShows(String text, int seconds) throws Exception {
        // Polls five times a second for the given number of seconds, re-reading the whole log each
        // time. The log is returned so callers can check more text in it.
        for (int i = 0; i < seconds * 5; i++) {
            String log = new String(Files.readAllBytes(senderLog.toPath()), "UTF-8");
            if (log.contains(text)) return log;
            Thread.sleep(200);
        }
        // On timeout, the full log goes into the failure message.
        throw new AssertionError("the sender never showed " + text + ":\n" + new String(Files.readAllBytes(senderLog.toPath()), "UTF-8"));
    }

    /** The receiver phone, started from the launcher. */
    void startReceiver() throws Exception {
        receiver = new StartApp.Phone("127.0.0.1", null, null, new File(DIR, "receiver").getPath());
    }

    /** The receiver's user goes from the start screen to the sender's address and connects. */
    void receiverConnects(String address) throws Exception {
        // alerts first: a first start shows "What's new" and the agreement, which an earlier phone may have seen
        for (int i = 0; i < 2 && ShadowDialog.getShownDialogs().stream().anyMatch(android.app.Dialog::isShowing); i++)
            receiverDoes("tap:button1");
        // a phone that ran a session before offers a quick start of it
        android.view.View chooser = receiver.activity.findViewById(R.id.buttonNoQuickStartSelectStartMode);
        // findViewById returns null when the chooser is not in the current layout, so both the
        // null check and isShown are needed.
        if (chooser != null && chooser.isShown())
            receiverDoes("tap:buttonNoQuickStartSelectStartMode");
        receiverDoes("tap:buttonStartAsReceiver", "type:editTextSenderIP=" + address,
                "tap:buttonStartConnectToSenderByEnteredSenderIP");
    }

    /** Answers the session screen's speaker alert: the volume goes up to the maximum. */
    void receiverAnswersAlerts() throws Exception {
        String texts = receiver.report("session");
        // The maximum-volume answer is tapped by its text, and only when the speaker-off alert is
        // among the reported texts.
        if (texts.contains(receiver.activity.getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Off)))
            receiverDoes("tapText:" + receiver.activity.getString(R.string.ALERT_MAIN_Receiver_Start_Speaker_Warning_Volume_to_maximum));
    }

    /** The receiver's user acts, as the start does, half a second apart. */
    void receiverDoes(String... actions) throws Exception {
        for (String action : actions) {
            receiver.act(action);
            // Each action is followed by half a second of settling before the next one is sent.
            receiver.settle(0.5);
        }
    }

    /** Lets the receiver run until its screens show the text (or, with shown false, no longer show it). */
    String receiverShows(String text, int seconds, boolean shown) throws Exception {
        String texts = "";
        // At most the given number of one-second settles, each followed by a report. The match is
        // compared with shown, so with shown false the method returns once the text has gone.
        for (int i = 0; i < seconds; i++) {
            receiver.settle(1);
            texts = receiver.report("wait");
            if (texts.contains(text) == shown) return texts;
        }
        // The failure message carries the last reported texts.
        throw new AssertionError("the receiver " + (shown ? "never showed " : "kept showing ") + text + ":\n" + texts);
    }

    String receiverShows(String text, int seconds) throws Exception {
        return receiverShows(text, seconds, true);
    }

    @Test
    public void wifiSessionOpensOnBothAndTheBabyIsHeard() throws Exception {
        // The taps after SENDER lead the sender to the calibration message checked below. The
        // sender process runs for 60 s.
        startSender(SENDER + ",tap:button2,tap:button1,wait:10,tap:button1", 60);
        senderShows("Enter the following address on the receiver: 127.0.0.1", 120);
        senderShows("The microphone calibration is finished.", 60);
        // A one-second limit is enough because the calibration message is already in the log. The
        // sender's screen must also contain "| Baby".
        assertTrue(senderShows("Adjust microphone", 1).contains("| Baby"));

        startReceiver();
        receiverConnects("127.0.0.1");
        // The receiver counts as in session once its screen shows the noise and sensitivity text.
        receiverShows("Recorded noise and sensitivity", 30);
        assertEquals("main", AppSettings.currentScreen);
        assertEquals(receiver.activity.getString(R.string.TOAST_session_joined), ShadowToast.getTextOfLatestToast());

        // the session timer: the sender's session began when it started, well before the receiver joined
        ViewTimerText remote = receiver.activity.findViewById(R.id.timerLayoutReceiverTextRemote);
        ViewTimerText local = receiver.activity.findViewById(R.id.timerLayoutReceiverTextLocal);
        // A startTime of 0 means the timer is not set yet, so the loop waits up to 10 s. The
        // remote start must be more than 15,000 ms older than the local start.
        for (int i = 0; i < 10 && remote.startTime == 0; i++) receiver.settle(1);
        assertTrue(remote.startTime > 0 && remote.startTime < local.startTime - 15000);

        // the speaker starts at volume 0
        receiverAnswersAlerts();
        // Plays for 8 s of settling, then take drains everything the receiver played.
        receiver.settle(8);
        short[] played = PcmTrackShadow.take();
        int crossings = 0;
        long energy = 0;
        // Checks the last 8000 samples, one second at 8000 Hz. A 440 Hz tone crosses zero twice
        // per cycle, so 880 crossings are expected, plus or minus 20. This needs more than 8000
        // samples, because index i - 1 is read.
        for (int i = played.length - 8000; i < played.length; i++) {
            if ((played[i - 1] < 0) != (played[i] < 0)) crossings++;
            // Each short is promoted to int before multiplying. Even 32768 squared fits in an int,
            // and the sum goes into a long.
            energy += played[i] * played[i];
        }
        assertEquals(880, crossings, 20);
        // An unscaled copy of the amplitude-12000 tone would give an RMS near 8485. The check only
        // requires more than 5000.
        assertTrue(Math.sqrt(energy / 8000.) > 5000);

        // push to listen: the sender turns to always-on and says so; a second tap returns to voice activation
        ViewPush2Listen listen = receiver.activity.findViewById(R.id.buttonPush2Listen);
        receiverDoes("tap:buttonPush2Listen");
        // Waits up to 10 s for the listening flag to turn on after the first tap, then again for
        // it to turn off after the second tap.
        for (int i = 0; i < 10 && !listen.listening; i++) receiver.settle(1);
        assertTrue(listen.listening);
        receiverDoes("tap:buttonPush2Listen");
        for (int i = 0; i < 10 && listen.listening; i++) receiver.settle(1);
        assertFalse(listen.listening);
    }

    @Test
    public void aWrongAddressAndAnotherVersionEachEndWithTheirAlert() throws Exception {
        startReceiver();
        receiverConnects("127.0.0.2"); // no sender there
        // Up to 40 s for the connection-failed alert.
        receiverShows(receiver.activity.getString(R.string.ALERT_RECEIVER_CONNECT_TO_SENDER_IP_FAILED_Message), 40);

        startSender(SENDER, 30);
        senderShows("Enter the following address on the receiver", 120);
        // Only this JVM, the receiver, gets the changed version, so the two phones differ. stop
        // restores the value afterwards.
        AppSettings.appVersion = "0.1";
        receiverConnects("127.0.0.1");
        receiverShows(receiver.activity.getString(R.string.ALERT_VERSION_MISMATCH_Title), 30);
    }

    @Test
    public void aLostSenderIsAlertedAndReconnectsAndItsLeavingEndsTheSession() throws Exception {
        startSender(SENDER, 60);
        senderShows("Enter the following address on the receiver", 120);
        startReceiver();
        receiverConnects("127.0.0.1");
        receiverShows("Recorded noise and sensitivity", 30);

        // Killing the sender process in mid-session cuts the receiver's link.
        sender.destroyForcibly().waitFor();
        String lost = receiver.activity.getString(R.string.ALERT_CONNECTION_LOST_Title);
        receiverShows(lost, 40);
        // the sender phone starts again (the receiver, still trying, joins at once and closes its address
        // dialog), then its user answers the other dialogs, calibrates (the crying baby fails it: the sensitivity
        // is set by hand), and goes back to the main menu
        startSender(SENDING + ",wait:20,tap:button3,tap:button2,tap:button1,wait:10,tap:button3,tap:button1,back,tapText:" + receiver.activity.getString(R.string.ALERT_EXIT_Main_Menu), 20);
        // With shown false, this waits up to 90 s for the lost-connection alert to disappear. Only
        // then does it wait for the sender's logout alert.
        receiverShows(lost, 90, false);
        receiverShows(receiver.activity.getString(R.string.ALERT_SENDER_LOGOUT_Title), 60);
    }

    /** A sender whose user starts the calibration, then turns encryption on with a password; the receiver is asked for it. */
    void encryptedSenderAsksTheReceiver() throws Exception {
        startSender(SENDER + ",tapText:Start calibration,tap:button1,type:=monitor-pass,tap:button1,wait:2", 60);
        // The sender prints this marker after its final wait action, so the receiver starts only
        // once encryption is on.
        senderShows("== after wait:2", 120);
        startReceiver();
        receiverConnects("127.0.0.1");
        receiverShows(receiver.activity.getString(R.string.ALERT_END_TO_END_ENCRYPTION_SAME_PASSWORD_AS_SENDER_REQUIRED), 30);
    }

    @Test
    public void anEncryptedSessionOpensWithTheSendersPasswordAtTheFirstAsk() throws Exception {
        encryptedSenderAsksTheReceiver();
        // OK, the sender's password, then OK again.
        receiverDoes("tap:button1", "type:=monitor-pass", "tap:button1");
        receiverShows("Recorded noise and sensitivity", 30);
        assertEquals(receiver.activity.getString(R.string.TOAST_session_joined), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEncryptedSessionOpensOnlyWithTheSendersPassword() throws Exception {
        encryptedSenderAsksTheReceiver();
        // A wrong password must first produce the wrong-password alert. Entering the right one
        // afterwards must still open the session.
        receiverDoes("tap:button1", "type:=other-pass", "tap:button1");
        receiverShows(receiver.activity.getString(R.string.ALERT_END_TO_END_ENCRYPTION_CURRENT_PASSWORD_WRONG), 30);
        receiverDoes("tap:button1", "type:=monitor-pass", "tap:button1");
        receiverShows("Recorded noise and sensitivity", 30);
    }
}
