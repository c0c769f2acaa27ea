/*
 * Holds a single static SensorManager reference that classes in this package can share.
 */
package com.torvofen;

import android.hardware.SensorManager;

public final class SensorHolder {

    protected static SensorManager sensorManager;
}
