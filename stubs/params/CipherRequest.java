// Stand-in: the AEAD parameters of a renamed crypto library (key or null = keep the last key, tag bits, nonce).
package params;

public class CipherRequest {
    public final AesKey key;
    public final int macSize;
    public final byte[] nonce;

    public CipherRequest(final AesKey key, final int macSize, final byte[] nonce) {
        this.key = key;
        this.macSize = macSize;
        this.nonce = nonce;
    }
}
