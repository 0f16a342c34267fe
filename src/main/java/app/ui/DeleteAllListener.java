/*
 * Handles the delete-all confirmation. On OK, and only if the main record store is deleted, it
 * clears the in-memory records and the list and starts the service thread. Every command then
 * returns to the owner's screen.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DeleteAllListener implements CommandListener {

    private RecordScreen owner;

    DeleteAllListener(RecordScreen owner) {
        this.owner = owner;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RecordScreen.getOkCommand()) {
            if (RecordStoreDb.deleteMainStore()) {
                RecordScreen.getRecords(owner).clearRecords();
                RecordScreen.getItemList(owner).deleteAll();
                owner.startServiceThread();
            }
        }
        RecordScreen.getMidlet().showForm(owner.getDisplayable());
    }

}
