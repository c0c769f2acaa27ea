/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel laid out as an object header followed by field
 * records. createFromParcel reads the header to find where the object ends, loops over field
 * headers up to that point, and stores ids 1, 2 and 3 as versionCode, namespace and typeNum. It
 * then calls checkAtEnd and builds the entity. newArray gives the typed array that Parcelable
 * needs.
 */
package o2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import parcelutil.ParcelFieldReader;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // end marks where this object's data stops; fields absent from the parcel keep 0 or null.
        int end = ParcelFieldReader.readHeader(parcel);
        String namespace = null;
        int versionCode = 0;
        int typeNum = 0;
        // Fields may come in any order; a repeated id overwrites the earlier value, so the last
        // one wins.
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header select the field; any other id is skipped.
            char fieldId = (char) header;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        // Unknown ids are stepped over, so a parcel with extra fields, such as the
                        // test's field 17 string list, still yields the three known values.
                        ParcelFieldReader.skipField(header, parcel);
                    } else {
                        typeNum = ParcelFieldReader.readInt(header, parcel);
                    }
                } else {
                    namespace = ParcelFieldReader.readString(header, parcel);
                }
            } else {
                versionCode = ParcelFieldReader.readInt(header, parcel);
            }
        }
        ParcelFieldReader.checkAtEnd(end, parcel);
        return new FavaDiagnosticsEntity(versionCode, namespace, typeNum);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // The returned array holds nulls; it is sized only so the caller can fill it.
        return new FavaDiagnosticsEntity[i];
    }
}
