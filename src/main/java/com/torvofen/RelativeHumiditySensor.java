/*
 * Passes the first value of each sensor event to SensorRegistry.onSensorValue as a double, tagged
 * with this reader.
 */
package com.torvofen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

// reads an Android relative humidity sensor (percent)
final class RelativeHumiditySensor extends AbstractSensorReader {

    RelativeHumiditySensor(Sensor sensor, String name) {
        super(sensor, name);
    }

    @Override
    public final void onSensorChanged(SensorEvent e) {
        SensorRegistry.onSensorValue(this, (double) e.values[0]);
    }
}
