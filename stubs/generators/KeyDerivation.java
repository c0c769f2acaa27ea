// Stand-in: the password key generator of a renamed crypto library, handing on to BouncyCastle's PBKDF2
// (HMAC-SHA256, 10000 iterations, 256-bit AES key).
package generators;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import params.AesKey;

public class KeyDerivation {
    private final PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());

    public void init(final byte[] password, final byte[] salt) {
        this.generator.init(password, salt, 10000);
    }

    public AesKey generateKey() {
        final byte[] key = ((KeyParameter) this.generator.generateDerivedParameters(256)).getKey();
        return new AesKey(key.length, key);
    }
}
