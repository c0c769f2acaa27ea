/*
 * Round-trips one encrypted message through the real StreamReceiver. senderFrame encrypts with
 * PipeCipher in sender mode and wraps the result in a type-10 frame. receive switches to receiver
 * mode, resets the key status, sets its own password and collects what the callback gets.
 * PipeCipher's key and status are static, so each step sets the key just before using it and
 * tearDown clears it for the next test.
 */
package com.torvofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.crypto.PipeCipher;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** End-to-end encryption: a sender's encrypted frame read by the receiver's StreamReceiver. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /** Encrypts like ConnectionThread (sender side) and frames it as type 10. */
    private static byte[] senderFrame(String password, String text) throws Exception {
        AppSettings.isSender = true;
        PipeCipher.setKey(password);
        byte[] payload = new PipeCipher(null).encrypt(text.getBytes("UTF-8"));
        // The frame is a type byte, a 4-byte length in ByteBuffer's default big-endian order, then
        // the payload.
        return ByteBuffer.allocate(payload.length + 5).put((byte) 10).putInt(payload.length).put(payload).array();
    }

    /** The receiver sets its own password and reads the frame; returns what reached onFrame. */
    private static Vector<byte[]> receive(String password, byte[] frame) throws Exception {
        AppSettings.isSender = false;
        PipeCipher.resetStatus();
        PipeCipher.setKey(password);
        Vector<byte[]> frames = new Vector<>();
        // The latch is released by onEnd, so waiting on it means every onFrame call has been
        // recorded before frames is read.
        CountDownLatch end = new CountDownLatch(1);
        new StreamReceiver(new ByteArrayInputStream(frame), 0, new ReceiverCallback() {
            public void onEnd() { end.countDown(); }
            // A null frame is stored as an empty array, which is how the wrong-password case is
            // detected below.
            public void onFrame(byte[] f) { frames.add(f == null ? new byte[0] : f); }
            public void onPayload(byte[] p) { }
            public void onTypeByte(byte t) { }
            public void onProgress() { }
        });
        assertTrue(end.await(10, TimeUnit.SECONDS));
        return frames;
    }

    @org.junit.After
    public void tearDown() {
        PipeCipher.loadKey(null);
    }

    @Test
    public void samePasswordDecryptsAndAnotherAsksForThePasswordAgain() throws Exception {
        byte[] frame = senderFrame("monitor-pass", "aTM_2");
        // 5 header bytes, then a payload of 12 + 5 + 16 bytes: the 5 bytes of "aTM_2" plus 28
        // more, 38 in all.
        assertEquals(5 + 12 + 5 + 16, frame.length);

        Vector<byte[]> frames = receive("monitor-pass", frame);
        assertArrayEquals("aTM_2".getBytes("UTF-8"), frames.get(0));
        // Key status 1 is expected after a successful decryption with the matching password.
        assertEquals(1, PipeCipher.getKeyStatus());

        // Cleared so that only messages from the second, wrong-password read are searched.
        AppSettings.pendingMessages.clear();
        frames = receive("other-password", frame);
        assertEquals(0, frames.get(0).length);
        boolean dialog = false;
        for (Object o : AppSettings.pendingMessages)
            dialog |= ((MessageHolder) o).message.what == BabyPhone.EventType.SHOW_TRANSMITTER_AES_KEY_DIALOG.ordinal();
        assertTrue(dialog);
    }
}
