/*
 * Converts key bytes to and from standard Base64 text. Any runtime decoding failure becomes a
 * checked KeyFormatException that keeps the library's message.
 */
package app.crypto;

import org.bouncycastle.util.encoders.Base64;

public final class AddressCodec {
    public static byte[] decode(final String data) throws KeyFormatException {
        try {
            return Base64.decode(data);
        } catch (final RuntimeException e) {
            throw new KeyFormatException("invalid key encoding: " + e.getMessage());
        }
    }

    public static String encode(final byte[] data) {
        return Base64.toBase64String(data);
    }
}
