/*
 * Runs the app's controller against a test-held socket on the loopback address: once as sender,
 * where the app accepts the test's connection, and once as receiver, where it connects to a
 * ServerSocket the test holds. Peer frames the byte stream, answers each 3 byte with a 2 and skips
 * frames until the one awaited. posted polls AppSettings.pendingMessages for the events the app
 * posts. setUp picks a free port and fixes ports, host and interface in AppSettings,
 * startController wires a Robolectric-built ControllerService into the binding before the app
 * starts it, and tearDown stops the service.
 */
package com.torvofen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.torvofen.BabyPhone.EventType;
import app.crypto.PipeCipher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Wi-Fi mode sessions on 127.0.0.1 (on a free port in place of 8257, which other tests' hosts may hold): one side is the app (AppSettings.startController and the
 * ControllerService), the other a raw socket speaking the link protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSessionTest {
    /**
     * Static so that connect and both tests share the port setUp chose; setUp sets it anew for
     * each test.
     */
    static int port;

    /** A raw peer: single bytes and [type][length][UTF-8 text] frames. */
    static final class Peer {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            // A 15 s read timeout makes an awaited frame that never comes fail the test with a
            // SocketTimeoutException instead of hanging.
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * Writes one frame: the type byte, the length of the UTF-8 bytes as a four-byte big-endian
         * int, and then the bytes. It is flushed so that the app receives it at once.
         */
        void send(int type, String text) throws IOException {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            out.write(type);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }

        /** Reads until the app closes the link. */
        void awaitClose() throws IOException {
            // read returns -1 only at the end of the stream, so this returns once the app has
            // closed its side; any bytes before that are dropped.
            while (in.read() != -1) {
            }
        }

        /**
         * A single byte 2, the same answer await gives to a 3.
         */
        void ack() throws IOException {
            out.write(2);
            out.flush();
        }

        /** Reads frames until one of the given type starts with the prefix; returns its text. */
        String await(int type, String prefix) throws IOException {
            while (true) {
                // Types 0, 10, 100 and 101 carry a length and a text, and every other byte stands
                // alone. Frames that do not match are read and dropped, so successive awaits must
                // ask in the order the app sends, and a frame passed over is lost to later awaits.
                int t = in.readUnsignedByte();
                if (t == 0 || t == 10 || t == 100 || t == 101) {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    String s = new String(b, StandardCharsets.UTF_8);
                    if (t == type && s.startsWith(prefix))
                        return s;
                } else if (t == 3) {
                    ack();
                }
            }
        }
    }

    ControllerService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.initialize(app);
        // events stay queued, not handed to an activity another test left behind
        AppSettings.setBabyPhone(null);
        AppSettings.isStopped = true;
        AppSettings.appVersion = "5.2";
        // Binding port 0 makes the system pick a free port. The socket is closed at once, and the
        // port is then used as the app's defaultPort and by connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        AppSettings.defaultPort = port;
        AppSettings.secondaryPort = 8258;
        AppSettings.tertiaryPort = 8259;
        AppSettings.customServerHost = "127.0.0.1";
        AppSettings.multicastNetworkInterface = "lo";
        AppSettings.pendingMessages.clear();
        PipeCipher.loadKey(null);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the service and then waits a second before the next test's setUp changes the
        // static settings again.
        AppSettings.stopControllerService(false);
        Thread.sleep(1000);
    }

    /** Starts a session the way the activity does, with the service the binding hands back. */
    void startController(boolean sender, String login) {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.isSender = sender;
        // The service is built and its binder registered first, so the bind the app makes in
        // startController receives this instance. The start intent recorded by that call is then
        // fed to onStartCommand by hand, and idling runs what it posted to the main looper.
        service = Robolectric.buildService(ControllerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControllerService.class), service.onBind(null));
        AppSettings.startController(login);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    static Peer connect() throws Exception {
        // Retries every 200 ms while the app's listening socket is not yet open. The attempt with
        // i = 51, the 52nd, rethrows, about ten seconds in.
        for (int i = 0; ; i++) {
            try {
                return new Peer(new Socket(InetAddress.getLoopbackAddress(), port));
            } catch (IOException e) {
                if (i > 50)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Waits until an event was posted (with the given data, if not null) and returns its data. */
    static Object posted(EventType event, Object data) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 s. A null data matches any event of that type,
        // and a null event object comes back as the empty string, so the result is never null.
        for (int i = 0; i < 300; i++) {
            synchronized (AppSettings.pendingMessages) {
                for (Object o : AppSettings.pendingMessages) {
                    android.os.Message m = ((MessageHolder) o).message;
                    if (m.what == event.ordinal() && (data == null || data.equals(m.obj)))
                        return m.obj == null ? "" : m.obj;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(event + " " + data + " not posted");
    }

    @Test
    public void senderListensAnswersTheHandshakeAndPeerCommands() throws Exception {
        // Sender side: the app listens on port, and the test connects as a receiver, acks, sends
        // the start frame with the version set in setUp and awaits the ready answer.
        startController(true, null);
        Peer receiver = connect();
        receiver.ack();
        receiver.send(100, "+ReceiverStart_5.2");
        receiver.await(100, "+ReceiverStart.ConnectionReady_0");

        receiver.send(0, "#24");
        // #24 is answered with dA_ followed by the seconds since the session started, parsed from
        // after the three-character prefix.
        long elapsed = Long.parseLong(receiver.await(0, "dA_").substring(3));
        assertTrue("seconds since the session start: " + elapsed, elapsed >= 0 && elapsed < 30);
        // aTM_1 is echoed back, and #10 must then report that same mode 1.
        receiver.send(0, "aTM_1");
        receiver.await(0, "aTM_1");
        receiver.send(0, "#10");
        assertEquals("aTM_1", receiver.await(0, "aTM_"));
        receiver.send(0, "#17");
        assertEquals(Boolean.TRUE, posted(EventType.VIDEO_TORCH_SWITCH_ON_OFF, Boolean.TRUE));

        // A command queued on the app side goes out to the peer as #19.
        AppSettings.enqueueControllerCommand("sendControlMessageSenderTorchDISABLED", null);
        receiver.await(0, "#19");

        // #12 makes the app post the logged-out toast and close the link, which awaitClose waits
        // for.
        receiver.send(0, "#12");
        posted(EventType.TOAST_SHORT, AppSettings.getString(com.belneto.wifibabymonitor.free.R.string.TOAST_RECEIVER_LOGGED_OUT));
        receiver.awaitClose();

        AppSettings.stopControllerService(false);
        posted(EventType.WIFI_BABY_MONITOR_MESSAGE, "WifiDirectCleanupOnStopController_false");
    }

    @Test
    public void receiverJoinsHandlesPeerMessagesAndReconnects() throws Exception {
        // Receiver side: the test listens on port before the app starts, and the backlog of 1
        // holds the app's connection until accept.
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            startController(false, "+ReceiverStart_5.2");
            Peer sender = new Peer(server.accept());
            // The app's first frame is the login text passed to startController.
            assertEquals("+ReceiverStart_5.2", sender.await(100, "+ReceiverStart_"));
            sender.ack();
            // #13 goes before the ready frame. After it, the app must send #10 and #20 to #23 in
            // this order, since await drops what it skips.
            sender.send(0, "#13");
            sender.send(100, "+ReceiverStart.ConnectionReady_0");
            for (String command : new String[]{"#10", "#20", "#21", "#22", "#23"})
                sender.await(0, command);
            posted(EventType.SET_CONTENT_VIEW_MAIN, null);
            posted(EventType.CONNECTION_ERROR_AUTOMATICALLY_RECONNECTED, null);

            // The battery text must become a Float event, and the temperature text is posted as
            // the string itself.
            sender.send(0, "b_0.5");
            assertEquals(0.5f, posted(EventType.SET_REMOTE_DEVICE_BATTERY_LEVEL, null));
            sender.send(0, "snT_21.5");
            posted(EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE, "21.5");
            sender.send(0, "#17");
            // torchState is read straight from AppSettings, polled every 100 ms up to 50 times.
            for (int i = 0; i < 50 && AppSettings.torchState != 1; i++)
                Thread.sleep(100);
            assertEquals(1, AppSettings.torchState);
            sender.send(0, "aTM_2");
            assertEquals(2, posted(EventType.AUDIO_UPDATE_TRANSMISSIONMODE, 2));

            // The timer request goes out as #24. The answer dA_90 must give a timer whose second
            // element lies 90 s before now, within 2 s: at time T ms, timer[1] is about T − 90000.
            AppSettings.enqueueControllerCommand("guiRequestTimerState", null);
            sender.await(0, "#24");
            sender.send(0, "dA_90");
            long[] timer = (long[]) posted(EventType.SET_TIMER_STATE, null);
            assertEquals(90, (System.currentTimeMillis() - timer[1]) / 1000, 2);

            // the link drops: the loss is reported, then the receiver comes back by itself
            sender.socket.close();
        }
        // Cleared so that the events awaited next come from the loss and the reconnection, not
        // from the first connection.
        AppSettings.pendingMessages.clear();
        posted(EventType.CONNECTION_ERROR_LOST_FOR_XX_SECONDS, null);
        // A new ServerSocket on the same port takes the app's reconnect, whose first frame is a
        // type 100 text beginning with 3_.
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            Peer sender = new Peer(server.accept());
            sender.await(100, "3_");
            posted(EventType.CONNECTION_ERROR_AUTOMATICALLY_RECONNECTED, null);

            AppSettings.pendingMessages.clear();
            // #12 from the sender must send the receiver back to the view for picking sender or
            // receiver.
            sender.send(0, "#12");
            posted(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null);
        }
    }
}
