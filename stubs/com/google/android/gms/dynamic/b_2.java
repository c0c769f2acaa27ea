// Stand-in: Play-services object wrapper: a binder that carries an object within this process.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;

public final class b_2 extends Binder implements a_2 {
    private final Object wrapped;

    private b_2(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static b_2 G2(Object wrapped) {
        return new b_2(wrapped);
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
