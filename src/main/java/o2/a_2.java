package o2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class a_2 implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // end marks where this object's data stops; fields absent from the parcel keep 0 or null.
        int end = k2.a_2.v(parcel);
        String field2 = null;
        int field1 = 0;
        int field3 = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header select the field; any other id is passed to k2.a_2.u.
            char c = (char) readInt;
            if (c != 1) {
                if (c != 2) {
                    if (c != 3) {
                        k2.a_2.u(readInt, parcel);
                    } else {
                        field3 = k2.a_2.p(readInt, parcel);
                    }
                } else {
                    field2 = k2.a_2.f(readInt, parcel);
                }
            } else {
                field1 = k2.a_2.p(readInt, parcel);
            }
        }
        k2.a_2.k(end, parcel);
        return new FavaDiagnosticsEntity(field1, field2, field3);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new FavaDiagnosticsEntity[i];
    }
}
