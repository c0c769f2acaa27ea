/*
 * Mode 0 sends a consent Bundle to setConsent, and any other mode asks getCachedAppInstanceId to
 * answer into a BundleWaiter. The payload must be of the matching type, or the cast in execute
 * throws ClassCastException.
 */
package app.measurement.internal;

import android.os.Bundle;
import android.os.RemoteException;

final class DefaultParamsTask extends AbstractServiceTask {
    public final int mode;
    final MeasurementManager manager;
    final Object payload;

    public DefaultParamsTask(MeasurementManager manager, Object payload, int mode) {
        super(manager, true);
        this.mode = mode;
        this.manager = manager;
        this.payload = payload;
    }

    @Override
    final void execute() throws RemoteException {
        switch (mode) {
            case 0:
                IMeasurementService service = MeasurementManager.getService(this.manager);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service);
                service.setConsent((Bundle) payload, timestamp);
                break;
            default:
                IMeasurementService service1 = MeasurementManager.getService(this.manager);
                com.google.android.gms.common.internal.Preconditions.checkNotNull(service1);
                service1.getCachedAppInstanceId((BundleWaiter) payload);
                break;
        }
    }

    @Override
    protected void onFailure() {
        switch (mode) {
            case 0:
                break;
            case 1:
                ((BundleWaiter)payload).setResult(null);;
                break;
        }
    }
}
