/*
 * Lists USB sensors by fetching the UsbManager lazily from the application context. Each attached
 * device with vendor id 9440 becomes sensor entries according to its product id. Product 24 yields
 * two entries, channel 1 temperature and channel 2 humidity, and products 11, 40 and 53 yield one
 * temperature entry each, the last two labelled with an experimental-support note.
 * initYoctoLibrary enables USB host mode and registers the hub once, returning false while that
 * has not succeeded.
 */
package com.torvofen;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.belneto.wifibabymonitor.free.R;

import java.util.Vector;

import com.yoctopuce.YoctoAPI.YAPI;
import com.yoctopuce.YoctoAPI.YAPI_Exception;

/**
 * Enumerates USB sensors (Yoctopuce devices).
 */
public final class UsbSensorScanner {

	private static boolean initialized = false;
	static UsbManager usbManager;

	@TargetApi(14)
	private static void addYoctoSensors(Vector sensors) {
		if (usbManager == null && AppSettings.appContext != null)
			usbManager = (UsbManager) AppSettings.appContext.getSystemService(Context.USB_SERVICE);
		// Without an application context or USB service the returned list stays empty.
		if (usbManager == null)
			return;

		for (UsbDevice device : usbManager.getDeviceList().values()) {
			Log.e("SensorYoctopuceDevices", device.toString());
			if (device.getVendorId() == 9440) {
				if (device.getProductId() == 11) {
					sensors.add(new UsbSensor("Yocto-Temperature", device, 1, ".temperature"));
				}
				if (device.getProductId() == 24) {
					sensors.add(new UsbSensor("Yocto-Meteo", device, 1, ".temperature"));
					sensors.add(new UsbSensor("Yocto-Meteo", device, 2, ".humidity"));
				}
				if (device.getProductId() == 40) {
					sensors.add(new UsbSensor("Yocto-Thermocouple " + AppSettings.getStringWithArg("9440-40", R.string.ALERT_SENSOR_NOTE_EXPERIMENTAL_SUPPORT), device, 1, ".temperature"));
				}
				if (device.getProductId() == 53) {
					sensors.add(new UsbSensor("Yocto-PT100 " + AppSettings.getStringWithArg("9440-53", R.string.ALERT_SENSOR_NOTE_EXPERIMENTAL_SUPPORT), device, 1, ".temperature"));
				}
			}
		}
	}

	public static synchronized Vector listSensors() {
		Vector ret = new Vector();
		addYoctoSensors(ret);
		return ret;
	}

	static synchronized boolean initYoctoLibrary() {
		if (!initialized) {
			try {
				YAPI.EnableUSBHost(AppSettings.appContext);
				YAPI.RegisterUSBHub();
				initialized = true;
			} catch (YAPI_Exception e) {
			}
		}
		// A failed attempt leaves initialized false, so the next call tries again.
		return initialized;
	}
}
