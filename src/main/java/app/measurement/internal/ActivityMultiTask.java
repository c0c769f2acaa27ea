/*
 * Sends one of three unrelated calls to the measurement service, chosen by mode: 0 sets default
 * event parameters from a Bundle, 1 asks for the session id through a BundleWaiter, and any other
 * value reports an activity stop. Target and payload are untyped and each branch casts them, so
 * mode, target and payload must be set together, as the two constructors do.
 */
package app.measurement.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

final class ActivityMultiTask extends AbstractServiceTask {
    public final int mode;
    final Object target;
    final Object payload;

    /**
     * Callers must pass mode 0 or 1 here; with any other mode, execute casts the
     * MeasurementManager target to ActivityLifecycleListener and throws ClassCastException.
     */
    public ActivityMultiTask(MeasurementManager manager, Object second, int mode) {
        super(manager, true);
        this.mode = mode;
        this.target = manager;
        this.payload = second;
    }

    public ActivityMultiTask(ActivityLifecycleListener listener, Activity activity) {
        super(listener.measurement, true);
        this.mode = 2;
        this.target = listener;
        this.payload = activity;
    }

    @Override
    final void execute() throws RemoteException {
        switch (mode) {
            case 0:
                IMeasurementService service = MeasurementManager.getService((MeasurementManager) target);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
                service.setDefaultEventParameters((Bundle) payload, timestamp);
                break;
            case 1:
                IMeasurementService service1 = MeasurementManager.getService((MeasurementManager) target);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service1);
                service1.getSessionId((BundleWaiter) payload);
                break;
            default:
                IMeasurementService service2 = MeasurementManager.getService(((ActivityLifecycleListener) target).measurement);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service2);
                service2.notifyActivityStopped(com.google.android.gms.dynamic.ObjectWrapper.wrap((Activity) payload), activityTime);
        }
    }

    @Override
    protected void onFailure() {
        switch (mode) {
            case 0:
                break;
            case 1:
                ((BundleWaiter) payload).setResult(null);
                break;
        }
    }
}
