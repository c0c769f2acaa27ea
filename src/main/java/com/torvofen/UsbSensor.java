package com.torvofen;

import android.hardware.usb.UsbDevice;

public final class UsbSensor extends LifecycleTask {

    private w3.n_2 connection = null;

    private UsbDevice device;
    protected String suffix;
    private PollingThread pollThread;
    private final class PollingThread extends Thread {
        volatile boolean running = true;

        PollingThread() {
            start();
        }

        @Override
        public final void run() {

            while (running) {
                final UsbSensor sensor = UsbSensor.this;
                final w3.n_2 conn = sensor.connection;
                if (conn != null) {
                    try {
                        SensorRegistry.onSensorValue(sensor, conn.e());
                    } catch (w3.c_2 e) {
                        SensorRegistry.onSensorValue(sensor, null);
                    }
                }

                try {
                    Thread.sleep(6000l);
                } catch (InterruptedException e1) {
                    // sleep interruption
                    e1.printStackTrace();
                }
            }
        }

    }

    UsbSensor(final String usbDeviceName, final UsbDevice usbDevice, final int sensorValue,
            final String str) {
        super(usbDeviceName);
        device = usbDevice;
        value = sensorValue;
        suffix = str;
    }

    @Override
    protected final boolean tryStart() {
        if (!UsbSensorScanner.initYoctoLibrary())
            return false;

        w3.b_2.y(device, this);

        this.pollThread = new PollingThread();
        return true;
    }

    @Override
    protected final void doStop() {
        // stop polling thread
        if (pollThread != null) {
            pollThread.running = false;
            pollThread = null;
        }

        w3.b_2.z(device, this);
    }

    public final void connect(final String urlString) {
        if (urlString != null) {
            connection = w3.n_2
                    .d(new StringBuilder(urlString).append(suffix).toString());
        }
    }
}
