// Stand-in: Play-services measurement task that reports an activity started.
package app.measurement.internal;

import android.app.Activity;
import android.os.RemoteException;

import static com.google.android.gms.dynamic.ObjectWrapper.wrap;

final class ActivityStartTask extends AbstractServiceTask {
    final ActivityLifecycleListener listener;
    final Activity activity;

    ActivityStartTask(ActivityLifecycleListener listener, Activity activity) {
        super(listener.measurement, true);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    void execute() throws RemoteException {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(MeasurementManager.getService(listener.measurement)).notifyActivityStarted(wrap(activity), activityTime);
    }
}
