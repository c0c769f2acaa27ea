/*
 * Owns one opened Android camera and runs as a background thread that polls every 250 ms to apply
 * deferred work. open() checks the camera permission, opens the camera, aligns the stored torch
 * state with it and starts the thread. startPreview, stopPreview, setPreviewCallback, setTorch,
 * setPreviewSurface and closeCamera change the camera under one fair reentrant lock, which the
 * polling loop also holds for each tick, so their camera calls are serialized. A preview callback
 * set before a forced startPreview is kept pending and applied by the loop. An attached callback
 * locks the preview against the standby timeout and against unforced stops.
 */
package com.torvofen;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class CameraHolder extends Thread {
    /**
     * Fair lock guarding every field below; it is reentrant because run(), open(),
     * setPreviewCallback and setTorch call other locking methods while already holding it.
     */
    ReentrantLock lock;
    /**
     * Wall-clock deadline in milliseconds after which run() stops the preview; -1 disables the
     * timeout.
     */
    long autoOffTime;
    boolean running;
    /**
     * Set only by a forced startPreview; until then callbacks stay pending and unforced
     * startPreview calls do nothing.
     */
    boolean started;
    /**
     * True while a preview callback is attached; it blocks the standby stop in run() and any
     * unforced stopPreview.
     */
    boolean locked;
    /**
     * Tracks whether camera.startPreview has run, so start and stop events are posted once per
     * transition.
     */
    boolean previewing;
    boolean keepOn;
    Camera camera;
    /**
     * Callback waiting for started to become true; run() applies it and then clears it.
     */
    Camera.PreviewCallback previewCallback;

    /**
     * Once started, attaching a callback sets locked and makes sure the preview runs. Detaching
     * clears locked and, when a standby time is configured or keepOn is set, schedules the stop
     * 500 ms later; otherwise the existing deadline is left as it is. Before started, the callback
     * is only stored for run() to apply.
     */
    public final void setPreviewCallback(Camera.PreviewCallback pc) {
        this.lock.lock();
        try {
            if (this.camera != null) {
                if (this.started) {
                    if (pc != null) {
                        this.locked = true;
                        try {
                            // Failures to start the preview are ignored, so the callback is still
                            // set.
                            startPreview(false);
                        }
                        catch (Exception ex) {
                        }
                    }
                    if (this.camera != null)
                        this.camera.setPreviewCallback(pc);
                    if (pc == null) {
                        this.locked = false;
                        // delay to stop camera
                        if (AppSettings.videoSenderPreviewStandbyAfterTimeInSeconds > 0 ||
                                this.keepOn) {
                            // Example: detached at time T, run() stops the preview on its first
                            // tick after T + 500 ms, provided nothing relocks it.
                            this.autoOffTime = System.currentTimeMillis() + 500;
                        }
                    }
                }
                else {
                    this.previewCallback = pc;
                }
            }

        } catch (RuntimeException ex) {
        }
        this.lock.unlock();
    }


    /**
     * Starts the preview when the holder is started or forced is true, and posts
     * VIDEO_CAMERA_PREVIEW_START only on the idle-to-previewing transition. Every accepted call
     * rearms the standby timer, even if the preview was already running.
     */
    public final void startPreview(boolean forced) {
        this.lock.lock();
        try {
            if (forced || this.started) {
                if (this.camera != null) {
                    if (!this.previewing) {
                        this.camera.startPreview();
                        this.previewing = true;
                        BabyPhone.EventType _e = BabyPhone.EventType.VIDEO_CAMERA_PREVIEW_START;
                        AppSettings.removePendingMessages(_e);
                        com.torvofen.SessionThread.postMessage(_e,
                                null, false);
                    }
                }

                // Example: a standby of 30 seconds sets the deadline to now + 30,000 ms; a value
                // of zero or less disables auto-off.
                if (AppSettings.videoSenderPreviewStandbyAfterTimeInSeconds > 0)
                    this.autoOffTime = System.currentTimeMillis() +
                            (1000 * AppSettings.videoSenderPreviewStandbyAfterTimeInSeconds);
                else
                    this.autoOffTime = -1;
                // Only a forced call marks the holder started, which lets run() apply a pending
                // callback and makes later unforced calls effective.
                if (forced) {
                    this.started = true;
                }
            }
        } catch (RuntimeException ex) {
        }
        this.lock.unlock();
    }


    /**
     * Stops a running preview unless a callback has locked it; force overrides the lock. Stopping
     * posts VIDEO_CAMERA_PREVIEW_STOP and cancels the standby deadline.
     */
    public final void stopPreview(boolean force) {
        this.lock.lock();
        try {
            if (this.camera != null) {
                if (this.previewing) {
                    if (force || !this.locked) {
                        this.camera.stopPreview();
                        this.previewing = false;
                        BabyPhone.EventType _e = BabyPhone.EventType.VIDEO_CAMERA_PREVIEW_STOP;
                        AppSettings.removePendingMessages(_e);
                        com.torvofen.SessionThread.postMessage(_e,
                                null, false);
                        this.autoOffTime = -1;
                    }
                }
            }
        } catch (RuntimeException ex) {
        }
        this.lock.unlock();
    }

    /**
     * Writes the facing into AppSettings.isAlarmPending (true for the front camera). Writes the
     * orientation in degrees into cameraOrientation.
     */
    @TargetApi(9)
    private static void readCameraInfo(int i)
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(i, cameraInfo);
        AppSettings.isAlarmPending = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        AppSettings.cameraOrientation = cameraInfo.orientation;
    }

    static int getNumberOfCameras() {
        if (AppSettings.isDebugBuild)
        {
            // Looks up Camera.getNumberOfCameras reflectively; any reflective failure falls back
            // to reporting one camera.
            try {
                Class<?> c = Class.forName("android.hardware.Camera");
                Method m = c.getMethod("getNumberOfCameras");
                if (m != null) {
                    return (Integer) m.invoke(null);
                }
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (SecurityException e) {
            }
            return 1;
        }
        return 0;
    }

    public static CameraHolder open(Context context, int cameraId) {
        // Without the camera permission, the camera is marked unavailable and null is returned; a
        // negative id is retried as camera 0.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            AppSettings.isCameraAvailable = false;
            return null;
        }
        else if (cameraId < 0) return open(context, 0);

        Camera camera = null;

        if (AppSettings.isDebugBuild) {
            if (cameraId >= 0) {
                try {
                    Class<?> c = Class.forName("android.hardware.Camera");
                    // Opens the requested camera by id through reflection and, on success, records
                    // its facing and orientation; any failure leaves camera null for the fallback
                    // below.
                    Method m = c.getMethod("open", Integer.TYPE);
                    if (m != null) {
                        camera = (Camera) m.invoke(null, cameraId);

                        if (camera != null)
                            readCameraInfo(cameraId);
                    }
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                } catch (RuntimeException ex) {
                }
            }
            if (camera == null) {
                try
                {
                    // Camera.open() with no id opens the first back-facing camera; readCameraInfo
                    // is not called on this path, so earlier orientation values remain.
                    camera = Camera.open();
                } catch (RuntimeException ex) {
                    camera = null;
                }
            }
        }

        if (camera != null) {
            AppSettings.isCameraAvailable = true;
            CameraHolder cameraHolder = new CameraHolder();
            cameraHolder.previewCallback = null;
            cameraHolder.camera = camera;
            cameraHolder.running = true;
            cameraHolder.autoOffTime = -1;
            cameraHolder.locked = false;
            cameraHolder.previewing = false;
            cameraHolder.keepOn = false;
            cameraHolder.started = false;
            // The lock is created before start(), so run() finds it set.
            cameraHolder.lock = new ReentrantLock(true);
            ReentrantLock lock = cameraHolder.lock;
            // Held while syncing the torch; setTorch takes it again reentrantly.
            lock.lock();
            // torch state: 1 = on, 0 = off, -1 = not available
            if (cameraHolder.camera != null) {
                final android.hardware.Camera.Parameters params = cameraHolder.camera.getParameters();
                if (params != null) {
                    List<String> _supportedFlashList = params.getSupportedFlashModes();
                    if (_supportedFlashList != null && _supportedFlashList.contains(
                            android.hardware.Camera.Parameters.FLASH_MODE_TORCH) &&
                            _supportedFlashList.contains(
                                    android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
                        // When torch and off are both supported, a stored on or off state is
                        // pushed to the camera; any other stored state is replaced by the flash
                        // mode the camera reports.
                        if (AppSettings.torchState == 1 ||
                                AppSettings.torchState == 0) {
                            if (AppSettings.torchState == 1)
                                cameraHolder.setTorch(true);
                            else if (AppSettings.torchState == 0)
                                cameraHolder.setTorch(false);
                        } else {
                            String flashMode = params.getFlashMode();
                            if (flashMode != null) {
                                if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
                                    AppSettings.setTorchState(0);
                                else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
                                    AppSettings.setTorchState(1);
                                else
                                    AppSettings.setTorchState(-1);
                            } else
                                AppSettings.setTorchState(-1);
                        }
                    } else {
                        // -1 when the camera cannot switch between torch and off.
                        AppSettings.setTorchState(-1);
                    }
                } else {
                    AppSettings.setTorchState(-1);
                }
            } else {
                AppSettings.setTorchState(-1);
            }
            lock.unlock();
            // The thread starts only after every field is initialized and the lock is released.
            cameraHolder.start();
            return cameraHolder;
        } else {
            AppSettings.isCameraAvailable = camera != null;
            return null;
        }
    }

    // Shows the preview on the given surface (null detaches it).
    public final void setPreviewSurface(SurfaceHolder holder) {
        this.lock.lock();
        try {
            // I/O failures while attaching the surface are ignored.
            if (this.camera != null)
                this.camera.setPreviewDisplay(holder);
        } catch (IOException ex) {
        }
        this.lock.unlock();
    }

    // Stops the preview and detaches any preview callback, applied or pending.
    public final void closeCamera(boolean force) {
        // stopPreview takes the lock itself; with force false, a callback-locked preview keeps
        // running, and locked is cleared only afterwards.
        stopPreview(force);
        this.lock.lock();
        if (this.camera != null)
            this.camera.setPreviewCallback(null);
        this.previewCallback = null;
        this.locked = false;
        this.lock.unlock();
    }

    /**
     * Sets the flash to torch or off when the camera lists that mode, then makes sure the preview
     * runs if started, rearms the standby timer and records the new torch state. Returns false
     * when there is no camera, no parameters, the mode is unsupported or a runtime error occurs.
     */
    public final boolean setTorch(boolean enable) {
        this.lock.lock();
        try {
            if (this.camera != null) {

                Camera.Parameters params = this.camera.getParameters();
                if (params != null) {
                    String mode = enable ? android.hardware.Camera.Parameters.FLASH_MODE_TORCH :
                            android.hardware.Camera.Parameters.FLASH_MODE_OFF;
                    List<String> _supportedFlashList =
                            params.getSupportedFlashModes();
                    if (_supportedFlashList != null && _supportedFlashList.contains(
                            mode)) {
                        params.setFlashMode(mode);
                        this.camera.setParameters(params);
                        try {
                            startPreview(false);
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        if (enable)
                            AppSettings.setTorchState(1);
                        else
                            AppSettings.setTorchState(0);
                        // This early return skips the unlock at the end, so the lock is released
                        // here.
                        this.lock.unlock();
                        return true;
                    }
                }
            }
        } catch (RuntimeException ex) {
        }
        this.lock.unlock();
        return false;
    }

    @Override
    public final void run() {
        // Each tick stops an expired, unlocked preview and then applies any pending callback,
        // holding the lock for the whole tick.
        while (this.running) {
            lock.lock();
            // auto stop preview
            if (this.autoOffTime != -1 &&
                    System.currentTimeMillis() > this.autoOffTime &&
                    this.camera != null) {
                // While locked, the deadline is kept, so the check repeats each tick until the
                // callback is detached.
                if (!this.locked) {
                    stopPreview(false);
                    this.autoOffTime = -1;
                }
            }

            // apply a pending preview callback once started
            if (this.previewCallback != null && this.started) {
                if (!this.locked) {
                    // callback + preview
                    setPreviewCallback(this.previewCallback);
                }
                // Cleared either way: a pending callback that meets locked is dropped, and when
                // started setPreviewCallback does not clear this field itself.
                this.previewCallback = null;
            }
            lock.unlock();
            try {
                // Poll period; an interrupt only shortens one sleep.
                sleep(250);
            } catch (InterruptedException ex2) {
            }
        }
    }
}
