/*
 * Swaps the ambient temperature reader (type 1) or the humidity reader (type 2) in SensorRegistry
 * on a separate thread, holding the registry lock throughout. The old reader is stopped, and
 * listeners get a ... placeholder for a new reader or NULL when none is given. The reader is then
 * stored, and registerSensors starts it only when it is not null.
 */
package com.torvofen;

/**
 * Sensor selection thread type
 *
 */
final class SensorSelectThread extends Thread {

    /** Sensor to select */
    final int sensorType;

    /**
     * Sensor object to set
     */
    final LifecycleTask sensor;

    /**
     * Construct selection call
     * 
     * @param type
     *   Sensor Type (1 = ambient temperature, 2 = humidity)
     * 
     * @param reader
     *   Sensor instance to set
     */
    SensorSelectThread(int type, LifecycleTask reader) {
        sensorType = type;
        sensor = reader;
    }

    /**
     * Select a new sensor
     */
    @Override
    public final void run() {
        SensorRegistry.lock.lock();
        try {
            LifecycleTask sensor = this.sensor;

            if (this.sensorType == 1) {
                if (SensorRegistry.ambientSensor != null)
                    SensorRegistry.ambientSensor.stop();

                if (sensor != null) {
                    SensorRegistry.notifyTemperature("...");
                }
                else
                    SensorRegistry.notifyTemperature("NULL");

                // Stored before registerSensors, which reads this field to find the reader to
                // start.
                SensorRegistry.ambientSensor = sensor;
                if (sensor != null)
                    SensorRegistry.registerSensors(true, false);
            }
            else if (this.sensorType == 2) {
                if (SensorRegistry.humiditySensor != null)
                    SensorRegistry.humiditySensor.stop();

                if (sensor != null)
                    SensorRegistry.notifyHumidity("...");
                else
                    SensorRegistry.notifyHumidity("NULL");

                SensorRegistry.humiditySensor = sensor;
                if (sensor != null)
                    SensorRegistry.registerSensors(false, true);
            }
            else
                throw new RuntimeException("Unknown Sensor Type");
        } finally {
            // Released even when an unknown type throws, which ends this thread.
            SensorRegistry.lock.unlock();
        }
    }
}
