// Stand-in: Play-services measurement task that reports an activity created.
package app.measurement.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import static com.google.android.gms.dynamic.ObjectWrapper.wrap;

final class ActivityCreatedTask extends AbstractServiceTask {
    final ActivityLifecycleListener listener;
    final Bundle savedState;
    final Activity activity;

    ActivityCreatedTask(ActivityLifecycleListener listener, Bundle savedState, Activity activity) {
        super(listener.measurement, true);
        this.listener = listener;
        this.savedState = savedState;
        this.activity = activity;
    }

    @Override
    void execute() throws RemoteException {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(MeasurementManager.getService(listener.measurement)).notifyActivityCreated(wrap(activity), savedState, activityTime);
    }
}
