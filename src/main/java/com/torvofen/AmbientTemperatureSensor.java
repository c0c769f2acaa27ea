/*
 * Forwards the first value of each reading, widened to double, to SensorRegistry, with this reader
 * as the source.
 */
package com.torvofen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

// reads an Android ambient temperature sensor (degrees Celsius)
final class AmbientTemperatureSensor extends AbstractSensorReader {

    AmbientTemperatureSensor(Sensor sensor, String name) {
        super(sensor, name);
    }

    @Override
    public final void onSensorChanged(SensorEvent e) {
        SensorRegistry.onSensorValue(this, (double) e.values[0]);
    }
}
