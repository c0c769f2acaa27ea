/*
 * Rebuilds a zzcl from a parcel written as a sequence of tagged fields, passing eight values in
 * the same order InitializeTask uses when it builds one. ParcelFieldReader.readHeader gives the
 * end position, and the loop reads fields until the parcel position reaches it. Any field missing
 * from the parcel keeps its default of 0, false or null.
 */
package app.measurement.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.zzcl;

import parcelutil.ParcelFieldReader;

public final class EventParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        long version = 0;
        long moduleVersion = 0;
        boolean localNewer = false;
        String tag = null;
        String origin = null;
        String appId = null;
        Bundle extras = null;
        String contextInfo = null;
        int end = ParcelFieldReader.readHeader(parcel);
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The cast keeps the low 16 bits of the header as the field id, so a header of
            // 0x00100007 selects 7 and fills extras; ids with no case are skipped rather than
            // rejected.
            switch ((char) readInt) {
                case 1:
                    version = ParcelFieldReader.readLong(readInt, parcel);
                    break;
                case 2:
                    moduleVersion = ParcelFieldReader.readLong(readInt, parcel);
                    break;
                case 3:
                    localNewer = ParcelFieldReader.readBoolean(readInt, parcel);
                    break;
                case 4:
                    tag = ParcelFieldReader.readString(readInt, parcel);
                    break;
                case 5:
                    origin = ParcelFieldReader.readString(readInt, parcel);
                    break;
                case 6:
                    appId = ParcelFieldReader.readString(readInt, parcel);
                    break;
                case 7:
                    extras = ParcelFieldReader.readBundle(readInt, parcel);
                    break;
                // '\b' is character 8, the last known field.
                case '\b':
                    contextInfo = ParcelFieldReader.readString(readInt, parcel);
                    break;
                default:
                    ParcelFieldReader.skipField(readInt, parcel);
                    break;
            }
        }
        ParcelFieldReader.checkAtEnd(end, parcel);
        return new zzcl(version, moduleVersion, localNewer, tag, origin, appId, extras, contextInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        // Gives the typed array the Parcelable contract needs, with every slot null.
        return new zzcl[size];
    }
}
