// Stand-in: the GCM mode of a renamed crypto library, handing on to BouncyCastle's GCMBlockCipher.
package modes;

import engines.AesAlgorithm;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import params.CipherRequest;

public class CipherEngine {
    private final GCMModeCipher gcm;

    public CipherEngine(final AesAlgorithm algorithm) {
        this.gcm = GCMBlockCipher.newInstance(algorithm.engine());
    }

    public void init(final boolean forEncryption, final CipherRequest request) {
        final KeyParameter key = request.key == null ? null : new KeyParameter(request.key.getKey());
        this.gcm.init(forEncryption, new AEADParameters(key, request.macSize, request.nonce));
    }

    public int getOutputSize(final int length) {
        return this.gcm.getOutputSize(length);
    }

    public int processBytes(final int inOff, final int length, final int outOff, final byte[] in, final byte[] out) {
        return this.gcm.processBytes(in, inOff, length, out, outOff);
    }

    public int doFinal(final int outOff, final byte[] out) throws InvalidCipherTextException {
        return this.gcm.doFinal(out, outOff);
    }
}
