// Stand-in: Play-services object wrapper: a binder that carries an object within this process.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;

public final class ObjectWrapper extends Binder implements IObjectWrapper {
    private final Object wrapped;

    private ObjectWrapper(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static ObjectWrapper wrap(Object wrapped) {
        return new ObjectWrapper(wrapped);
    }

    /** The wrapped object. */
    public Object unwrap() {
        return wrapped;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
