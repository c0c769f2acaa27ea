// Stand-in: Play-services measurement task that asks the service for an activity's state to save.
package app.measurement.internal;

import android.app.Activity;
import android.os.RemoteException;

import static com.google.android.gms.dynamic.ObjectWrapper.wrap;

final class SaveInstanceStateTask extends AbstractServiceTask {
    final ActivityLifecycleListener listener;
    final Activity activity;
    final BundleWaiter waiter;

    SaveInstanceStateTask(ActivityLifecycleListener listener, Activity activity, BundleWaiter waiter) {
        super(listener.measurement, true);
        this.listener = listener;
        this.activity = activity;
        this.waiter = waiter;
    }

    @Override
    void execute() throws RemoteException {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(MeasurementManager.getService(listener.measurement)).notifyActivitySaveInstanceState(wrap(activity), waiter, activityTime);
    }

    @Override
    protected void onFailure() {
        waiter.setResult(null);
    }
}
