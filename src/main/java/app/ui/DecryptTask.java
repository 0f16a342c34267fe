/*
 * Runs on a worker thread for each payload that ServerScreen receives. It copies the bytes, has
 * the parent ShareMenu decrypt them as text, parses the result into a Hashtable with FileStorage,
 * and merges that into the record store. The outcome is handed back to the UI thread as a
 * BluetoothSyncResult through callSerially: -2 when anything throws or parsing yields null, -1 for
 * a table with at most one entry, and otherwise the value returned by RecordStoreDb.mergeDatabase.
 */
package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * Decrypts the received data and merges it into the record store.
 */
final class DecryptTask
    implements Runnable {

    final ServerScreen owner;
    private byte[] data;

    public DecryptTask(ServerScreen owner, byte[] dat) {
        this.owner = owner;
        // Works on its own copy, so the server loop can go on to the next client while this task
        // runs.
        this.data = new byte[dat.length];
        System.arraycopy(dat, 0, this.data, 0, dat.length);
    }

    public void run() {
        final Hashtable items;
        try {
            // The screen passed to ServerScreen.create as next must be a ShareMenu. Any other
            // screen makes this cast throw, which the catch turns into result -2.
            final ShareMenu parent = (ShareMenu) ServerScreen.getParentScreen(owner);
            // The bytes are turned into a String with the platform default encoding before
            // decryption.
            final String text = parent.decryptText(new String(data));
            items = FileStorage.parseHashtable(text);
        } catch (Exception e) {
            // The error text is shown in the server log before the -2 result is posted.
            ServerScreen.appendLogTo(owner, "FW: " + e.getMessage());
            Display.getDisplay(ServerScreen.getMidlet()).callSerially(
                new BluetoothSyncResult(this, -2)); //exception occured
            return;
        }
        // A table with one entry or none is reported as blank or corrupted (-1). Only larger
        // tables are merged, along with FileStorage.loadedNextRecordId as read after parsing.
        if (items == null) {
            Display.getDisplay(ServerScreen.getMidlet()).callSerially(
                new BluetoothSyncResult(this, -2)); //no data
        } else if (items.size() > 1) {
            //new record added | edited
            Display.getDisplay(ServerScreen.getMidlet()).callSerially(
                new BluetoothSyncResult(this,
                                        RecordStoreDb.mergeDatabase(items, FileStorage.loadedNextRecordId)));
        } else { //blank or corrupted file
            Display.getDisplay(ServerScreen.getMidlet()).callSerially(
                new BluetoothSyncResult(this, -1));
        }
    }
}
