/*
 * Asks the measurement service for conditional user properties matching a name and origin and
 * delivers the answer to a BundleWaiter. If the task fails, onFailure puts null into the same
 * waiter, so whoever awaits it still gets a result.
 */
package app.measurement.internal;

import android.os.RemoteException;

final class GetUserPropertiesTask extends AbstractServiceTask {

    final MeasurementManager manager;
    final String name;
    final String origin;
    final BundleWaiter callback;

    GetUserPropertiesTask(MeasurementManager manager, String name, String origin, BundleWaiter callback) {
        super(manager, true);
        this.manager = manager;
        this.name = name;
        this.origin = origin;
        this.callback = callback;
    }

    @Override
    final void execute() throws RemoteException {
        IMeasurementService service = MeasurementManager.getService(this.manager);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
        BundleWaiter callback = this.callback;
        // The argument order here is name then origin, the reverse of getUserProperties.
        service.getConditionalUserProperties(name, origin, callback);
    }

    @Override
    protected final void onFailure() {
        this.callback.setResult(null);
    }
}
