package app.ui;

import java.io.InputStream;

import unnamed.AsymmetricCipher;
import unnamed.BigNumber;
import unnamed.CipherException;
import unnamed.Log;
import unnamed.RsaEngine;
import unnamed.RsaKeyPair;
import unnamed.StreamUtil;

/**
 * Recovers data with the public key, as used for the bundled license key.
 */
class RsaDecrypt {

    // Reads the modulus and the public exponent, each preceded by its length
    private static RsaKeyPair loadKey(final String resName) throws Exception {
        final InputStream i = RsaDecrypt.class.getResourceAsStream(resName);
        int len = StreamUtil.readLength(i);
        byte[] b = new byte[len];
        i.read(b, 0, len);
        final String mod = new String(b);
        len = StreamUtil.readLength(i);
        b = new byte[len];
        i.read(b, 0, len);
        final String pubkey = new String(b);
        final BigNumber modulus = new BigNumber(mod);
        final BigNumber publicExponent = new BigNumber(pubkey);
        return new RsaKeyPair(false, modulus, publicExponent);
    }

    public static byte[] decrypt(final byte[] encryptedData) {
        byte[] originalData = null;
        try {
            Log.log("RSADecrypt.decrypt:  data=" + new String(encryptedData));
            final RsaKeyPair key = loadKey("/lic/pubkey.txt");
            Log.log("RSADecrypt.decrypt:  key=" + key.toString());
            AsymmetricCipher engine = new RsaEngine();
            // Initialised with the public key pair so that data made with the private key can be
            // recovered.
            engine.init(true, key);
            byte[] newData = engine.process(encryptedData, 0, encryptedData.length);
            // skip the leading non-printable bytes
            int index = 0;
            // Leading bytes below 0x20, including every negative byte, are dropped as padding; if
            // all are dropped the result is empty.
            for(; index < newData.length && newData[index] < 0x20; index++);
            originalData = new byte[newData.length - index];
            System.arraycopy(newData, index, originalData, 0, originalData.length);
        } catch (IllegalStateException e) {
            Log.log("RSADecrypt.decrypt: " + e.getMessage());
        } catch (CipherException e) {
            Log.log("RSADecrypt.decrypt: " + e.getMessage());
        } catch (Exception e) {
            Log.log("RSADecrypt.decrypt: " + e);
        }
        // Returns null on any failure, so callers building a String from it fail there.
        return originalData;
    }
}
