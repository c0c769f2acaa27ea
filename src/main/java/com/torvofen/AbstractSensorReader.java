/*
 * Base for event-driven sensor readers: starting registers the reader as listener for its one
 * sensor with the shared SensorHolder manager at normal delay, stopping unregisters it, and
 * accuracy changes are ignored.
 */
package com.torvofen;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// event based sensor reader
abstract class AbstractSensorReader extends LifecycleTask implements SensorEventListener {

    Sensor sensor;

    AbstractSensorReader(Sensor sensor, String type) {
        super(type);
        this.sensor = sensor;
    }

    @Override
    protected final boolean tryStart() {
        SensorManager sensorManager = SensorHolder.sensorManager;
        // Without a manager, start reports false and stop does nothing.
        if (sensorManager != null)
        {
            return sensorManager.registerListener(this, this.sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        return false;
    }

    @Override
    protected final void doStop() {
        SensorManager sensorManager = SensorHolder.sensorManager;
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
