/*
 * Keeps an in-memory index, a Vector of ItemKey pairs (record id and label), of the encrypted
 * records in RecordStoreDb. Record 1 is the master record: the encrypted list of "label<rid>id"
 * entries joined by "<br>". Other records hold encrypted item text. loadRecords sets the key and
 * rebuilds the index from record 1. addRecord, updateRecord and deleteRecord change an item
 * record, adjust the Vector, and then rewrite record 1 from it. changePassword re-encrypts every
 * record. Encryption and decryption go through TextCipher with the current key, so loadRecords or
 * setKey must run first.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.TextCipher;
import unnamed.Encrypter;
import unnamed.Log;
import unnamed.Splitter;

/**
 * Manages the records of the wallet.
 */
final class RecordManager
    implements Encrypter {

    /**
     * Holds either a TextCipher hash of the password or, when hashing is skipped, the caller's own
     * array.
     */
    private char[] key;
    /**
     * Null until loadRecords parses a master record or addRecord creates it. Its order is what
     * buildMasterRecord writes.
     */
    private Vector records = null;

    final boolean loadRecords(final char[] key) {

        boolean isBlankStore = false;

        final String strRecOne = RecordStoreDb.readRecord(1);

        if (key != null) {
            // The key is hashed only when record 1 is not empty by TextCipher.isEmpty. For a blank
            // store the array is kept as is.
            setKey(key, !TextCipher.isEmpty(strRecOne));
        }

        try {
            if (strRecOne.length() > 0) {
                final String strDecrypted = decrypt(strRecOne);
                Log.debug("RecOne.init: strRecOne=" + strDecrypted);
                // Splits the decrypted master record into entries, which buildMasterRecord joins
                // with "<br>".
                final String[] arr = Splitter.split(strDecrypted);
                Log.debug("RecOne.init: arr.length=" + arr.length);

                records = new Vector(arr.length);
                for (int i = 0; i < arr.length; i++) {
                    //b1<rid>01
                    //b2<rid>12
                    final String[] pidArr = Splitter.split(arr[i],
                        "<rid>");
                    Log.debug("RecOne.init: recId=" + pidArr[1] + " Titles=" +
                            pidArr[0]);

                    records.addElement(new ItemKey(this, Integer.parseInt(pidArr[1]), pidArr[0]));
                }

                // Returns true only when at least one entry was parsed. Any exception while
                // decrypting or parsing reaches the catch and returns false, because isBlankStore
                // is still false there.
                return !records.isEmpty();

            } else {
                Log.debug("RecOne.init : DB empty: New Password");
                isBlankStore = true;
            }
        } catch (Exception e) {
            Log.debug("RecOne.init: " + e.toString());
        }

        // True only when record 1 was read as an empty string, which means a blank store awaiting
        // a new password.
        return isBlankStore;
    }

    /**
     * Resets the password of database records.
     * Steps: decrypt records with the current key, encrypt them with the new
     * key, save them, then set the new key for the class
     *
     */
    final boolean changePassword(final char[] key) {
        try {
            Log.debug("RecOne.changePassword: ");
            //Step1: read all records to memory
            final Hashtable records = RecordStoreDb.readAllRecords();

            for (final Enumeration recordKeys = records.keys();
                 recordKeys.hasMoreElements(); ) {
                final Object recordKey = recordKeys.nextElement();
                final int recId = ((Integer) recordKey).intValue();
                //decr record
                String strText = records.get(recordKey).toString();
                // Each record is decrypted with the current key and encrypted with the new array,
                // which is not hashed.
                strText = decrypt(strText);
                Log.debug("RecOne.changePassword: recId=" + recId);

                //encr record
                final String strEncText = TextCipher.encrypt(strText, key);
                Log.debug("RecOne.changePassword : recId=" + recId +
                      " strEncText=" + strEncText);

                //write to memory
                records.put(recordKey, strEncText);
            }
            //Step2: overwrite the whole RS
            if (!RecordStoreDb.saveRecords(records)) {
                throw new Exception("RecOne.changePassword: Failed to save records!");
            }

            //set the class key for new items
            this.setKey(key, false);

            return true;
        } catch (Exception e) {
            Log.debug("RecOne.changePassword: " + e.toString());
            return false;
        }
    }

    final boolean isEmpty() {
        if (records == null || records.isEmpty()) {
            return true;
        }

        return false;
    }

    private void removeRecordAt(final int recordId) {

        // The probe carries only the id, with an empty label, so the lookup matches entries by id.
        final ItemKey item = new ItemKey(this, recordId, "");
        final int index = records.indexOf(item);

        records.removeElementAt(index);
    }

    final void clearRecords() {
        if (!isEmpty()) {
            records.removeAllElements();
        }
    }

    private String buildMasterRecord() {
        String masterRecord = "";
        // count stops a "<br>" from following the last entry. For example, items (b1, 2) and (b2,
        // 3) give "b1<rid>2<br>b2<rid>3".
        int count = 1;

        //Build the master Record 01
        //b1<rid>01<br>b2<rid>12
        for (final Enumeration e = records.elements(); e.hasMoreElements(); ) {
            final ItemKey it = (ItemKey) e.nextElement();
            final String recIdStr = Integer.toString(it.id);

            masterRecord += it.label + "<rid>" + recIdStr;
            //separate recId(s) from each other
            if (count < records.size()) {
                masterRecord += "<br>";
            }
            count++;
        }

        return masterRecord;
    }

    /**
     * A case-insensitive insertion sort that keeps equal labels in their existing order. For
     * example, b, A, a gives [b], then [A, b], then [A, a, b]. Only memory changes here; record 1
     * takes the new order at the next add, update or delete.
     */
    final void sortRecords() {
        final Vector sortedRecords = new Vector(records.size());

        for (Enumeration e = records.elements(); e.hasMoreElements(); ) {
            final ItemKey d = (ItemKey) e.nextElement();
            int i = 0;
            for (i = 0; i < sortedRecords.size(); i++) {
                final ItemKey item = (ItemKey) sortedRecords.elementAt(i);
                if (d.label.toLowerCase().compareTo(item.label.toLowerCase()) >=
                    0) {
                    continue;
                }
                break;
            }
            sortedRecords.insertElementAt(d, i);
        }
        records = sortedRecords;
    }

    final int getRecordCount() {
        if (isEmpty()) {
            return 0;
        }
        return records.size();
    }

    /**
     * index is a position in the Vector, not a record store id.
     */
    final int getRecordId(final int index) {
        return ((ItemKey) records.elementAt(index)).id;
    }

    final String getRecordTitle(final int index) {
        return ((ItemKey) records.elementAt(index)).label;
    }

    final int indexOfRecord(final int recId) {
        return records.indexOf(new ItemKey(this, recId, ""));
    }

    final boolean deleteRecord(final int index) {
        boolean isDeleted = false;
        try {
            //get recordId and delete it from database
            final int recordId = getRecordId(index);
            // The item leaves the in-memory index before the store is changed.
            removeRecordAt(recordId);
            if (isEmpty()) {
                // When the last item has been removed, the whole store is deleted instead of
                // rewriting the master record.
                isDeleted = RecordStoreDb.deleteMainStore();
            } else {
                isDeleted = RecordStoreDb.deleteRecord(recordId);

                //Write the current Vector to r1
                //build master record
                final String strRecOne = buildMasterRecord();
                Log.debug("RecOne.deleteRecord : Update r1: strRecOne" + strRecOne);

                if (!RecordStoreDb.writeRecord(1, Splitter.toBytes(encrypt(strRecOne)))) {
                    throw new Exception("RecOne.addRecord: Failed to update Master Record!");
                }
            }
            isDeleted = true;

        } catch (Exception e) {
            Log.debug("RecOne.addRecord: " + e.toString());
        }

        return isDeleted;
    }

    /**
     * Add a new item and revise the record1. Data is written properly to RS
     * @param title String
     * @param strData String
     * @return int
     */
    final int addRecord(final String title, final String strData) {
        int recordId = -1;
        try {
            // For the first item, the store must hold no records, and the placeholder "One" must
            // receive id 1 so the master record is record 1. The placeholder is overwritten below.
            if (isEmpty()) {
                //Master RecordId must be 1
                if (RecordStoreDb.getRecordCount() != 0
                    || RecordStoreDb.appendRecord("One".getBytes()) != 1) {
                    throw new Exception("RecOne.addRecord: RS was not empty!");
                }
            }

            //write to RS
            final String strEncText = encrypt(strData);
            // The record store assigns the new id, and the caller receives it as the result.
            recordId = RecordStoreDb.appendRecord(
                Splitter.toBytes(strEncText));
            Log.debug("RecOne.addRecord : recId=" + recordId + " strEncText=" +
                  strEncText);

            if (records == null) {
                records = new Vector(4);
            }
            records.addElement(new ItemKey(this, recordId, title));

            //build master record
            final String strRecOne = buildMasterRecord();
            Log.debug("RecOne.addRecord : Update r1: strRecOne" + strRecOne);

            // If the master record cannot be written, the new item is removed from both the store
            // and the Vector so they still match, and -1 is returned.
            if (!RecordStoreDb.writeRecord(1, Splitter.toBytes(encrypt(strRecOne)))) {
                RecordStoreDb.deleteRecord(recordId);
                removeRecordAt(recordId);
                throw new Exception("RecOne.addRecord: Failed to update Master Record!");
            }

        } catch (Exception e) {
            Log.debug("RecOne.addRecord: " + e.toString());
            recordId = -1;
        }

        //b1<rid>01
        return recordId;
    }

    /**
     * recIdx is a Vector position. The record with that position's id gets the new encrypted text,
     * and the entry's label becomes title.
     */
    final int updateRecord(final int recIdx, final String title,
                             final String text) {
        int recordId = -1;

        try {
            final String strEncText = encrypt(text);
            recordId = getRecordId(recIdx);
            Log.debug("RecOne.updateRecord : recId=" + recordId + " strEncText=" +
                  strEncText);

            if (!RecordStoreDb.writeRecord(recordId, Splitter.toBytes(strEncText))) {
                throw new Exception("RecOne.updateRecord: Failed to update Record!");
            }

            //adjust the recs Vector which is parallel to RS
            final ItemKey item = new ItemKey(this, recordId, title);
            final int index = records.indexOf(item);

            //finally replace with a new ItemKey with new Label
            records.setElementAt(item, index);

            //store m record
            final String strRecOne = buildMasterRecord();
            Log.debug("RecOne.updateRecord : Update r1: strRecOne" + strRecOne);

            //write m record
            if (!RecordStoreDb.writeRecord(1, Splitter.toBytes(encrypt(strRecOne)))) {
                throw new Exception("RecOne.updateRecord: Failed to update Master Record!");
            }

        } catch (Exception e) {
            Log.debug("RecOne.updateRecord: " + e.toString());
            recordId = -1;
        }

        return recordId;
    }

    /**
     * Check if decrypted text (expected) is blank or corrupted (not valid PWD).
     * @param strEncrypted String
     * @return boolean
     */
    final boolean checkRecord(final String strEncrypted) {
        boolean result = false;
        try {
            Log.debug("RecOne.checkRecord : strEncrypted=" + strEncrypted);
            final String strDecrypted = decrypt(strEncrypted);
            Log.debug("RecOne.checkRecord : strDecrypted length=" + strDecrypted.length());

            // A decryption that yields an empty string counts as invalid, just like one that
            // throws.
            result = strDecrypted.length() > 0;
        } catch (Exception e) {
            Log.debug("RecOne.checkRecord : " + e.toString());
            result = false;//must be a invalid pwd
        }

        return result;
    }

    public final String encrypt(final String strInput) {
        return TextCipher.encrypt(strInput, key);
    }

    public final String decrypt(final String s) {
        return TextCipher.decrypt(s, key);
    }

    public final void setKey(final char[] key, final boolean hashIt) {
        // Without hashing, the caller's array becomes the key by reference and is not wiped.
        if (!hashIt) {
            this.key = key;
            return;
        }

        // With hashing, only the hash is kept and the passed array is zeroed, so the caller's
        // password buffer is cleared.
        this.key = TextCipher.hashKey(key);

        //wipe passwd memory
        //internal key array already hashed
        for (int i = 0; i < key.length; i++) {
            key[i] = 0;
        }
    }

}
