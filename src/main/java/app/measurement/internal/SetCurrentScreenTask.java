/*
 * Tells the measurement service which screen an activity shows. It wraps the activity in an
 * ObjectWrapper and sends it with the screen name, the screen class and the base task's timestamp.
 */
package app.measurement.internal;

import android.app.Activity;
import android.os.RemoteException;

final class SetCurrentScreenTask extends AbstractServiceTask {

    final MeasurementManager manager;
    final Activity activity;
    final String screenName;
    final String screenClass;

    SetCurrentScreenTask(MeasurementManager manager, Activity activity, String screenName, String screenClass) {
        super(manager, true);
        this.manager = manager;
        this.activity = activity;
        this.screenName = screenName;
        this.screenClass = screenClass;
    }

    @Override
    final void execute() throws RemoteException {
        IMeasurementService service = MeasurementManager.getService(this.manager);
        // checkNotNull throws NullPointerException when the manager has no service, so the task
        // fails instead of sending anything.
        com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
        com.google.android.gms.dynamic.ObjectWrapper wrapper = com.google.android.gms.dynamic.ObjectWrapper.wrap(this.activity);
        long timestamp = this.timestamp;
        service.setCurrentScreen(wrapper, this.screenName, this.screenClass, timestamp);
    }
}
