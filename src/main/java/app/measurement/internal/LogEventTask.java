/*
 * Sends one event, with its name, parameter Bundle and origin, to the manager's current
 * measurement service.
 */
package app.measurement.internal;

import android.os.Bundle;
import android.os.RemoteException;

final class LogEventTask extends AbstractServiceTask {

    final MeasurementManager manager;
    final String name;
    final String origin;
    final Bundle params;

    LogEventTask(MeasurementManager manager, String name, String origin, Bundle params) {
        super(manager, true);
        this.manager = manager;
        this.name = name;
        this.origin = origin;
        this.params = params;
    }

    @Override
    final void execute() throws RemoteException {
        IMeasurementService service = MeasurementManager.getService(this.manager);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
        Bundle params = this.params;
        // logEvent takes origin last, unlike the field order here, and no timestamp is passed.
        service.logEvent(name, params, origin);
    }
}
