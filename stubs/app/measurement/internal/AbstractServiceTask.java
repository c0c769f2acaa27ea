// Stand-in: Play-services measurement task: one call on the connected service, run by MeasurementManager.runTask.
package app.measurement.internal;

import android.os.RemoteException;
import android.os.SystemClock;

abstract class AbstractServiceTask implements Runnable {
    final MeasurementManager owner;
    final boolean logFailure;
    final long timestamp;
    final long activityTime;

    AbstractServiceTask(MeasurementManager owner, boolean logFailure) {
        this.owner = owner;
        this.logFailure = logFailure;
        this.timestamp = System.currentTimeMillis();
        this.activityTime = SystemClock.elapsedRealtime();
    }

    abstract void execute() throws RemoteException;

    protected void onFailure() {
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            MeasurementManager.reportException(owner, e, logFailure, true);
            onFailure();
        }
    }
}
