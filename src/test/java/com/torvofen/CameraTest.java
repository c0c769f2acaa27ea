/*
 * Checks the camera path in two halves. First, the release build's CameraHolder opens nothing.
 * Then a camera opened directly feeds 640x480 NV21 preview frames to VideoStreamer, which makes
 * JPEG packets; its own onFrame decodes them into the bitmap posted for the receiver. sendAndShow
 * is that round trip, reused for the colour, night-mode and rotated cases while settings change on
 * one running session. Finally a CameraHolder built by hand around that camera switches the torch.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Process;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera is the full build's: this build opens none. Behind that gate, with a camera supplied, a
 * preview frame is sent as JPEG and shown on the receiver, in colour and in night mode, rotated by the
 * camera's orientation; the torch switches on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /** A 640x480 NV21 frame: luma 200 on the left half, 50 on the right, no colour. */
    static byte[] frame() {
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so 640
        // * 480 * 3 / 2 = 460800 bytes; chroma of 128 everywhere leaves every pixel grey.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, 640 * 480, f.length, (byte) 128);
        // i % 640 is the column, so columns 0 to 319 get luma 200 and columns 320 to 639 get 50,
        // on every row.
        for (int i = 0; i < 640 * 480; i++) f[i] = (byte) (i % 640 < 320 ? 200 : 50);
        return f;
    }

    /** Pushes frames until the streamer has a JPEG, then shows it on a receiver's streamer. */
    static Bitmap sendAndShow(Camera camera, VideoStreamer streamer) throws Exception {
        // Clearing first makes the loop wait for a packet made during this call, with the current
        // settings.
        streamer.packets.clear();
        long end = System.currentTimeMillis() + 10000;
        while (streamer.packets.isEmpty() && System.currentTimeMillis() < end) {
            // Frames are pushed every 50 ms for up to 10 s because encoding happens on the
            // streamer's encoder thread; if no packet appears, lastElement below throws.
            shadowOf(camera).invokePreviewCallback(frame());
            Thread.sleep(50);
        }
        AppSettings.setBabyPhone(null); // events stay pending where the test reads them
        AppSettings.pendingMessages.clear();
        // The newest packet goes to the same streamer's onFrame in place of a receiver, and the
        // decoded bitmap arrives as a VIDEO_SHOW_BITMAP event.
        streamer.onFrame((byte[]) streamer.packets.lastElement());
        List<Object> shown = VolumeMuteTest.posted(BabyPhone.EventType.VIDEO_SHOW_BITMAP);
        return (Bitmap) shown.get(0);
    }

    static int luma(Bitmap b, int x, int y) {
        // The frames carry no colour, so the red channel alone gives the grey level.
        return Color.red(b.getPixel(x, y));
    }

    @Test
    public void previewFrameToReceiverNightModeRotationTorch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        assertFalse(AppSettings.isDebugBuild);
        // Both calls run before the test's own Camera.open, so the gate is shown to hold even with
        // camera info registered and the permission granted.
        assertNull("no camera in this build", CameraHolder.open(app, 0));
        assertEquals(0, CameraHolder.getNumberOfCameras());

        AppSettings.appContext = app;
        AppSettings.isSender = true;
        boolean wasStopped = AppSettings.isStopped;
        AppSettings.isStopped = true;
        AppSettings.cameraOrientation = 0;
        Camera camera = Camera.open(0);
        VideoStreamer streamer = new VideoStreamer(0, null, 0, "0000");
        // A 320x240 limit halves the 640x480 frame, so the bright/dark boundary moves to x = 160;
        // x = 80 is in the bright half and x = 240 in the dark half.
        streamer.maxWidth = 320;
        streamer.maxHeight = 240;
        streamer.jpegQuality = 90;
        streamer.frameIntervalMillis = 1;
        streamer.previewDurationMillis = 60000;
        streamer.resolution = "320x240";
        streamer.beginSession();
        camera.setPreviewCallback(streamer);

        Bitmap colour = sendAndShow(camera, streamer);
        assertEquals("the encoder runs in the background", Process.THREAD_PRIORITY_BACKGROUND, Process.getThreadPriority((int) streamer.encoder.getId()));
        assertEquals("its starter does not", 0, Process.getThreadPriority(Process.myTid()));
        assertEquals(320, colour.getWidth());
        assertEquals(240, colour.getHeight());
        assertTrue(luma(colour, 80, 120) > 180 && luma(colour, 240, 120) < 60);

        streamer.grayscale = true;
        Bitmap night = sendAndShow(camera, streamer);
        // Night mode is expected to keep the 200 region above 240 and lift the 50 region into the
        // range 100 to 160, not to copy the luma unchanged.
        assertTrue("brightest stays white: " + luma(night, 80, 120), luma(night, 80, 120) > 240);
        assertTrue(luma(night, 240, 120) > 100 && luma(night, 240, 120) < 160);

        streamer.grayscale = false;
        AppSettings.cameraOrientation = 90;
        Bitmap rotated = sendAndShow(camera, streamer);
        // At orientation 90 the 320x240 image becomes 240x320, and the frame's left half becomes
        // the top half: (120, 80) is bright and (120, 240) is dark.
        assertEquals(240, rotated.getWidth());
        assertTrue("left half is now on top", luma(rotated, 120, 80) > 180 && luma(rotated, 120, 240) < 60);
        streamer.shutdown();
        // AppSettings is static and shared with the other tests, so the overridden flag is put
        // back.
        AppSettings.isStopped = wasStopped;

        AppSettings.isSender = false;
        Camera.Parameters p = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setSupportedFlashModes("torch", "off");
        camera.setParameters(p);
        CameraHolder holder = new CameraHolder();
        holder.camera = camera;
        // open returns null in this build, so the holder is assembled from the camera already
        // opened, with a fair lock.
        holder.lock = new ReentrantLock(true);
        assertTrue(holder.setTorch(true));
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals(1, AppSettings.torchState);
    }
}
