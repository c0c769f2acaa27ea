// Stand-in for the USB sensor library's (Yoctopuce) sensor handle. The readings of the USB device
// cannot be had here: set(hardwareId, value) supplies the current value of a sensor.
package w3;

import java.util.HashMap;

public final class n_2 {

    private static final HashMap<String, n_2> sensors = new HashMap<>();

    private Double value;

    // the sensor with that hardware id ("SERIAL.temperature", "SERIAL.humidity")
    public static synchronized n_2 d(String hardwareId) {
        n_2 sensor = sensors.get(hardwareId);
        if (sensor == null) {
            sensor = new n_2();
            sensors.put(hardwareId, sensor);
        }
        return sensor;
    }

    public static void set(String hardwareId, Double value) {
        d(hardwareId).value = value;
    }

    // the current value
    public Double e() throws c_2 {
        Double v = value;
        if (v == null) {
            throw new c_2("sensor offline");
        }
        return v;
    }
}
