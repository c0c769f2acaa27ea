/*
 * Requests getMaxUserProperties from the measurement service, with the answer going to a
 * BundleWaiter. On failure, the waiter is completed with null so whoever awaits it still gets an
 * answer.
 */
package app.measurement.internal;

import android.os.RemoteException;

final class SetEventListenerTask extends AbstractServiceTask {

    final MeasurementManager manager;
    final BundleWaiter callback;

    SetEventListenerTask(MeasurementManager manager, BundleWaiter callback) {
        super(manager, true);
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    final void execute() throws RemoteException {
        IMeasurementService service = MeasurementManager.getService(this.manager);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
        BundleWaiter bundleWaiter = this.callback;
        service.getMaxUserProperties(bundleWaiter);
    }

    @Override
    protected final void onFailure() {
        this.callback.setResult(null);
    }
}
