/*
 * Handles the single-delete confirmation. On OK with a selected entry, it deletes the record at
 * that list position, and only if that succeeds does it remove the same position from the list and
 * start the service thread. Every command returns to the owner's screen.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DeleteItemListener implements CommandListener {

    private RecordScreen owner;

    DeleteItemListener(RecordScreen owner) {
        this.owner = owner;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RecordScreen.getOkCommand()) {
            int i;
            if (((i = RecordScreen.getItemList(owner).getSelectedIndex()) >= 0)
                    && RecordScreen.getRecords(owner).deleteRecord(i)) {
                RecordScreen.getItemList(owner).delete(i);
                owner.startServiceThread();
            }
        }
        RecordScreen.getMidlet().showForm(owner.getDisplayable());
    }

}
