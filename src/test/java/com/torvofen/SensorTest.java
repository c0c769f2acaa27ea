/*
 * Sets up a fake ambient-temperature sensor and a USB device whose humidity reading comes from
 * YSensor. The test checks the sender's SessionThread fields and posted events, then feeds the
 * same values as text to a receiver SessionThread. SensorCache lists and selects sensors by type:
 * 1 for temperature and 2 for humidity, as the asserted lists show. SensorRegistry holds the
 * shared unit, listeners and lock, so the first test clears it at the end.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.yoctopuce.YoctoAPI.YSensor;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** An Android temperature sensor and a USB humidity sensor reach the sender's screen and, over "snT_"/"snH_", the receiver's. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    /**
     * Polls every 50 ms for up to 10 s and returns the last value even on timeout, so a failing
     * assertEquals shows what was actually seen.
     */
    static Object await(Supplier<Object> value, Object expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(value.get()) && System.currentTimeMillis() < end) Thread.sleep(50);
        return value.get();
    }

    static Object shown(BabyPhone.EventType type) {
        List<Object> l = VolumeMuteTest.posted(type);
        // The most recent posted value of that event type, or null if none was posted.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    @Test
    public void readingsInCelsiusAndFahrenheitOnBothSides() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSettings.appContext = ctx;
        AppSettings.isSender = true;
        AppSettings.setBabyPhone(null); // events stay pending where the test reads them
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor t = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(t).setName("T");
        shadowOf(sm).addSensor(t);
        UsbDevice meteo = new UsbDevice.Builder("/dev/bus/usb/001/002", 9440, 24, 0, 0, 0, "Yoctopuce", "Yocto-Meteo", "1.0",
                new UsbConfiguration[0], "METEOMK1-00001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String pkg) {
                        return "METEOMK1-00001";
                    }
                });
        // The serial reader returns the serial the device was built with, and YSensor.set stores
        // the humidity under that serial with ".humidity" appended.
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(meteo, true);
        YSensor.set("METEOMK1-00001.humidity", 47.2);
        SensorRegistry.setTemperatureUnit(1, false);

        SessionThread sender = new SessionThread();
        new RegisterListenerThread(sender).start();
        Vector temperatures = SensorCache.getSensors(ctx, 1);
        assertEquals(Arrays.asList("T", "Yocto-Meteo"), temperatures);
        assertEquals(Arrays.asList("Yocto-Meteo"), SensorCache.getSensors(ctx, 2));
        assertTrue(SensorCache.selectSensor(1, "T", false));
        assertTrue(SensorCache.selectSensor(2, "Yocto-Meteo", false));

        Supplier<Object> temperature = () -> {
            // Each poll sends a fresh 21.3 reading, so the shown value is recomputed after the
            // unit changes.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(t).setValues(new float[] {21.3f}).build());
            return sender.temperatureValue;
        };
        // The expected strings match rounding to the nearest half: 21.3 gives 21.5, 47.2 gives
        // 47.0, and 21.3 × 1.8 + 32 = 70.34 gives 70.5.
        assertEquals("21.5\u00B0C", await(temperature, "21.5\u00B0C"));
        assertEquals("21.5\u00B0C", shown(BabyPhone.EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE));
        assertEquals("47.0%", await(() -> sender.humidity, "47.0%"));
        SensorRegistry.setTemperatureUnit(2, false);
        assertEquals("70.5\u00B0F", await(temperature, "70.5\u00B0F"));

        AppSettings.isSender = false;
        AppSettings.setBabyPhone(null); // events stay pending where the test reads them
        AppSettings.pendingMessages.clear();
        SessionThread receiver = new SessionThread();
        receiver.messageQueue = new Vector();
        receiver.running = true;
        receiver.start();
        // The receiver gets the sender's "snT_" and "snH_" messages directly and posts the text
        // after each prefix.
        receiver.messageQueue.add("snT_70.5\u00B0F");
        receiver.messageQueue.add("snH_47.0%");
        assertEquals("70.5\u00B0F", await(() -> shown(BabyPhone.EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE), "70.5\u00B0F"));
        assertEquals("47.0%", await(() -> shown(BabyPhone.EventType.SENSOR_MEASUREMENT_RELATIVE_HUMIDITY), "47.0%"));
        receiver.running = false;
        // The registry is static, so its listeners are cleared so that later tests start without
        // them.
        SensorRegistry.listeners.clear();
        SensorRegistry.releaseIdleSensors();
    }

    @Test
    public void anUnknownSensorTypeLeavesTheSensorLockFree() {
        try {
            // Type 3 is neither of the types used above; a RuntimeException from the run is
            // allowed, and the lock must be free either way.
            new SensorSelectThread(3, null).run();
        } catch (RuntimeException expected) {
        }
        assertFalse(SensorRegistry.lock.isLocked());
    }
}
