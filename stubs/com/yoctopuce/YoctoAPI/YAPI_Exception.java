// Stand-in for the USB sensor library's (Yoctopuce) error: a USB device or sensor is unreachable.
package com.yoctopuce.YoctoAPI;

public class YAPI_Exception extends Exception {

    public YAPI_Exception(String message) {
        super(message);
    }
}
