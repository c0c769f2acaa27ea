/*
 * Drives a SessionThread as sender from a synthetic microphone tone whose loudness the test sets
 * through amplitude, and copies each packet of its audio transmitter into a second AudioChannel
 * that acts as the receiver's speaker, whose played samples PcmTrackShadow collects. The first
 * test switches amplitude between quiet and loud in transmission mode 1 and then mode 2, checking
 * when the transmitter exists. The second calls applyTransmissionMode with 3 and 4 on a sender and
 * with 3 and 1 on a receiver, checking the music volume and the receiver's pipeline. tearDown
 * restores the shared AppSettings fields the tests change.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The sender's level monitor starts the audio stream after a loud passage and, in voice-activated
 * mode, stops it after a quiet one; always-on keeps it. The stream is played on the receiver's speaker.
 * Talk-back turns the direction round.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
public class VoiceActivationTest {

    /**
     * Volatile so that each level the test writes is seen by the supplier handed to micTone,
     * wherever that supplier is called.
     */
    static volatile int amplitude;
    /**
     * Captured when JUnit creates the instance for each test, before the test changes them, and
     * put back in tearDown.
     */
    final boolean wasStopped = AppSettings.isStopped;
    final int port = AppSettings.secondaryPort;
    SessionThread sender;
    AudioChannel speaker;

    /** Carries the sender's packets to the receiver's channel for the given time. */
    void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Reads audioTransmitter anew on every round, since the level monitor creates and
            // drops it during pumping. With no channel or no packet waiting, the loop sleeps 10 ms
            // instead of spinning.
            AudioChannel c = sender.audioTransmitter;
            byte[] p = c == null ? null : c.peekPacket();
            if (p != null) speaker.onFrame(p);
            else Thread.sleep(10);
        }
    }

    /**
     * Counts samples whose magnitude exceeds 4000, which tells the loud tone from the quiet one in
     * what the speaker played.
     */
    static int loudSamples(short[] s) {
        int n = 0;
        for (short v : s) if (Math.abs(v) > 4000) n++;
        return n;
    }

    @After
    public void tearDown() {
        AppSettings.isStopped = wasStopped;
        AppSettings.secondaryPort = port;
        // Removes the tone source, so that a later test's recording does not read this test's
        // amplitude.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void voiceActivatedAndAlwaysOn() throws Exception {
        AudioPathTest.micTone(() -> amplitude);
        AppSettings.isSender = true;
        AppSettings.isStopped = true;
        AppSettings.audioMicBoostMultiplier = 1;
        AppSettings.secondaryPort = 0;
        sender = new SessionThread();
        sender.messageQueue = new Vector();
        // The control connection has no peer, so it is marked acknowledged by hand.
        sender.connection = new ReceiverConnection(0, false, sender, 0, null, "controlTransmitter");
        sender.connection.gotAck = true;
        sender.transmissionMode = 1;
        sender.running = true; // the channel lives while its session runs
        // The speaker starts recording before the monitor starts. The result of this first take is
        // dropped, so the later take counts only what was played after it.
        speaker = new AudioChannel(0, false, null, 0, null, null);
        speaker.startRecording();
        PcmTrackShadow.take();
        amplitude = 200;
        sender.startAudioLevelMonitor();
        pump(1000);
        // After one second at amplitude 200, the sender must still have no transmitter.
        assertNull("quiet sends nothing", sender.audioTransmitter);

        amplitude = 12000;
        pump(2500);
        assertTrue("loud passage streamed", sender.audioStarted);
        assertTrue("and played", loudSamples(PcmTrackShadow.take()) > 2000);
        amplitude = 200;
        // Five quiet seconds are pumped so that, in mode 1, the monitor stops the stream before
        // the check.
        pump(5000);
        assertNull("stopped after a quiet passage", sender.audioTransmitter);
        assertTrue(!sender.audioStarted);

        // Mode 2 is set through the field. After the same loud-then-quiet sequence, the
        // transmitter must remain.
        sender.transmissionMode = 2;
        amplitude = 12000;
        pump(1000);
        amplitude = 200;
        pump(5000);
        assertNotNull("always-on keeps streaming", sender.audioTransmitter);
        // Stops the processor, detaches it from AudioDispatcher, stops the speaker's worker and
        // the audio, and then ends the session, so that no audio loop of this test keeps running.
        sender.audioProcessor.running = false;
        AudioDispatcher.removeListener(sender.audioProcessor);
        speaker.worker.running = false;
        sender.stopAudio(false);
        sender.running = false;
    }

    @Test
    public void talkBackPlaysTheParentsAtFullVolumeAndForwardsTheirMicrophone() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Initialised with only the AudioManager; VolumeMuteTest passes its NotificationManager as
        // the second argument.
        VolumeController.init(am, null);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AppSettings.isSender = true;
        sender = new SessionThread();
        sender.messageQueue = new Vector();
        sender.transmissionMode = 1;
        // Mode 1 is set both in the field and through applyTransmissionMode before talk-back. The
        // assertions expect mode 3 to raise the music stream from 5 to 15, and mode 4 to restore
        // mode 1 and volume 5.
        sender.applyTransmissionMode(1);
        sender.applyTransmissionMode(3);
        assertEquals("the sender plays the parents at full volume", 15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        sender.applyTransmissionMode(4);
        assertEquals("then goes back to its mode", 1, sender.transmissionMode);
        assertEquals("and volume", 5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // On a receiver, mode 3 installs an AudioForwarder as audioPipeline and mode 1 removes it.
        AppSettings.isSender = false;
        SessionThread receiver = new SessionThread();
        receiver.applyTransmissionMode(3);
        assertTrue("the receiver's microphone goes to the sender", receiver.audioPipeline instanceof AudioForwarder);
        receiver.applyTransmissionMode(1);
        assertNull(receiver.audioPipeline);
    }
}
