// Stand-in: the string cipher of a renamed library: AES-CBC (PKCS7 padding) with the given key and IV,
// Base64 text, handing on to BouncyCastle.
package codec;

import java.nio.charset.StandardCharsets;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

public final class PayloadCodec {
    private static byte[] run(final boolean encrypt, final byte[] in, final byte[] key, final byte[] iv) throws Exception {
        final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        final byte[] out = new byte[cipher.getOutputSize(in.length)];
        final int length = cipher.processBytes(in, 0, in.length, out, 0);
        final int total = length + cipher.doFinal(out, length);
        final byte[] result = new byte[total];
        System.arraycopy(out, 0, result, 0, total);
        return result;
    }

    public static String encode(final String plain, final byte[] key, final byte[] iv) throws Exception {
        return Base64.toBase64String(run(true, plain.getBytes(StandardCharsets.UTF_8), key, iv));
    }

    public static String decode(final String data, final byte[] key, final byte[] iv) throws Exception {
        return new String(run(false, Base64.decode(data), key, iv), StandardCharsets.UTF_8);
    }
}
