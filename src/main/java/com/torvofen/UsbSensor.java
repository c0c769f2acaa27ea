/*
 * Reads a USB sensor through the Yoctopuce YAPI library. tryStart sets up the library, attaches a
 * reader for the device and starts a polling thread that every six seconds passes the current
 * value of the connected YSensor to SensorRegistry, or null when reading fails. connect must set
 * the connection before values flow; until then the thread only sleeps. doStop ends the polling
 * loop and detaches the reader.
 */
package com.torvofen;

import android.hardware.usb.UsbDevice;

import com.yoctopuce.YoctoAPI.YAPI;
import com.yoctopuce.YoctoAPI.YAPI_Exception;
import com.yoctopuce.YoctoAPI.YSensor;

public final class UsbSensor extends LifecycleTask {

    private YSensor connection = null;

    private UsbDevice device;
    protected String suffix;
    private PollingThread pollThread;
    private final class PollingThread extends Thread {
        /**
         * Volatile so the false written by doStop is seen by the polling thread; the loop ends
         * after its current sleep, up to six seconds later.
         */
        volatile boolean running = true;

        PollingThread() {
            start();
        }

        @Override
        public final void run() {

            while (running) {
                final UsbSensor sensor = UsbSensor.this;
                // Read once per round so a connect call during the round cannot switch sensors
                // between the null check and the read.
                final YSensor conn = sensor.connection;
                if (conn != null) {
                    try {
                        SensorRegistry.onSensorValue(sensor, conn.get_currentValue());
                    } catch (YAPI_Exception e) {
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
        // Returns false without attaching or starting a thread when the library cannot be set up.
        if (!UsbSensorScanner.initYoctoLibrary())
            return false;

        YAPI.AttachReader(device, this);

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

        YAPI.DetachReader(device, this);
    }

    /**
     * The sensor is looked up by the given URL with this sensor's suffix appended; a null URL
     * keeps the current connection.
     */
    public final void connect(final String urlString) {
        if (urlString != null) {
            connection = YSensor
                    .FindSensor(new StringBuilder(urlString).append(suffix).toString());
        }
    }
}
