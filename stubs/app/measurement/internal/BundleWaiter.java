// Stand-in: Play-services measurement callback that a caller waits on for the service's Bundle.
package app.measurement.internal;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BundleWaiter implements IResultCallback {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Bundle result;

    @Override
    public void setResult(Bundle result) {
        this.result = result;
        done.countDown();
    }

    /** The Bundle set by the service, or null when none came within ms. */
    public Bundle awaitResult(long ms) {
        try {
            done.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
