/*
 * Produces 12-byte nonces from a shared, strictly increasing timestamp and fresh random bytes,
 * with one fair lock so concurrent callers never get the same timestamp.
 */
package app.crypto;

import com.torvofen.AppSettings;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.locks.ReentrantLock;

final public class NonceGenerator {
    public static final int IV_LEN = 12;

    private static ReentrantLock lock;
    /**
     * Fourteen bytes hold the 8-byte long plus 6 random bytes; reading from position 2 drops the
     * two highest bytes of the long, leaving exactly 12.
     */
    private static ByteBuffer buffer = ByteBuffer.allocate(IV_LEN + 2);
    private static byte[] rand = new byte[6];
    private static SecureRandom srand = new SecureRandom();
    private static long lastTimetamp = 0;

    static {
        lock = new ReentrantLock(true);
    }

    public static byte[] generateNonce() {
        // the nonce is the low 6 bytes of a strictly increasing timestamp followed by 6 random bytes
        lock.lock();
        ((Buffer) buffer).clear();
        final long newTimestamp = System.currentTimeMillis();
        // the sender's timestamps are shifted 100 years ahead
        final long shiftedTimestamp = newTimestamp + (AppSettings.isSender ? 3153600000000L : 0);
        // Two calls in the same millisecond at time 1000 yield 1000 then 1001, and a clock that
        // steps back still gets the last value plus one.
        if (shiftedTimestamp > lastTimetamp)
            lastTimetamp = shiftedTimestamp;
        else
            lastTimetamp += 1;
        buffer.putLong(lastTimetamp);
        srand.nextBytes(rand);
        buffer.put(rand);
        final byte[] ret = new byte[NonceGenerator.IV_LEN];
        ((Buffer) buffer).position(2);
        buffer.get(ret);
        lock.unlock();
        return ret;
    }
}
