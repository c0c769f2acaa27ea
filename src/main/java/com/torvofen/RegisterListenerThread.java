package com.torvofen;

/**
 * Registers a measurement listener inside the Sensor Registry
 *
 */
final class RegisterListenerThread extends Thread {

    /** Listener object */
    final SensorRegistry.MeasurementListener listener;

    /**
     * @param listener
     *        Listener object for the registration
     */
    RegisterListenerThread(SensorRegistry.MeasurementListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Holding the registry lock makes the add and the sensor start one step relative to other
        // register or unregister threads. registerSensors re-enters the same lock.
        SensorRegistry.lock.lock();
        SensorRegistry.listeners.add(this.listener);
        SensorRegistry.registerSensors(true, true);
        SensorRegistry.lock.unlock();
    }
}
