// Stand-in: I/O helpers of a renamed library (UTF-8 writing hands on to BouncyCastle's Strings).
package util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import org.bouncycastle.util.Strings;

public final class IoUtils {
    public static void writeUtf8(final char[] chars, final OutputStream out) throws IOException {
        Strings.toUTF8ByteArray(chars, out);
    }

    public static void closeFinally(final Closeable closeable, final Throwable cause) {
        try {
            closeable.close();
        } catch (final Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
