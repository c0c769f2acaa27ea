// Stand-in for the USB sensor library's (Yoctopuce) sensor handle. The readings of the USB device
// cannot be had here: set(hardwareId, value) supplies the current value of a sensor.
package com.yoctopuce.YoctoAPI;

import java.util.HashMap;

public final class YSensor {

    private static final HashMap<String, YSensor> sensors = new HashMap<>();

    private Double value;

    // the sensor with that hardware id ("SERIAL.temperature", "SERIAL.humidity")
    public static synchronized YSensor FindSensor(String hardwareId) {
        YSensor sensor = sensors.get(hardwareId);
        if (sensor == null) {
            sensor = new YSensor();
            sensors.put(hardwareId, sensor);
        }
        return sensor;
    }

    public static void set(String hardwareId, Double value) {
        FindSensor(hardwareId).value = value;
    }

    // the current value
    public Double get_currentValue() throws YAPI_Exception {
        Double v = value;
        if (v == null) {
            throw new YAPI_Exception("sensor offline");
        }
        return v;
    }
}
