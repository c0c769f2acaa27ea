/*
 * Robolectric tests for ParcelWriter. Objects are written field by field between beginObject and
 * endObject and then read back with the matching creators, which checks that field ids, lengths
 * and values agree. Two raw layout checks cover list fields, whose length words are read by hand.
 * A final test covers service loading: the Factory named in the test's service file, and the
 * failure when a class loader finds none.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import app.measurement.internal.EventParcelCreator;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;
import com.google.android.gms.internal.measurement.zzcl;

import dispatch.DispatcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {
    /**
     * An empty DispatcherFactory; loadFastServices must return exactly one instance of it.
     */
    public static final class Factory implements DispatcherFactory {
    }

    @Test
    public void eventParcelRoundTrip() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        Parcel parcel = Parcel.obtain();
        // From the checks below, beginObject leaves a length word and returns the position just
        // after it, where field data starts.
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeLong(parcel, 1, 61000L);
        ParcelWriter.writeLong(parcel, 2, 7L);
        ParcelWriter.writeBoolean(parcel, 3, true);
        ParcelWriter.writeString(parcel, 4, "tag");
        // An extra field 42 sits between the known fields, and the round trip must still give
        // every known value.
        ParcelWriter.writeIntArray(parcel, 42, new int[] {1, 2});
        // A null string is written, and origin must read back as null.
        ParcelWriter.writeString(parcel, 5, null);
        ParcelWriter.writeString(parcel, 6, "app");
        ParcelWriter.writeBundle(parcel, 7, extras);
        ParcelWriter.writeString(parcel, 8, "info");
        ParcelWriter.endObject(start, parcel);
        // endObject must have filled the length word just before start with the byte count from
        // start to the end of the data.
        parcel.setDataPosition(start - 4);
        assertEquals(parcel.dataSize() - start, parcel.readInt());
        parcel.setDataPosition(0);
        zzcl read = (zzcl) new EventParcelCreator().createFromParcel(parcel);
        // The creator must consume exactly the object and end at dataSize.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        assertEquals(Arrays.asList(61000L, 7L, true, "tag", null, "app", "info"),
                Arrays.asList(read.version, read.moduleVersion, read.localNewer, read.tag, read.origin, read.appId, read.contextInfo));
        assertEquals("v", read.extras.getString("k"));
        parcel.recycle();
    }

    @Test
    public void diagnosticsEntityRoundTrip() {
        Parcel parcel = Parcel.obtain();
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeInt(parcel, 1, 5);
        ParcelWriter.writeString(parcel, 2, "namespace");
        // writeShort gets no field id here, yet 9 must come back as typeNum.
        ParcelWriter.writeShort(parcel, (short) 9);
        // Field 17 is not among the creator's ids, so its default branch skips it.
        ParcelWriter.writeStringList(parcel, 17, Arrays.asList("x", "y"));
        ParcelWriter.endObject(start, parcel);
        parcel.setDataPosition(0);
        FavaDiagnosticsEntity read = (FavaDiagnosticsEntity) new o2.FavaDiagnosticsEntityCreator().createFromParcel(parcel);
        assertEquals(Arrays.asList(5, "namespace", 9), Arrays.asList(read.versionCode, read.namespace, read.typeNum));
        // newArray returns an array of the requested size.
        assertEquals(2, new o2.FavaDiagnosticsEntityCreator().newArray(2).length);
        parcel.recycle();
    }

    @Test
    public void listFieldsCarryCountAndElements() {
        Parcel parcel = Parcel.obtain();
        // writeIntegerList takes no field id, and the header read back below carries 53 in its low
        // bits.
        ParcelWriter.writeIntegerList(parcel, new ArrayList<>(Arrays.asList(4, 5)));
        ParcelWriter.writeParcelableList(parcel, 6, Arrays.asList(null, new Bundle()));
        parcel.setDataPosition(0);
        // All high 16 bits are set, so the length follows as its own int: 12 bytes for the count
        // and two elements.
        assertEquals(53 | 0xFFFF0000, parcel.readInt());
        assertEquals(12, parcel.readInt());
        // The count comes first, then the elements.
        assertEquals(Arrays.asList(2, 4, 5), Arrays.asList(parcel.readInt(), parcel.readInt(), parcel.readInt()));
        // The header for field 6 also uses a separate length word, which spans everything after
        // it.
        assertEquals(6 | 0xFFFF0000, parcel.readInt());
        int length = parcel.readInt();
        assertEquals(parcel.dataSize() - parcel.dataPosition(), length);
        // Count 2, then a 0 written for the null element.
        assertEquals(Arrays.asList(2, 0), Arrays.asList(parcel.readInt(), parcel.readInt()));
        // The left operand is evaluated before readInt, so the Bundle's length word must count the
        // bytes after itself.
        assertEquals(parcel.dataSize() - parcel.dataPosition() - 4, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void serviceFilesNameTheDispatcherFactories() throws Exception {
        // Loads providers through the test class loader, which sees the test's service file.
        List services = ParcelWriter.loadFastServices(ParcelWriterTest.class.getClassLoader());
        assertEquals(1, services.size());
        assertTrue(services.get(0) instanceof Factory);
        try {
            // A class loader with a null parent sees no service files, so loading must fail with
            // this message.
            ParcelWriter.loadFastServices(new ClassLoader(null) { });
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("No providers were loaded with FastServiceLoader", expected.getMessage());
        }
        // loadServices without arguments must find no providers.
        assertTrue(ParcelWriter.loadServices().isEmpty());
    }
}
