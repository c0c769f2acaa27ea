/*
 * Mutual-exclusion lock that hands out ownership in arrival order. lock() enqueues a fresh
 * SignalFlag and loops until the lock is free and that flag heads the queue; unlock() lets only
 * the owner release it and then signals the new head. It is not reentrant: an owner calling lock()
 * again waits forever.
 */
package com.torvofen;

import java.util.ArrayList;

/**
 * FIFO lock: waiting threads acquire it in arrival order
 */
final class FairLock {

    public FairLock() {
        this.locked = false;
        this.owner = null;
        this.waiters = new ArrayList();
    }

    private boolean locked;
    private Thread owner;
    private ArrayList waiters;

    public final void lock() {
        SignalFlag signalFlag = new SignalFlag();
        boolean signal = true;
        boolean interrupted = false;

        synchronized(this) {
            this.waiters.add(signalFlag);
        }

        while (signal) {
            synchronized(this) {
                // Waits while someone holds the lock or an earlier caller is still queued.
                signal = this.locked || this.waiters.get(0) != signalFlag;

                if (!signal) {
                    this.locked = true;
                    this.waiters.remove(signalFlag);
                    this.owner = Thread.currentThread();
                    // An interrupt received while waiting is re-raised only after acquiring.
                    if (interrupted)
                        Thread.currentThread().interrupt();
                    return;
                }
            }

            try {
                signalFlag.await();
            } catch (InterruptedException e) {
                // the flag stays queued, so the lock is still handed on in arrival order
                interrupted = true;
            }
        }
    }

    public final synchronized void unlock() {
        if (this.owner != Thread.currentThread()) {
            throw new IllegalMonitorStateException("Calling thread has not locked this lock");
        }

        this.locked = false;
        this.owner = null;

        if (this.waiters.size() > 0) {
            SignalFlag signal = (SignalFlag)this.waiters.get(0);
            signal.signal();
        }
    }
}
