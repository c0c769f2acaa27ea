/*
 * Checks FairLock's lock() under interruption. The test thread holds the lock, a waiter blocks on
 * it and is interrupted, and after the release the waiter must still acquire the lock with its
 * interrupt flag set. The 200 ms sleeps give the waiter time to block before the interrupt and
 * before the release.
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FairLockTest {

    /** A waiter that is interrupted still gets the lock when it is released, and keeps its interrupt. */
    @Test(timeout = 10000)
    public void interruptedWaiterStillGetsTheLock() throws Exception {
        FairLock lock = new FairLock();
        lock.lock();
        CountDownLatch acquired = new CountDownLatch(1);
        boolean[] interrupted = new boolean[1];
        Thread waiter = new Thread(() -> {
            lock.lock();
            interrupted[0] = Thread.currentThread().isInterrupted();
            lock.unlock();
            acquired.countDown();
        });
        waiter.start();
        Thread.sleep(200);
        waiter.interrupt();
        Thread.sleep(200);
        lock.unlock();
        assertTrue(acquired.await(5, TimeUnit.SECONDS));
        assertTrue(interrupted[0]);
    }
}
