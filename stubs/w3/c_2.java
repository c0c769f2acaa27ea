// Stand-in for the USB sensor library's (Yoctopuce) error: a USB device or sensor is unreachable.
package w3;

public class c_2 extends Exception {

    public c_2(String message) {
        super(message);
    }
}
