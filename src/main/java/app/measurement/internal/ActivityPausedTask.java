/*
 * Carries either an activity pause notice (mode 1, built from the lifecycle listener) or a reset
 * of analytics data for an origin string (mode 0, built from the manager). Each constructor fixes
 * the mode together with matching target and argument types, so the casts in execute hold.
 */
package app.measurement.internal;

import android.app.Activity;
import android.os.RemoteException;

final class ActivityPausedTask extends AbstractServiceTask {
    public final int mode;
    final Object argument;
    final Object target;

    public ActivityPausedTask(ActivityLifecycleListener listener, Activity activity) {
        super(listener.measurement, true);
        this.mode = 1;
        this.target = listener;
        this.argument = activity;
    }

    public ActivityPausedTask(MeasurementManager measurement, String origin) {
        super(measurement, true);
        this.mode = 0;
        this.target = measurement;
        this.argument = origin;
    }

    @Override
    final void execute() throws RemoteException {
        switch (mode) {
            case 0:
                IMeasurementService service = MeasurementManager.getService((MeasurementManager) target);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
                service.resetAnalyticsData((String) argument, activityTime);
                break;
            // Any mode other than 0 lands here, and the service is fetched through the listener's
            // measurement field rather than from target itself.
            default:
                IMeasurementService service2 = MeasurementManager.getService(((ActivityLifecycleListener) target).measurement);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service2);
                service2.notifyActivityPaused(com.google.android.gms.dynamic.ObjectWrapper.wrap((Activity) argument), activityTime);
        }
    }
}
