/*
 * A checked exception, so callers of AddressCodec.decode must handle text that does not decode.
 */
package app.crypto;

public class KeyFormatException extends Exception {
    public KeyFormatException(final String message) {
        super(message);
    }
}
