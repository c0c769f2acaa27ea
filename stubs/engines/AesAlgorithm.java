// Stand-in: the AES block engine of a renamed crypto library, handing on to BouncyCastle's AESEngine.
package engines;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;

public class AesAlgorithm {
    final BlockCipher engine = AESEngine.newInstance();

    public BlockCipher engine() {
        return this.engine;
    }
}
