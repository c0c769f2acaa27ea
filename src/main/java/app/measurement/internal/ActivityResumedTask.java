/*
 * Carries either an activity resume notice (mode 1, from the lifecycle listener) or a user id
 * update (mode 0, from the manager), with each constructor fixing mode, target and argument
 * together so the casts in execute match. Both branches pass the base task's activityTime as the
 * timestamp.
 */
package app.measurement.internal;

import android.app.Activity;
import android.os.RemoteException;

final class ActivityResumedTask extends AbstractServiceTask {
    public final int mode;
    final Object argument;
    final Object target;

    public ActivityResumedTask(ActivityLifecycleListener listener, Activity activity) {
        super(listener.measurement, true);
        this.mode = 1;
        this.target = listener;
        this.argument = activity;
    }

    /**
     * The user id goes to setUserId exactly as given, so a null here is forwarded unchanged.
     */
    public ActivityResumedTask(MeasurementManager measurement, String userId) {
        super(measurement, true);
        this.mode = 0;
        this.target = measurement;
        this.argument = userId;
    }

    @Override
    final void execute() throws RemoteException {
        switch (mode) {
            case 0:
                IMeasurementService service = MeasurementManager.getService((MeasurementManager) target);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
                service.setUserId((String) argument, activityTime);
                break;
            default:
                IMeasurementService service2 = MeasurementManager.getService(((ActivityLifecycleListener) target).measurement);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service2);
                service2.notifyActivityResumed(com.google.android.gms.dynamic.ObjectWrapper.wrap((Activity) argument), activityTime);
        }
    }
}
