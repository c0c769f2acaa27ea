/*
 * One-shot signal: await blocks until signal is called, then consumes the flag so the next await
 * blocks again, and a signal sent before await is kept.
 */
package com.torvofen;

  final class SignalFlag {

    private boolean signaled = false;

    public final synchronized void signal() {
        this.signaled = true;
        this.notify();
    }

    public final synchronized void await() throws InterruptedException {
        while (!signaled) wait();
        // Resetting the flag here means one signal releases exactly one await.
        signaled = false;
    }

    @Override public final boolean equals(Object obj) {
        return this == obj;
    }
}
