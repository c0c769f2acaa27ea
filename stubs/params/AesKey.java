// Stand-in: the AES key holder of a renamed crypto library; keeps the raw key bytes.
package params;

public class AesKey {
    private final byte[] key;

    public AesKey(final int length, final byte[] key) {
        this.key = new byte[length];
        System.arraycopy(key, 0, this.key, 0, length);
    }

    public byte[] getKey() {
        return this.key;
    }
}
