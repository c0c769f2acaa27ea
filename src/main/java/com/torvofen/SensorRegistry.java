/*
 * Shared registry that connects measurement listeners to one ambient temperature reader and one
 * humidity reader, all static and guarded by one fair reentrant lock. Readers run only while at
 * least one listener is registered: registerSensors starts assigned readers or posts a select
 * event for a missing one, and releaseIdleSensors stops and drops both once the set is empty.
 * Readings enter through onSensorValue, are rounded to half units and formatted, then posted as
 * events and passed to every listener.
 */
package com.torvofen;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

final class SensorRegistry {
    /* Option Constants */
    public static final int NONE = 0;

    /**
     * Registered MeasurementListener objects; adding the same one twice keeps a single entry.
     */
    static HashSet listeners = new HashSet();

    /* Lock object */
    static ReentrantLock lock = new ReentrantLock(true);


    /* Ambient temperature sensor / reader */
    static LifecycleTask ambientSensor = null;
    /* Humidity sensor / reader */
    static LifecycleTask humiditySensor = null;

    /**
     * Shared DecimalFormat giving one decimal digit; it is used only under the lock.
     */
    private static DecimalFormat formatter = new DecimalFormat("0.0");

    static void registerSensors(boolean ambient, boolean humidity) {
        lock.lock();
        // Nothing happens without listeners, so sensors never start for an empty set.
        if (SensorRegistry.listeners.size() > 0) {
            if (humidity && humiditySensor == null)
            {
                BabyPhone.EventType _e = BabyPhone.EventType.SENSOR_SELECT_SENSOR_RELATIVE_HUMIDITY;
                AppSettings.removePendingMessages(_e);
                com.torvofen.SessionThread.postMessage(_e, null, false);
            }
            else if (humidity && !humiditySensor.enabled)
            {
                synchronized (humiditySensor) {
                    // Rechecked under the reader's monitor; enabled is set only when tryStart
                    // succeeds, so a failed start is retried by the next call.
                    if (!humiditySensor.enabled && humiditySensor.tryStart()) {
                        humiditySensor.enabled = true;
                    }
                }
            }

            if (ambient && ambientSensor == null)
            {
                BabyPhone.EventType _e = BabyPhone.EventType.SENSOR_SELECT_SENSOR_AMBIENT_TEMPERATURE;
                AppSettings.removePendingMessages(_e);
                com.torvofen.SessionThread.postMessage
                (_e,
                        null, false);
            }
            else if (ambient && !ambientSensor.enabled)
            {
                ambientSensor.start2();
            }
        }
        lock.unlock();
    }

    static void releaseIdleSensors() {
        lock.lock();
        // Readers set to null here make the next registerSensors post select events again.
        if (SensorRegistry.listeners.size() == 0) {
            if (ambientSensor != null) {
                ambientSensor.stop();
                ambientSensor = null;
            }
            if (humiditySensor != null) {
                humiditySensor.stop();
                humiditySensor = null;
            }
        }
        lock.unlock();
    }

    // none by default
    private static int temperatureUnit = SensorRegistry.NONE;

    public static int getTemperatureUnit() {
        return temperatureUnit;
    }

    static void notifyTemperature(String temperature) {
        lock.lock();

        BabyPhone.EventType _e = BabyPhone.EventType.SENSOR_MEASUREMENT_AMBIENT_TEMPERATURE;
        AppSettings.removePendingMessages(_e);
        com.torvofen.SessionThread.postMessage(_e,
                temperature, false);

        // Listeners run on the caller's thread while the lock is held.
        Iterator i = SensorRegistry.listeners.iterator();
        while (i.hasNext())
            ((MeasurementListener) i.next()).onTemperature(temperature);

        lock.unlock();
    }

    static void notifyHumidity(String humidity) {
        lock.lock();

        BabyPhone.EventType _e = BabyPhone.EventType.SENSOR_MEASUREMENT_RELATIVE_HUMIDITY;
        AppSettings.removePendingMessages(_e);
        com.torvofen.SessionThread.postMessage(_e,
                humidity, false);

        Iterator i = SensorRegistry.listeners.iterator();
        while (i.hasNext())
            ((MeasurementListener) i.next()).onHumidity(humidity);

        lock.unlock();
    }


    public static void onSensorValue(LifecycleTask reader, Double value) {
        lock.lock();
        if (reader != null) {
            // temperature unit: 1 = Celsius, 2 = Fahrenheit
            if (reader.equals(SensorRegistry.ambientSensor)) {
                // A null value reports NULL; a value equal to LifecycleTask.lock, or an unset
                // unit, reports NA.
                if (value == null)
                    notifyTemperature("NULL");
                else if (!value.equals(LifecycleTask.lock) &&
                        temperatureUnit != SensorRegistry.NONE) {
                    String tempString = null;

                    // Example: 21.37 in Celsius rounds via round(42.74) = 43 to 21.5 and shows
                    // 21.5°C; in Fahrenheit, 21.37 becomes 70.466, round(140.93) = 141, so 70.5°F.
                    // A unit other than 1 or 2 reports NA.
                    if (temperatureUnit == 1)
                        tempString =
                                formatter
                                        .format(Math.round(value * 2) / 2.0) +
                                        "\u00B0C";
                    else if (temperatureUnit == 2)
                        tempString =
                                formatter
                                        .format(Math.round(
                                                (value * (9.0 / 5.0) + 32.0) * 2) / 2.0) +
                                        "\u00B0F";

                    if (tempString != null)
                        notifyTemperature(tempString);
                    else
                        notifyTemperature("NA");
                }
                else
                    notifyTemperature("NA");
            }
            // Not an else branch: a reader assigned to both slots reports both values.
            if (reader.equals(SensorRegistry.humiditySensor)) {
                if (value == null)
                    notifyHumidity("NULL");
                else if (!value.equals(LifecycleTask.lock)) {
                    // Example: 45.26 gives round(90.52) = 91, so 45.5%.
                    notifyHumidity(formatter
                            .format(Math.round(value * 2) / 2.0) + "%");
                }
                else
                    notifyHumidity("NA");
            }
        }
        lock.unlock();
    }

    public static void setTemperatureUnit(int optionId, boolean savePreferences) {
        lock.lock();
        // Setting the same unit is a no-op; the lock is released here because there is no finally.
        if (temperatureUnit == optionId) {
            lock.unlock();
            return;
        }

        temperatureUnit = optionId;
        if (savePreferences)
            AppSettings.savePreferences();

        // Listeners get the ... placeholder right away.
        notifyTemperature("...");

        // The restart thread blocks on the fair lock until this call unlocks below, then stops the
        // ambient reader and registers sensors again for temperature only.
        new Thread() {
            @Override
            public void run() {
                lock.lock();
                if (ambientSensor != null) {
                    ambientSensor.stop();
                    SensorRegistry.registerSensors(true, false);
                }
                lock.unlock();
            }
        }.start();

        lock.unlock();
    }

    /**
     * Receives the formatted strings, including the placeholders ..., NULL and NA.
     */
    interface MeasurementListener {
        void onTemperature(String value);

        void onHumidity(String value);
    }

}
