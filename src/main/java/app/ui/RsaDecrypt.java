/*
 * Applies RSA with a public key loaded from a bundled resource. The engine runs in its forward
 * direction with that public key, which raises the input to the public exponent modulo the
 * modulus. Leading bytes below 0x20 are then dropped from the output. Any failure is logged and
 * null is returned.
 */
package app.ui;

import java.io.InputStream;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import unnamed.Log;
import unnamed.StreamUtil;

class RsaDecrypt {

    // Reads the modulus and the public exponent, each preceded by its length
    private static RSAKeyParameters loadKey(final String resName) throws Exception {
        // Both numbers are stored as decimal text, each field is filled by one read call, and the
        // BigInteger constructors throw on any other format.
        final InputStream i = RsaDecrypt.class.getResourceAsStream(resName);
        int len = StreamUtil.readLength(i);
        byte[] b = new byte[len];
        i.read(b, 0, len);
        final String mod = new String(b);
        len = StreamUtil.readLength(i);
        b = new byte[len];
        i.read(b, 0, len);
        final String pubkey = new String(b);
        final BigInteger modulus = new BigInteger(mod);
        final BigInteger publicExponent = new BigInteger(pubkey);
        return new RSAKeyParameters(false, modulus, publicExponent);
    }

    public static byte[] decrypt(final byte[] encryptedData) {
        byte[] originalData = null;
        try {
            Log.log("RSADecrypt.decrypt:  data=" + new String(encryptedData));
            final RSAKeyParameters key = loadKey("/lic/pubkey.txt");
            Log.log("RSADecrypt.decrypt:  key=" + key.toString());
            AsymmetricBlockCipher engine = new RSAEngine();
            engine.init(true, key);
            byte[] newData = engine.processBlock(encryptedData, 0, encryptedData.length);
            // skip the leading non-printable bytes
            int index = 0;
            // Java bytes are signed, so bytes of 0x80 and above are negative and are also dropped
            // while they lead. Example: 0x00 0x01 0x61 0x62 leaves the two bytes 0x61 0x62.
            for(; index < newData.length && newData[index] < 0x20; index++);
            originalData = new byte[newData.length - index];
            System.arraycopy(newData, index, originalData, 0, originalData.length);
        } catch (IllegalStateException e) {
            Log.log("RSADecrypt.decrypt: " + e.getMessage());
        } catch (InvalidCipherTextException e) {
            Log.log("RSADecrypt.decrypt: " + e.getMessage());
        } catch (Exception e) {
            Log.log("RSADecrypt.decrypt: " + e);
        }
        // Null on any failure, so callers must handle a null result.
        return originalData;
    }
}
