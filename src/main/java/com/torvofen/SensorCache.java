/*
 * Keeps a cached list of ambient-temperature and relative-humidity sensors of the device plus
 * those returned by UsbSensorScanner, rescanning only when more than five seconds have passed
 * since the last scan. getSensors and selectSensor both hold one fair ReentrantLock while they
 * read or rebuild the shared list, so a selection never sees a scan half done. Sensor types are
 * the numbers 1 (temperature) and 2 (humidity), matched against each LifecycleTask's value field.
 * Selecting a sensor starts a SensorSelectThread and can persist the choice in AppSettings;
 * startSensorScan runs a scan on a SensorScanThread.
 */
package com.torvofen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.belneto.wifibabymonitor.free.R;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This static Class manages and caches the sensor scan.
 */
public final class SensorCache {

    // master record of previously detected sensors
    private static Vector sensors = null;
    /**
     * Zero means the first call always scans, since the current time exceeds 0 + 5000.
     */
    private static long lastScanTime = 0l;

    /**
     * Fair mode hands the lock to waiting threads in arrival order.
     */
    static ReentrantLock lock = new ReentrantLock(true);

    /**
     * Returns sensor names, not sensor objects, of the requested type; e.g. with two temperature
     * sensors and one humidity sensor cached, type 1 yields two names.
     */
    static Vector getSensors(final Context context, final int sensorType) {
        lock.lock();
        // do the scan again?
        if (System.currentTimeMillis() > lastScanTime + 5000l) {
            // The list is replaced rather than cleared, so earlier sensor objects are dropped from
            // the cache.
            sensors = new Vector();

            boolean log = AppSettings.isDebugBuild;

            // scan the sensors of the device
            final Vector newSensors = new Vector();
            // Synchronized on SensorHolder.class because the manager is published in
            // SensorHolder's static sensorManager field.
            synchronized (SensorHolder.class) {
                final SensorManager sensorManager = (SensorManager) context
                        .getSystemService(Context.SENSOR_SERVICE);
                SensorHolder.sensorManager = sensorManager;
                if (sensorManager != null) {
                    final List<Sensor> temperatureSensors = sensorManager
                            .getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE);
                    if (temperatureSensors != null) {
                        for (Sensor sensor : temperatureSensors) {
                            LifecycleTask lc = new AmbientTemperatureSensor(sensor, sensor.getName());
                            // Tag 1 marks temperature sensors for the type filters below.
                            lc.value = 1;
                            newSensors.add(lc);
                        }
                    }
                    // Reads the manager through SensorHolder, which still holds the same instance
                    // because this block keeps the class monitor.
                    final List<Sensor> humiditySensors = SensorHolder.sensorManager
                            .getSensorList(Sensor.TYPE_RELATIVE_HUMIDITY);
                    if (humiditySensors != null) {
                        for (Sensor sensor : humiditySensors) {
                            LifecycleTask lc = new RelativeHumiditySensor(sensor, sensor.getName());
                            lc.value = 2;
                            newSensors.add(lc);
                        }
                    }
                }
            }
            for (Iterator iter = newSensors.iterator(); iter.hasNext();) {
                LifecycleTask lc = (LifecycleTask) iter.next();
                sensors.add(lc);
            }
            // USB sensors are appended after the built-in ones, so built-in sensors come first in
            // each result; their type tag comes from the scanner.
            final Vector usbsen = UsbSensorScanner.listSensors();
            for (Iterator iter = usbsen.iterator(); iter.hasNext();) {
                LifecycleTask sens = (LifecycleTask) iter.next();
                sensors.add(sens);
            }

            // Stamped after the scan finishes, so the five-second window counts from the end of
            // the scan.
            lastScanTime = System.currentTimeMillis();
        }

        // map external to internal
        final Vector result = new Vector();
        if (sensors != null) {
            for (Iterator iter = sensors.iterator(); iter.hasNext();) {
                LifecycleTask lc = (LifecycleTask) iter.next();
                if (lc.value == sensorType) {
                    result.add(lc.name);
                }
            }
        }
        lock.unlock();
        return result;
    }

    /**
     * Returns true only when a cached sensor of that type has exactly that name; choosing the "do
     * not measure" label returns false even though it starts a SensorSelectThread with null.
     */
    static boolean selectSensor(final int sensorType, final String sensorName,
            final boolean saveSelection) {
        lock.lock();
        boolean success = false;
        if (sensors != null && sensorName != null) {

            String noneMeasureSensorLabel;
            // do translation from external to internal!
            if (sensorType == 1) {
                noneMeasureSensorLabel = AppSettings
                        .getString(R.string.ALERT_SENSOR_None_Do_Not_Measure_Temperature);
            } else if (sensorType == 2) {
                noneMeasureSensorLabel = AppSettings
                        .getString(R.string.ALERT_SENSOR_None_Do_Not_Measure_Humidity);
            } else {
                // Only types 1 and 2 are accepted; any other value throws.
                throw new RuntimeException("Unknown Sensor Type");
            }

            // The localized "do not measure" label is compared as text and deselects the sensor by
            // passing null.
            if (sensorName.equals(noneMeasureSensorLabel)) {
                new SensorSelectThread(sensorType, null).start();
            } else {
                for (Iterator iter = sensors.iterator(); iter.hasNext();) {
                    LifecycleTask lc = (LifecycleTask) iter.next();
                    if (lc.value == sensorType) {
                        if (sensorName.equals(lc.name)) {
                            // The first sensor with a matching name wins; later sensors with the
                            // same name are never selected.
                            new SensorSelectThread(sensorType, lc).start();
                            success = true;
                            break;
                        }
                    }
                }
            }
            // The choice is saved even when no cached sensor matched, storing the given name as it
            // is.
            if (saveSelection) {
                if (sensorName.equals(noneMeasureSensorLabel)) {
                    // Counts the cached sensors of the requested type to decide how the
                    // deselection is stored.
                    int ctr = 0;
                    for (Iterator iter = sensors.iterator(); iter.hasNext();) {
                        LifecycleTask lc = (LifecycleTask) iter.next();
                        if (lc.value == sensorType) {
                            ctr++;
                        }
                    }
                    // if there are no sensors available then save the choice as null option, so
                    // any future sensors can be automatically picked up. but if there are
                    // sensors available but the user chooses to deselect them, save it as
                    // NONE_DO_NOT_MEASURE
                    if (ctr > 0) {
                        saveSensorChoice("NONE_DO_NOT_MEASURE", sensorType);
                    } else {
                        saveSensorChoice(null, sensorType);
                    }
                } else {
                    saveSensorChoice(sensorName, sensorType);
                }
            }
        }
        lock.unlock();
        return success;
    }

    /**
     * Writes the name to the preference field for the type and persists the settings right away;
     * null is stored as well.
     */
    private static void saveSensorChoice(final String sensorName, final int sensorType) {
        // do translation from external to internal!
        if (sensorType == 1) {
            AppSettings.sensorPreferredAmbientTemperature = sensorName;
            AppSettings.savePreferences();
        } else if (sensorType == 2) {
            AppSettings.sensorPreferredRelativeHumidity = sensorName;
            AppSettings.savePreferences();
        } else {
            throw new RuntimeException("Unknown Sensor Type");
        }
    }

    /**
     * start the scan in a background thread.
     */
    public static void startSensorScan(final int sensorType, final BabyPhone parent,
            final boolean registerOnly) {
        new SensorScanThread(sensorType, parent, registerOnly).start();
    }
}
