package com.torvofen;

/**
 * Unregister listener from sensor registry from separate thread
 */
final class UnregisterListenerThread extends Thread {

    /** Measurement listener to unregister asynchronously */
    final SensorRegistry.MeasurementListener listener;

    /**
     * @param listener
     *        Listener to unregister
     */
    UnregisterListenerThread(SensorRegistry.MeasurementListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Sensors are released only if no listener remains. Removing an absent listener changes
        // nothing.
        SensorRegistry.lock.lock();
        SensorRegistry.listeners.remove(this.listener);
        SensorRegistry.releaseIdleSensors();
        SensorRegistry.lock.unlock();
    }
}
