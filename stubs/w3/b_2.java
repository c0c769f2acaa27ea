// Stand-in for the USB sensor library's (Yoctopuce) entry point. No USB HID traffic runs here:
// attaching a reader to a device connects it to the sensors of the module with the device's serial.
package w3;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public final class b_2 {

    private static Context context;

    // enables use of the USB host
    public static void b(Context ctx) throws c_2 {
        if (ctx == null) {
            throw new c_2("no context for USB host use");
        }
        context = ctx;
    }

    // registers the USB hub
    public static void d() throws c_2 {
        if (context == null) {
            throw new c_2("USB host use not enabled");
        }
    }

    // attaches the reader (a com.torvofen.UsbSensor) to the module on that device
    public static void y(UsbDevice device, Object sensor) {
        try {
            sensor.getClass().getMethod("connect", String.class).invoke(sensor, device.getSerialNumber());
        } catch (ReflectiveOperationException | SecurityException e) {
        }
    }

    // detaches the reader from the device
    public static void z(UsbDevice device, Object sensor) {
    }
}
