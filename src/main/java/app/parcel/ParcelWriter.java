/*
 * Writes fields into a Parcel in a tagged layout, and also holds two separate helpers: a cached
 * instant-app check and the loading of DispatcherFactory providers. Every field starts with a
 * header int whose low 16 bits are the field id and whose high 16 bits are the size. Fixed-size
 * values put 4 or 8 there. Variable-size values go through beginField, which fills the size half
 * with ones and writes a zero placeholder, and writeLength then patches in the real byte count
 * once the data is written. A caller brackets a whole object with beginObject and endObject, and
 * null references are left out entirely.
 */
package app.parcel;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import kotlin.jvm.internal.Intrinsics;

import collections.CapacityUtils;
import collections.CollectionUtils;
import dispatch.CoroutinesCheck;
import dispatch.DispatcherFactory;
import platform.BuildVersion;
import util.IoUtils;

public final class ParcelWriter
{
    /**
     * Cache for isInstantApp2, valid only while the application context matches appContext.
     */
    private static Context appContext;
    private static Boolean instantAppCache;

    /**
     * start is the position just after the placeholder, so the length int sits at start - 4.
     * Example: beginField returns 8 and the data ends at 40, so 32 is written at 4 and the
     * position goes back to 40 for the next field.
     */
    private static void writeLength(final int start, final Parcel parcel) {
        final int end = parcel.dataPosition();
        parcel.setDataPosition((int)(start - 4));
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * id and size must each fit in 16 bits or they overlap; id 5 with size 4 gives 0x00040005.
     */
    private static void writeHeader(final Parcel parcel, final int id, final int size) {
        parcel.writeInt(id | size << 16);
    }

    /**
     * Opens an object under a fixed header id; the returned position must go to endObject, which
     * records the total length of every field written in between.
     */
    public static int beginObject(final Parcel parcel) {
        return beginField(20293, parcel);
    }

    public static void endObject(final int start, final Parcel parcel) {
        writeLength(start, parcel);
    }

    /**
     * Recomputes only when no value is cached or the application context differs; otherwise the
     * stored result is returned. Without BuildVersion.isAtLeastO(), the answer is whether the
     * passed context's class loader can load the named runtime class.
     */
    public static synchronized boolean isInstantApp2(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (appContext == null || instantAppCache == null || appContext != applicationContext) {
            instantAppCache = null;
            if (BuildVersion.isAtLeastO()) {
                instantAppCache = applicationContext.getPackageManager().isInstantApp();
            } else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    instantAppCache = Boolean.TRUE;
                } catch (ClassNotFoundException e) {
                    instantAppCache = Boolean.FALSE;
                }
            }
            appContext = applicationContext;
        }
        return instantAppCache.booleanValue();
    }

    /**
     * When isFastPathEnabled returns false, providers come from the service files read by
     * loadFastServices, with a fall back to ServiceLoader on any Throwable. Otherwise the two
     * known factory classes are created by reflection in fixed order, each skipped if its class is
     * absent, which can yield an empty list; any other failure falls back to the same chain.
     */
    public static List loadServices() {
        if (!CoroutinesCheck.isFastPathEnabled()) {
            final ClassLoader classLoader = DispatcherFactory.class.getClassLoader();
            List services;
            try {
                services = loadFastServices(classLoader);
            } catch (Throwable e) {
                services = CollectionUtils.toList(ServiceLoader.load(DispatcherFactory.class, classLoader));
            }
            return services;
        }

        List services;
        try {
            final ArrayList factories = new ArrayList(2);
            services = factories;
            DispatcherFactory androidFactory = null;

            try {
                androidFactory = (DispatcherFactory)DispatcherFactory.class.cast(Class.forName("kotlinx.coroutines.android.AndroidDispatcherFactory", true, DispatcherFactory.class.getClassLoader()).getDeclaredConstructor((Class<?>[])null).newInstance((Object[])null));
            } catch (ClassNotFoundException e) {
            }

            if (androidFactory != null) {
                factories.add(androidFactory);
            }

            DispatcherFactory testFactory = null;

            try {
                testFactory = (DispatcherFactory)DispatcherFactory.class.cast(Class.forName("kotlinx.coroutines.test.internal.TestMainDispatcherFactory", true, DispatcherFactory.class.getClassLoader()).getDeclaredConstructor((Class<?>[])null).newInstance((Object[])null));
            } catch (ClassNotFoundException e) {
            }

            if (testFactory != null) {
                factories.add(testFactory);
            }
        } catch (Throwable e) {
            final ClassLoader classLoader = DispatcherFactory.class.getClassLoader();
            try {
                services = loadFastServices(classLoader);
            } catch (Throwable e1) {
                services = CollectionUtils.toList(ServiceLoader.load(DispatcherFactory.class, classLoader));
            }
        }

        return services;
    }

    /**
     * Reads every META-INF/services file for DispatcherFactory that the loader can see, merges the
     * class names, drops duplicates while keeping first-seen order, and instantiates each through
     * its no-argument constructor. Throws IllegalArgumentException when no names are found or a
     * listed class is not a DispatcherFactory.
     */
    public static ArrayList loadFastServices(final ClassLoader loader) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final List urls = Collections.list(loader.getResources("META-INF/services/".concat(DispatcherFactory.class.getName())));
        Intrinsics.checkNotNullExpressionValue(urls, "list(this)");

        final ArrayList names = new ArrayList();
        final Iterator urlIterator = urls.iterator();

        while(urlIterator.hasNext()) {
            final URL url = (URL)urlIterator.next();
            final String path = url.toString();

            List fileNames;
            // Jar URLs are read through JarFile because the entry lives inside the archive;
            // jarPath is cut at the first '!' so only the archive file is opened.
            if (p4.StringHelpers.startsWith(path, "jar")) {
                String jarPath = p4.StringHelpers.substringAfter(path, "jar:file:");
                final int separator = jarPath.indexOf('!', 0);
                if (separator != -1) {
                    jarPath = jarPath.substring(0, separator);
                    Intrinsics.checkNotNullExpressionValue(jarPath, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                }

                final String entryName = p4.StringHelpers.substringAfter(path, "!/");
                final JarFile jarFile = new JarFile(jarPath, false);

                // On failure the reader is closed with the error attached, then the jar file is
                // closed with any close error added as suppressed, and the original error is
                // rethrown.
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(new ZipEntry(entryName)), "UTF-8"));

                    try {
                        fileNames = parseServiceFile(reader);
                    } catch (Throwable e) {
                        IoUtils.closeFinally(reader, e);
                        throw e;
                    }

                    reader.close();
                } catch (Throwable e) {
                    try {
                        jarFile.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }

                jarFile.close();
            } else {
                // Other URLs are streamed directly, and this reader uses the platform default
                // charset, unlike the UTF-8 reader on the jar path.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

                try {
                    fileNames = parseServiceFile(reader);
                } catch (Throwable e) {
                    IoUtils.closeFinally(reader, e);
                    throw e;
                }

                reader.close();
            }

            final Iterable fileNameIterable = (Iterable)fileNames;
            if (fileNameIterable instanceof Collection) {
                names.addAll((Collection)fileNameIterable);
            } else {
                final Iterator nameIterator = fileNameIterable.iterator();

                while(nameIterator.hasNext()) {
                    names.add(nameIterator.next());
                }
            }
        }

        // One name becomes a singleton set and several become a LinkedHashSet sized for the count,
        // so order is kept and names repeated across files drop out.
        Object uniqueNames = Collections.emptySet();
        final int size = names.size();
        if (size != 0) {
            if (size != 1) {
                final LinkedHashSet set = new LinkedHashSet(CapacityUtils.mapCapacity(names.size()));
                uniqueNames = set;
                CollectionUtils.toCollection(names, set);
            } else {
                uniqueNames = Collections.singleton(names.get(0));
                Intrinsics.checkNotNullExpressionValue(uniqueNames, "singleton(element)");
            }
        }

        if (((Collection)uniqueNames).isEmpty()) {
            throw new IllegalArgumentException("No providers were loaded with FastServiceLoader".toString());
        }

        final Iterable nameIterable = (Iterable)uniqueNames;
        final ArrayList services = new ArrayList(nameIterable instanceof Collection ? ((Collection)nameIterable).size() : 10);
        final Iterator iterator = nameIterable.iterator();

        while(iterator.hasNext()) {
            // Loaded without running static initialisers, so the type check happens before any
            // constructor runs.
            final Class serviceClass = Class.forName((String)iterator.next(), false, loader);
            if (!DispatcherFactory.class.isAssignableFrom(serviceClass)) {
                final String message = "Expected service of class " + String.valueOf(DispatcherFactory.class) + ", but found " + serviceClass;
                throw new IllegalArgumentException(message.toString());
            }
            services.add(DispatcherFactory.class.cast(serviceClass.getDeclaredConstructor((Class<?>[])null).newInstance((Object[])null)));
        }

        return services;
    }

    /**
     * Returns distinct names in file order. Text from '#' onward is dropped and whitespace is
     * trimmed at both ends, so "  a.b.Factory # main " gives "a.b.Factory". Any character other
     * than '.' or a Java identifier part, such as an inner space, throws IllegalArgumentException.
     * Blank lines give empty names, which are skipped.
     */
    private static List parseServiceFile(final BufferedReader reader) throws IOException {
        final Set names = new LinkedHashSet();

        while(true) {
            String line = reader.readLine();
            if (line == null) {
                return CollectionUtils.toList(names);
            }

            final int commentStart = p4.StringHelpers.indexOf(line, "#");
            if (commentStart != -1) {
                line = line.substring(0, commentStart);
                Intrinsics.checkNotNullExpressionValue(line, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            }

            // trims whitespace from both ends
            int end = line.length() - 1;
            int start = 0;
            boolean startFound = false;

            // First moves start past leading whitespace; once a non-space is found, moves end back
            // past trailing whitespace. An all-blank line pushes start beyond end, which leaves an
            // empty name.
            while(start <= end) {
                final char c = line.charAt(!startFound ? start : end);
                final boolean whitespace = Character.isWhitespace(c) || Character.isSpaceChar(c);

                if (!startFound) {
                    if (!whitespace) {
                        startFound = true;
                    } else {
                        ++start;
                    }
                    continue;
                }

                if (!whitespace) {
                    break;
                }

                --end;
            }

            final String name = line.subSequence(start, end + 1).toString();

            for(int i = 0; i < name.length(); ++i) {
                final char c = name.charAt(i);
                if (c != '.' && !Character.isJavaIdentifierPart(c)) {
                    final String message = "Illegal service provider class name: ".concat(name);
                    throw new IllegalArgumentException(message.toString());
                }
            }

            if (name.length() > 0) {
                names.add(name);
            }
        }
    }

    /**
     * A boolean takes a full 4-byte int holding 1 or 0.
     */
    public static void writeBoolean(final Parcel parcel, final int id, final boolean value) {
        writeHeader(parcel, id, 4);
        byte intValue;
        if (value) {
            intValue = 1;
        } else {
            intValue = 0;
        }

        parcel.writeInt(intValue);
    }

    public static void writeBundle(final Parcel parcel, final int id, final Bundle bundle) {
        if (bundle != null) {
            final int start = beginField(id, parcel);
            parcel.writeBundle(bundle);
            writeLength(start, parcel);
        }
    }

    /**
     * A null array writes no header at all, as with every nullable writer here.
     */
    public static void writeByteArray(final Parcel parcel, final int id, final byte[] bytes) {
        if (bytes != null) {
            final int start = beginField(id, parcel);
            parcel.writeByteArray(bytes);
            writeLength(start, parcel);
        }
    }

    public static void writeDouble(final Parcel parcel, final int id, final double value) {
        writeHeader(parcel, id, 8);
        parcel.writeDouble(value);
    }

    public static void writeFloat(final Parcel parcel, final int id, final float value) {
        writeHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeBinder(final Parcel parcel, final int id, final IBinder binder) {
        if (binder != null) {
            final int start = beginField(id, parcel);
            parcel.writeStrongBinder(binder);
            writeLength(start, parcel);
        }
    }

    public static void writeInt(final Parcel parcel, final int id, final int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(final Parcel parcel, final int id, final int[] values) {
        if (values != null) {
            final int start = beginField(id, parcel);
            parcel.writeIntArray(values);
            writeLength(start, parcel);
        }
    }

    /**
     * Always uses field id 53, with the count first and then each value; a null element fails when
     * it is unboxed.
     */
    public static void writeIntegerList(final Parcel parcel, final ArrayList<Integer> list) {
        if (list != null) {
            final int start = beginField(53, parcel);
            final int size = list.size();
            parcel.writeInt(size);

            for(int i = 0; i < size; ++i) {
                parcel.writeInt((Integer)list.get(i));
            }

            writeLength(start, parcel);
        }
    }

    public static void writeLong(final Parcel parcel, final int id, final long value) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    /**
     * Unlike writeLong, a null value writes nothing.
     */
    public static void writeLongObject(final Parcel parcel, final int id, final Long value) {
        if (value != null) {
            writeHeader(parcel, id, 8);
            parcel.writeLong(value);
        }
    }

    /**
     * Copies all of the source parcel's data under field id 2.
     */
    public static void appendParcel(final Parcel parcel, final Parcel source) {
        if (source != null) {
            final int start = beginField(2, parcel);
            parcel.appendFrom(source, 0, source.dataSize());
            writeLength(start, parcel);
        }
    }

    /**
     * The parcelable writes itself in place, between the placeholder and the length patch.
     */
    public static void writeParcelable(final Parcel parcel, final int id, final Parcelable parcelable, final int flags) {
        if (parcelable != null) {
            final int start = beginField(id, parcel);
            parcelable.writeToParcel(parcel, flags);
            writeLength(start, parcel);
        }
    }

    /**
     * Always field id 3; the short is widened to a 4-byte int.
     */
    public static void writeShort(final Parcel parcel, final short value) {
        writeHeader(parcel, 3, 4);
        parcel.writeInt(value);
    }

    public static void writeString(final Parcel parcel, final int id, final String value) {
        if (value != null) {
            final int start = beginField(id, parcel);
            parcel.writeString(value);
            writeLength(start, parcel);
        }
    }

    public static void writeStringArray(final Parcel parcel, final int id, final String[] values) {
        if (values != null) {
            final int start = beginField(id, parcel);
            parcel.writeStringArray(values);
            writeLength(start, parcel);
        }
    }

    public static void writeStringList(final Parcel parcel, final int id, final List<String> values) {
        if (values != null) {
            final int start = beginField(id, parcel);
            parcel.writeStringList((List)values);
            writeLength(start, parcel);
        }
    }

    /**
     * After the count, each element gets a marker int: 0 for null, or else a slot first written as
     * 1 and then overwritten with the byte count of the element's data.
     */
    public static void writeParcelableArray(final Parcel parcel, final int id, final Parcelable[] parcelables, final int flags) {
        if (parcelables != null) {
            final int start = beginField(id, parcel);
            final int length = parcelables.length;
            parcel.writeInt(length);

            for(int i = 0; i < length; ++i) {
                final Parcelable parcelable = parcelables[i];
                if (parcelable == null) {
                    parcel.writeInt(0);
                } else {
                    final int sizePosition = parcel.dataPosition();
                    parcel.writeInt(1);
                    final int dataStart = parcel.dataPosition();
                    parcelable.writeToParcel(parcel, flags);
                    final int dataEnd = parcel.dataPosition();
                    parcel.setDataPosition(sizePosition);
                    parcel.writeInt(dataEnd - dataStart);
                    parcel.setDataPosition(dataEnd);
                }
            }

            writeLength(start, parcel);
        }
    }

    /**
     * Same element layout as writeParcelableArray, but every element is written with flags 0.
     */
    public static <T extends Parcelable> void writeParcelableList(final Parcel parcel, final int id, final List<T> list) {
        if (list != null) {
            final int start = beginField(id, parcel);
            final int size = list.size();
            parcel.writeInt(size);

            for(int i = 0; i < size; ++i) {
                final Parcelable parcelable = (Parcelable)list.get(i);
                if (parcelable == null) {
                    parcel.writeInt(0);
                } else {
                    final int sizePosition = parcel.dataPosition();
                    parcel.writeInt(1);
                    final int dataStart = parcel.dataPosition();
                    parcelable.writeToParcel(parcel, 0);
                    final int dataEnd = parcel.dataPosition();
                    parcel.setDataPosition(sizePosition);
                    parcel.writeInt(dataEnd - dataStart);
                    parcel.setDataPosition(dataEnd);
                }
            }

            writeLength(start, parcel);
        }
    }

    /**
     * -65536 is 0xFFFF0000, so the size half of the header is all ones. The zero placeholder that
     * follows is patched later, and the returned position is where the data begins, which is what
     * writeLength needs.
     */
    private static int beginField(final int id, final Parcel parcel) {
        parcel.writeInt(id | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }
}
