// Stand-in: Play-services binder base of a measurement service.
package app.measurement.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class ServiceBase extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
