/*
 * Drives RecordManager and RecordStoreDb directly, without the user interface, on a store emptied
 * before each test and keyed with "key". Items take records 2 upward, and record 1 holds the
 * encrypted master list of "title<rid>id" lines joined by "<br>". backupDatabase turns the store
 * into bytes, HashtableSerializer reads them back into an Integer-to-RecordEntry table, and
 * mergeDatabase writes such a table into the store.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.RecordEntry;
import unnamed.HashtableSerializer;

/**
 * The record store rules under the wallet: the master record, the backup format and the merge.
 */
public class StoreTest {

    RecordManager records = new RecordManager();

    @Before
    public void emptyStore() throws Exception {
        Phone.restart(true);
        // The same key and flag are set on a new RecordManager later, so a reload can decrypt what
        // this one wrote.
        records.setKey("key".toCharArray(), false);
    }

    private String master() {
        return records.decrypt(RecordStoreDb.readRecord(1));
    }

    @Test
    public void masterRecordFollowsAddUpdateAndDelete() {
        // addRecord returns the new record id, and the master keeps the order of insertion: b at
        // 2, then a at 3.
        assertEquals(2, records.addRecord("b", "text b"));
        assertEquals(3, records.addRecord("a", "text a"));
        assertEquals("b<rid>2<br>a<rid>3", master());
        // Index 1 of the master is record 3, so the update returns 3 and rewrites that record's
        // text.
        assertEquals(3, records.updateRecord(1, "c", "text c"));
        assertEquals("b<rid>2<br>c<rid>3", master());
        assertEquals("text c", records.decrypt(RecordStoreDb.readRecord(3)));
        assertTrue(records.deleteRecord(0));
        assertEquals("c<rid>3", master());
        // A new manager loading from the store sees only record 3, which shows the master was
        // written back after the delete.
        RecordManager reloaded = new RecordManager();
        reloaded.setKey("key".toCharArray(), false);
        assertTrue(reloaded.loadRecords(null));
        assertEquals(1, reloaded.getRecordCount());
        assertEquals(3, reloaded.getRecordId(0));
        assertTrue(records.deleteRecord(0));
        // After the last item is deleted, the store has no records left, the master included.
        assertTrue(RecordStoreDb.getRecordCount() <= 0);
    }

    private Hashtable backup(String header) throws Exception {
        byte[] b = RecordStoreDb.backupDatabase();
        assertTrue(new String(b).startsWith(header));
        HashtableSerializer reader = new HashtableSerializer();
        Hashtable items = reader.deserialize(new ByteArrayInputStream(b));
        // Every caller works with records 1 to 3, so the next id read back is 4.
        assertEquals(4, reader.nextRecordId);
        return items;
    }

    /**
     * Writes one plain line into the "db_c" record store, whose content changes the backup header.
     */
    private static void category(String line) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("db_c", true);
        rs.addRecord(line.getBytes(), 0, line.length());
        rs.closeRecordStore();
    }

    @Test
    public void backupReadsBackWithAndWithoutHeader() throws Exception {
        records.addRecord("a", "text a");
        records.addRecord("b", "text b");
        // Three records (the master and two items) read back as three entries with nextRecordId 4.
        Hashtable items = backup("00000003" + "00000004");
        assertEquals(3, items.size());
        assertEquals(RecordStoreDb.readRecord(3), ((RecordEntry) items.get(new Integer(3))).data);
        // With "7<rid>2" in db_c, the header becomes "#2.0" and record 2 gets category 7.
        category("7<rid>2");
        items = backup("#2.0");
        assertEquals(7, ((RecordEntry) items.get(new Integer(2))).category);
        // A second db_c line with three fields makes the header "#3.0" and gives record 3 folder
        // 5, while record 2 keeps category 7.
        category("3<rid>65534<rid>5");
        items = backup("#3.0");
        assertEquals(5, ((RecordEntry) items.get(new Integer(3))).folder);
        assertEquals(7, ((RecordEntry) items.get(new Integer(2))).category);
    }

    @Test
    public void mergeRebuildsTheIdsAndSkipsTheGaps() throws Exception {
        records.addRecord("a", "text a");
        records.addRecord("b", "text b");
        records.addRecord("c", "text c");
        // Deleting index 1 removes b at record 3, so the backup holds records 1, 2 and 4 with a
        // gap at 3.
        records.deleteRecord(1);
        HashtableSerializer reader = new HashtableSerializer();
        Hashtable items = reader.deserialize(new ByteArrayInputStream(RecordStoreDb.backupDatabase()));
        records.addRecord("d", "text d");
        // Merging the three entries returns 3, drops "d", which was added after the backup, keeps
        // record 3 empty for the gap and puts c back at 4.
        assertEquals(3, RecordStoreDb.mergeDatabase(items, reader.nextRecordId));
        assertEquals("", RecordStoreDb.readRecord(3));
        assertEquals("text c", records.decrypt(RecordStoreDb.readRecord(4)));
        assertEquals("a<rid>2<br>c<rid>4", master());
        // An empty table merges nothing and returns 0.
        assertEquals(0, RecordStoreDb.mergeDatabase(new Hashtable(), 1));
    }
}
