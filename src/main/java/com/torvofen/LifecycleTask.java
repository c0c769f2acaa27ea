/*
 * Base class for a named task that subclasses switch on and off through tryStart and doStop, with
 * enabled tracking the current state.
 */
package com.torvofen;

public abstract
        class LifecycleTask {

    public final static Object lock = new Object();
    protected String name;
    public boolean enabled = false;

    public LifecycleTask(String taskName) {
        name = taskName;
    }

    protected int value = 0;

    /**
     * Repeated calls while enabled do nothing. If tryStart returns false, enabled stays false and
     * a later call tries again.
     */
    public final synchronized void start2() {
        if (!enabled) {
            if (tryStart()) {
                enabled = true;
            }
        }
    }

    /**
     * doStop runs only for an enabled task, and enabled is cleared after it returns, so an
     * exception in doStop leaves the task enabled.
     */
    public final synchronized void stop() {
        if (enabled) {
            doStop();
            enabled = false;
        }
    }

    protected abstract boolean tryStart();

    protected abstract void doStop();
}
