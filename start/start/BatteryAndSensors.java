/*
 * Provides a battery level and sensor readings for the app to read. battery sends a sticky intent,
 * so a receiver registered later for it gets the last one at once. sensor builds a sensor, adds it
 * to the shadow manager and keeps its value in a shared map. registerListener looks the value up
 * in that map and, once the parent has registered the listener, posts a single reading to the main
 * looper.
 */
package start;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's battery and its ambient temperature and relative humidity sensors, which
 * Robolectric's phone lacks. The battery is Android's sticky ACTION_BATTERY_CHANGED broadcast at the
 * given level. Each sensor, as an on-change sensor does, reports its value to a listener when it
 * registers.
 */
@Implements(SensorManager.class)
public class BatteryAndSensors extends ShadowSensorManager {
    /**
     * Static, so values outlive any one manager instance; a sensor missing from the map never gets
     * a reading.
     */
    static final Map<Sensor, Float> values = new HashMap<>();

    /**
     * The level is given on a scale of 100, so a percent of 42 reads as 42/100; the status is
     * always discharging.
     */
    static void battery(Context app, int percent) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** A sensor of the type (Sensor.TYPE_AMBIENT_TEMPERATURE in °C, TYPE_RELATIVE_HUMIDITY in %) that reads the value. */
    static void sensor(Context app, int type, String name, float value) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        values.put(sensor, value);
    }

    @Override
    @Implementation
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
        boolean registered = super.registerListener(listener, sensor, rate);
        final Float value = values.get(sensor);
        // Nothing is posted when registration fails or the sensor has no value.
        if (registered && value != null)
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked again when the task runs, so a listener that unregistered before the
                // main looper reached it gets no event.
                if (hasListener(listener, sensor)) listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {value}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            });
        return registered;
    }
}
