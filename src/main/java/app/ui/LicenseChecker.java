/*
 * Keeps a license record in a device record store. A random id is encrypted with a key and stored
 * as the store's single record, a hash can later be appended to it, and the id and hash pair can
 * then be checked. The key is built by RSA-decrypting a bundled resource. It is static shared
 * state that validateId loads on first use; getOrCreateId and setId read it as it is, so
 * validateId must run before them. The decrypted record holds either one line (the id) or two
 * lines (id and hash), as split by Splitter. Hashes are an MD5 digest folded into an int.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.digests.MD5Digest;
import unnamed.Log;
import unnamed.Splitter;
import unnamed.TextCipher;

class LicenseChecker {
    private static char[] key = null;
    private static final String STORE_NAME = "db_3";

    /**
     * Opening with creation enabled makes an empty store if none exists, which gives 0. Any
     * failure is logged and gives -1, which callers treat like any count other than one.
     */
    private static int countRecords() {
        int recordCount = -1;
        try {
            final RecordStore s = RecordStore.openRecordStore(STORE_NAME, true);
            recordCount = s.getNumRecords();
            s.closeRecordStore();
        } catch (Exception e) {
            Log.log("License.getNumRecords: " + e);
        }
        return recordCount;
    }

    /**
     * Failures, including deleting a store that does not exist, are only logged.
     */
    private static void deleteStore() {
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (Exception e) {
            Log.log("License.deleteRecordStore: " + e);
        }
    }

    /**
     * Folds the 16-byte MD5 digest into an int. The result starts at 17 (length plus one). For
     * each byte from last to first it is multiplied by 257 and XORed with the signed byte, and
     * overflow wraps silently.
     */
    private static int computeHash(byte[] text) {
        MD5Digest d = new MD5Digest();
        byte[] digest = new byte[16];
        d.update(text, 0, text.length);
        d.doFinal(digest, 0);

        int result = 0;
        byte[] array = digest;
        if (array != null) {
            result = array.length + 1;
            int len = array.length;
            while (--len >= 0) {
                result = (result *= 257) ^ array[len];
            }
        }
        return Math.abs(result);
    }

    /**
     * Returns true only when s2 parses as a decimal int equal to the hash of s1's bytes in the
     * default encoding. A non-numeric s2 is logged and gives false.
     */
    static boolean compareHash(String s1, String s2) {
        boolean result = false;
        try {
            result = Integer.parseInt(s2) == computeHash(s1.getBytes());
        } catch (NumberFormatException e) {
            Log.log("License.compare: s1=" + s1 + " s2=" + s2 + " " + e.getMessage());
        }
        return result;
    }

    /**
     * Requires exactly one record. Its decrypted text must split into two lines, an id and then
     * its hash, and the hash must match. Any exception is logged and yields false, and the store
     * is closed in finally on both paths.
     */
    static boolean validateId() {
        Log.log("License.validateId: ");
        boolean result = false;
        try {
            if (key == null) {
                initKey();
            }
            RecordStore s = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                int count = s.getNumRecords();
                if (count != 1) {
                    // Thrown only to reach the outer catch, so a missing or duplicated record
                    // simply yields false.
                    throw new Exception("License.validateId: failed! numOfRec=" + count);
                }
                String r1 = TextCipher.decrypt(new String(s.getRecord(1)), key);
                String[] lines = Splitter.split(r1);
                result = (lines.length == 2 && compareHash(lines[0],  lines[1]));
            } finally {
                s.closeRecordStore();
            }
        } catch (Exception e) {
            Log.log("License.validateId: " + e);
        }
        return result;
    }

    /**
     * Reads the resource, RSA-decrypts it and keeps the resulting characters as the cipher key. IO
     * errors are logged and rethrown as a plain Exception. A null result from RsaDecrypt.decrypt
     * makes the String constructor throw, and that exception also reaches the caller.
     */
    private static void initKey() throws Exception {
        try {
            InputStream i = LicenseChecker.class.getResourceAsStream("/lic/rlic.enc");
            try {
                // Sizes the buffer from available() and fills it with a single read; the byte
                // count returned is only logged.
                byte[] b = new byte[i.available()];
                int len = i.read(b);
                Log.log("License.init: len=" + len);
                String result = new String(RsaDecrypt.decrypt(b));
                Log.log("result length=" + result.length());
                key = result.toCharArray();
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            } finally {
                i.close();
            }
        } catch (IOException e) {
            Log.log("License.init: " + e.getMessage());
            throw new Exception("License.init: " + e.getMessage());
        }
    }

    /**
     * When the store does not hold exactly one record, it is recreated with one record holding a
     * freshly encrypted random id. Record 1 is then decrypted and its first line is parsed as the
     * id. A failure while creating the record is logged, but the read is still attempted; -1 is
     * returned if the read fails.
     */
    static int getOrCreateId() {
        int id = -1;
        try {
            int count = countRecords();
            if(count != 1) {
                try {
                    // Deleting the store first lets the new record take id 1, the id read back
                    // below.
                    deleteStore();
                    RecordStore s = RecordStore.openRecordStore(STORE_NAME, true);
                    try {
                        // Gives 0 to Integer.MAX_VALUE - 1, so the id always parses back with
                        // parseInt.
                        int rand = (new Random()).nextInt(Integer.MAX_VALUE);
                        String strText = "" + rand;
                        String strEncText = TextCipher.encrypt(strText, key);
                        Log.log("License.createId: strEncText=" + strEncText);
                        byte[] rData = strEncText.getBytes();
                        s.addRecord(rData,  0,  rData.length);
                    } finally {
                        s.closeRecordStore();
                    }
                } catch(Exception e) {
                    throw new Exception("License.createId: " + e);
                }
            }
        } catch (Exception e) {
            Log.log("License.check: " + e);
        }
        try {
            RecordStore s = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                final byte[] record = s.getRecord(1);
                Log.log("License.getId: strEncText=" + new String(record));
                String strText = TextCipher.decrypt(new String(record), key);
                Log.log("License.getId: strText=" + strText);
                String[] lines = Splitter.split(strText);
                id = Integer.parseInt(lines[0]);
                Log.log("License.getId: encId=" + computeHash(lines[0].getBytes()));
            } finally {
                s.closeRecordStore();
            }
        } catch (Exception e) {
            Log.log("License.getId: " + e);
        }
        return id;
    }

    /**
     * Appends the hash as a second line after the decrypted id, re-encrypts the result and
     * overwrites record 1. Returns true only once the write has run; any exception is logged and
     * gives false.
     */
    static boolean setId(String hash) {
        boolean set = false;
        try {
            RecordStore s = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // The one-line check splits the stored cipher text itself, not its decryption.
                String[] lines = Splitter.split(new String(s.getRecord(1)));
                if(lines.length != 1) throw new Exception("Already set!");
                // "<br>" is the separator placed between id and hash.
                String strText = TextCipher.decrypt(lines[0], key) + "<br>" + hash;
                Log.log("License.setId: strText=" + strText);
                String strEncText = TextCipher.encrypt(strText, key);
                byte[] rData = strEncText.getBytes();
                s.setRecord(1, rData,  0,  rData.length);
                set = true;
            } finally {
                s.closeRecordStore();
            }
        } catch (Exception e) {
            Log.log("License.setId: " + e);
        }
        return set;
    }
}
