// Stand-in for the USB sensor library's (Yoctopuce) entry point. No USB HID traffic runs here:
// attaching a reader to a device connects it to the sensors of the module with the device's serial.
package com.yoctopuce.YoctoAPI;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public final class YAPI {

    private static Context context;

    // enables use of the USB host
    public static void EnableUSBHost(Context ctx) throws YAPI_Exception {
        if (ctx == null) {
            throw new YAPI_Exception("no context for USB host use");
        }
        context = ctx;
    }

    // registers the USB hub
    public static void RegisterUSBHub() throws YAPI_Exception {
        if (context == null) {
            throw new YAPI_Exception("USB host use not enabled");
        }
    }

    // attaches the reader (a com.torvofen.UsbSensor) to the module on that device
    public static void AttachReader(UsbDevice device, Object sensor) {
        try {
            sensor.getClass().getMethod("connect", String.class).invoke(sensor, device.getSerialNumber());
        } catch (ReflectiveOperationException | SecurityException e) {
        }
    }

    // detaches the reader from the device
    public static void DetachReader(UsbDevice device, Object sensor) {
    }
}
