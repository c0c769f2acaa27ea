// Stand-in: renamed Play-services parcel reader; hands on to parcelutil.ParcelFieldReader.
package k2;

import android.os.Parcel;

import parcelutil.ParcelFieldReader;

public final class a_2 {
    public static int v(Parcel parcel) {
        return ParcelFieldReader.readHeader(parcel);
    }

    public static void u(int header, Parcel parcel) {
        ParcelFieldReader.skipField(header, parcel);
    }

    public static int p(int header, Parcel parcel) {
        return ParcelFieldReader.readInt(header, parcel);
    }

    public static String f(int header, Parcel parcel) {
        return ParcelFieldReader.readString(header, parcel);
    }

    public static void k(int end, Parcel parcel) {
        ParcelFieldReader.checkAtEnd(end, parcel);
    }
}
