/*
 * Keeps entries in the RMS store "db_2" and each entry's category and folder in "db_c". Most
 * methods open a store, do one job and close it in finally. backupDatabase writes both stores into
 * one byte stream with an optional version header. mergeDatabase wipes both stores and rebuilds
 * them from a table, giving every entry back its original record id. Failures are logged and
 * reported by sentinel returns: -1, false, null or an empty string.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.RecordEntry;
import unnamed.HexNumber;
import unnamed.Log;
import unnamed.HexText;
import unnamed.Splitter;

final class RecordStoreDb
{
  private final static String DB_NAME = "db_2";
  /**
   * Each row is text of the form "recordId<rid>category<rid>folder", as mergeDatabase writes it.
   */
  private final static String DB_NAME_CATEGORIES = "db_c";

  /**
   * Accepts null, so finally blocks can call it even when opening the store failed.
   */
  private static void closeStore(final RecordStore rs) {
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (final RecordStoreException e) {
      Log.debug("DB.closeRS: " + e.getMessage());
    }
  }

  /**
   * Opens with create set to true, so a missing store is created and counts as 0. The result is -1
   * only when RMS throws.
   */
  static int getRecordCount() {
    int num = -1;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(DB_NAME, true);
      num = rs.getNumRecords();
    } catch (final RecordStoreException e) {
      Log.debug("DB.getNumRecords: " + e.toString());
    } finally {
      RecordStoreDb.closeStore(rs);
    }
    Log.debug("DB.getNumRecords: num=" + num);
    return num;
  }

  /**
   * True only when record 1 is non-empty and passes HexText.isHexa. A missing store or missing
   * record gives false.
   */
  static boolean isHexaStored() {
    boolean bHex = false;
    try {
      final String sPass = RecordStoreDb.readRecord(1);
      if (sPass.length() > 0) {
        bHex = HexText.isHexa(sPass);
      }
    } catch (final Exception e) {
      Log.debug("DB.isHexa: " + e.toString());
    }
    Log.debug("DB.isHexa: " + bHex);
    return bHex;
  }

  /**
   * Opens without creating the store. A missing store or id is logged and returns "". RMS record
   * ids start at 1.
   */
  static String readRecord(final int index)
  {
    String s = "";
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(DB_NAME, false);
      final byte[] b = rs.getRecord(index);
      s = Splitter.bytesToString(b);
    } catch (final RecordStoreException e) {
      Log.debug("DB.getRecord: id=" + index + " " + e.toString());
    } finally {
      RecordStoreDb.closeStore(rs);
    }
    return s;
  }

  /**
   * Returns the id RMS assigned to the new record, or -1 on failure.
   */
  static int appendRecord(final byte[] item_bytes) {
    int id = -1;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(DB_NAME, true);
      id = rs.addRecord(item_bytes, 0, item_bytes.length);
    } catch (final RecordStoreException e) {
      Log.debug(e.toString());
    } finally {
      RecordStoreDb.closeStore(rs);
    }
    return id;
  }

  /**
   * Builds a table keyed by each row's recordId. If RMS fails, the rows read so far are returned,
   * which means an empty table when the store cannot be opened.
   */
  private static Hashtable loadCategories() {
    Hashtable htCats = new Hashtable();
    RecordStore rsCat = null;
    try {
      rsCat = RecordStore.openRecordStore(DB_NAME_CATEGORIES, true);
      final RecordEnumeration recEnum = rsCat.enumerateRecords(null, null, false);
      htCats = new Hashtable(rsCat.getNumRecords());
      while (recEnum.hasNextElement()) {
        final byte[] bytes = recEnum.nextRecord();
        RecordEntry le = null;
        final String str = new String(bytes);
        final String[] strElems = Splitter.split(str, "<rid>");
        // A two-field row passes its fields to the constructor in swapped order compared with the
        // three-field row.
        if (strElems.length == 2) {
          le = new RecordEntry("", Integer.valueOf(strElems[1]), Integer.valueOf(strElems[0]));
        } else {
          le = new RecordEntry("", Integer.valueOf(strElems[0]), Integer.valueOf(strElems[1]), Integer.valueOf(strElems[2]));
        }
        htCats.put(le.recordId, le);
      }
    } catch (final RecordStoreException rse) {
      Log.debug("DB.getCategoryIds: failed! " + rse.toString());
    } finally {
      RecordStoreDb.closeStore(rsCat);
    }
    return htCats;
  }

  /**
   * deleteRecordStore throws when the store does not exist or is still open; both cases return
   * false.
   */
  private static boolean deleteCategoryStore() {
    boolean result = false;
    try {
      Log.debug("Deleting RecordStore " + DB_NAME_CATEGORIES);
      RecordStore.deleteRecordStore(DB_NAME_CATEGORIES);
      Log.debug("RecordStores deleted!");
      result = true;
    } catch (final RecordStoreException rse) {
      Log.debug(rse.toString());
    }
    return result;
  }

  /**
   * Returns false for an unknown id, which also covers an id that was already deleted.
   */
  static boolean deleteRecord(final int recordId) {
    boolean result = false;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(DB_NAME, true);
      Log.debug("Deleting Record: id=" + recordId);
      rs.deleteRecord(recordId);
      Log.debug("Record deleted");
      result = true;
    } catch (final RecordStoreException rse) {
      Log.debug("DB.deleteRecord" + rse.toString());
    } finally {
      RecordStoreDb.closeStore(rs);
    }
    return result;
  }

  /**
   * setRecord only replaces an existing id. It never adds a new record, so an unknown index
   * returns false.
   */
  static boolean writeRecord(final int index, final byte[] data) {
    boolean bResult = false;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(DB_NAME, true);
      rs.setRecord(index, data, 0, data.length);
      bResult = true;
    } catch (final RecordStoreException e) {
      Log.debug(e.toString());
    } finally {
      RecordStoreDb.closeStore(rs);
    }
    return bResult;
  }

  /**
   * Keys must be Integer ids that already exist, and each value is stored through toString. If one
   * setRecord fails, the records before it stay written and the result is false.
   */
  static boolean saveRecords(final Hashtable records) {
    boolean bSuccess = false;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(DB_NAME, true);
      final Enumeration enumKey = records.keys();
      while (enumKey.hasMoreElements()) {
        final int recid = (Integer) enumKey.nextElement();
        final byte[] bytes = records.get(recid).toString().getBytes();
        rs.setRecord(recid, bytes, 0, bytes.length);
      }
      bSuccess = true;
    } catch (final RecordStoreException e) {
      Log.debug(e.toString());
    } finally {
      RecordStoreDb.closeStore(rs);
    }
    return bSuccess;
  }

  static boolean deleteMainStore() {
    boolean result = false;

    // Try remove the old records if any.
    try {
      Log.debug("Deleting RecordStore " + DB_NAME);
      RecordStore.deleteRecordStore(DB_NAME);
      Log.debug("RecordStores deleted!");
      result = true;
    } catch (final RecordStoreException rse) {
      Log.debug(rse.toString());
    }
    return result;
  }

  /**
   * Stops at the first entry whose category is above 0. An empty table gives false.
   */
  private static boolean hasAnyCategory(final Hashtable htRecCat) {
    boolean bHasCat = false;
    final Enumeration enumRecCats = htRecCat.elements();
    while (!bHasCat && enumRecCats.hasMoreElements()) {
      final RecordEntry le = (RecordEntry) enumRecCats.nextElement();
      if (le.category > 0) {
        bHasCat = true;
      }
    }
    return bHasCat;
  }

  /**
   * Stops at the first folder marker found.
   */
  private static boolean hasFolderMarker(final Hashtable htRecCat) {
    boolean bHasFolder = false;
    final Enumeration enumRecCats = htRecCat.elements();
    while (!bHasFolder && enumRecCats.hasMoreElements()) {
      final RecordEntry le = (RecordEntry) enumRecCats.nextElement();
      // 65534 marks a folder entry
      if (le.category == 65534) {
        bHasFolder = true;
      }
    }
    return bHasFolder;
  }

  /**
   * Create a binary backup of the record store.
   *
   * @return byte array of all records in the record store with the ids, or null when the store
   *         cannot be read
   */
  static byte[] backupDatabase() {
    // The backup is assembled in memory and returned as a single array.
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(baos);
    RecordStore rs = null;
    try {
      final Hashtable htRecCat = loadCategories();
      Log.debug("DB.backupDB: htRecCat.size=" + htRecCat.size());
      // Opens without creating, so a missing main store ends in the catch and the method returns
      // null.
      rs = RecordStore.openRecordStore(DB_NAME, false);
      final boolean bHasFolder = hasFolderMarker(htRecCat);
      // A folder marker also counts as having categories, because the folder layout carries both
      // fields.
      final boolean bWithCategory = bHasFolder || hasAnyCategory(htRecCat);
      Log.debug("DB.backupDB: bHasCat=" + bWithCategory + " bHasFolder=" + bHasFolder);
      if (bWithCategory) {
        // The header is "#3.0" when any folder marker exists, "#2.0" when only categories exist,
        // and absent otherwise. Readers can use it to tell how many fields follow each record.
        data.write(Splitter.toBytes(bHasFolder ? "#3.0" : "#2.0"));
      }
      // The record count and the next record id follow the header, each written as hex text.
      final int numRecords = rs.getNumRecords();
      data.write(HexNumber.encodeInt(numRecords).getBytes());
      final int nextRecId = rs.getNextRecordID();
      data.write(HexNumber.encodeInt(nextRecId).getBytes());
      final RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
      // Each record is written as id, length, raw bytes, then category and folder when the header
      // includes them. For example, under "#2.0" record 3 with 5 bytes and category 2 is written
      // as encodeInt(3), encodeInt(5), the 5 bytes, then encodeInt(2).
      while (recEnum.hasNextElement()) {
        final int id = recEnum.nextRecordId();
        final byte[] record = rs.getRecord(id);
        data.write(HexNumber.encodeInt(id).getBytes());
        data.write(HexNumber.encodeInt(record.length).getBytes());
        data.write(record);
        final RecordEntry le = (RecordEntry) htRecCat.get(new Integer(id));
        Log.debug("DB.backupDB: recId=" + id + " le=" + le);
        if (bWithCategory) {
          // A record with no row in the category store is written with category 0, and likewise
          // folder 0, so every record has the same field count.
          final int cat = le == null ? 0 : le.category;
          data.write(HexNumber.encodeInt(cat).getBytes());
        }
        if (bHasFolder) {
          final int folder = le == null ? 0 : le.folder;
          data.write(HexNumber.encodeInt(folder).getBytes());
        }
      }
    }
    catch (final RecordStoreException e) {
      Log.debug("DB.backupDB: RecordStoreException " + e.getMessage());
      return null;
    }
    catch (final Exception e) {
      Log.debug("DB.backupDB: Exception " + e.getMessage());
      return null;
    } finally {
      try {
        data.close();
      } catch (final Exception ioe) {
        Log.debug("DB.backupDB: failed to close stream! " + ioe.getMessage());
      }
      RecordStoreDb.closeStore(rs);
    }
    return baos.toByteArray();
  }

  /**
   * Returns each record as a String keyed by its Integer id. The result is null when the store
   * does not exist.
   */
  static Hashtable readAllRecords() {
    Hashtable result = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(DB_NAME, false);
      result = new Hashtable(rs.getNumRecords());
      final RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
      while (recEnum.hasNextElement()) {
        final int id = recEnum.nextRecordId();
        final byte[] record = rs.getRecord(id);
        result.put(new Integer(id), new String(record));
      }
    } catch (final RecordStoreException e) {
      Log.debug("DB.backupDB: " + e.toString());
    }
    catch (final Exception e) {
      Log.debug("DB.backupDB:" + e.getMessage());
    } finally {
      RecordStoreDb.closeStore(rs);
    }
    return result;
  }

  /**
   * Replaces both stores with the given entries and returns the new record count. It returns 0 for
   * an empty table and -1 for a single-entry table or any failure.
   */
  static int mergeDatabase(final Hashtable records, final int newNumRecords) {
    int result = -1;
    RecordStore rs = null;
    RecordStore rsCat = null;
    final byte[] dummyRecord = Splitter.toBytes("d");
    try {
      // Both stores are deleted first, and failures here are ignored. A fresh store hands out ids
      // from 1, which the id checks below depend on.
      RecordStoreDb.deleteMainStore();
      RecordStoreDb.deleteCategoryStore();
      // A table with exactly one entry matches neither branch, so result stays -1.
      if (records.size() > 1) // rebuild the stores from the given records
      {
        rs = RecordStore.openRecordStore(DB_NAME, true);
        rsCat = RecordStore.openRecordStore(DB_NAME_CATEGORIES, true);
        int counter = 1; // insert 'id' item in db
        // Entry 1 must be present; otherwise le is null, the getBytes call throws, and the result
        // is -1.
        RecordEntry le = (RecordEntry) records.get(new Integer(1));
        // A placeholder record is added to claim the next id. The check then confirms that RMS
        // gave out the id that counter expects.
        int id = rs.addRecord(dummyRecord, 0, dummyRecord.length);
        if (id != counter) {
          throw new Exception(" addRecord returned: " + id + " instead of "
              + counter + "!");
        }
        byte[] bytes = le.data.getBytes();
        rs.setRecord(counter++, bytes, 0, bytes.length);
        // Ids from 2 to newNumRecords-1 are recreated. For example, keys 1, 2 and 4 with
        // newNumRecords 5 add ids 1 to 4, delete id 3 and return 3. Keys at or above newNumRecords
        // are not restored.
        for (; counter < newNumRecords; counter++) {
          id = rs.addRecord(dummyRecord, 0, dummyRecord.length);
          if (id != counter) {
            throw new Exception(" addRecord returned: " + id
                + " instead of " + counter);
          }
          if (records.containsKey(new Integer(counter))) {
            le = (RecordEntry) records.get(new Integer(counter));
            bytes = le.data.getBytes();
            rs.setRecord(counter, bytes, 0, bytes.length);
            // Row in the three-field layout that loadCategories reads back. Entry 1 never gets a
            // row here.
            final String s = le.recordId + "<rid>" + le.category + "<rid>" + le.folder;
            Log.debug("DB.getRC: s=" + s);
            final byte[] sb = s.getBytes();
            rsCat.addRecord(sb, 0, sb.length);
          } else {
            // Deleting the placeholder leaves a gap, so later entries keep their original ids.
            rs.deleteRecord(counter);
          }
        }
        result = rs.getNumRecords();
      }
      else if (records.isEmpty()) // nothing to restore
      {
        result = 0;
      }
    } catch (final RecordStoreException e) {
      // A failure partway through leaves the stores with whatever was already rebuilt, and the
      // result stays -1.
      Log.debug("DB.mergeDB: " + e.toString());
    } catch (final Exception e) {
      Log.debug("DB.mergeDB: " + e.toString());
    } finally {
      RecordStoreDb.closeStore(rs);
      RecordStoreDb.closeStore(rsCat);
    }
    return result;
  }

}
