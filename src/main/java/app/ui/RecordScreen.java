/*
 * Drives the main item list. It fills a SelectableList with one ListEntry per record from
 * RecordManager. Each menu command goes to an editor, confirmation alert, password, share, help or
 * about screen through the CryptWallet midlet, and each command first resets the midlet's timer.
 * The list can switch between a SearchList and a SearchableForm, and each switch re-adds the
 * commands and relists the records. Edits come back through addRecord and editRecord, which
 * rebuild the list, reselect the changed record and start a SaveThread once a service list exists.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.Encrypter;
import unnamed.Log;

final class RecordScreen implements CommandListener, Encrypter {
    /**
     * Static, so it is shared by all instances; each constructor overwrites it.
     */
    private static CryptWallet midlet;
    private static final Command selectCommand = new Command("Select", Command.OK, 1);
    private static final Command exitCommand = new Command("Exit", Command.CANCEL, 0);
    private static final Command addCommand = new Command("Add", Command.SCREEN, 3);
    private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
    private static final Command deleteAllCommand = new Command("Delete All", Command.SCREEN, 5);
    private static final Command newPasswordCommand = new Command("New Password", Command.SCREEN, 6);
    private static final Command shareCommand = new Command("Share", Command.SCREEN, 7);
    private static final Command helpCommand = new Command("Help", Command.SCREEN, 8);
    private static final Command aboutCommand = new Command("About", Command.SCREEN, 9);
    private static final Command okCommand = new Command("OK", Command.OK, 0);
    private RecordManager records;
    private Thread reloadThread;
    private ServiceList serviceList = null;
    private ServerScreen closeHandler = null;
    /**
     * Replaced whenever search mode toggles, so other classes must fetch the current list through
     * getItemList rather than keep a reference.
     */
    private SelectableList itemList;

    RecordScreen(final MIDlet midlet, final RecordManager records) {
        this.itemList = new SearchList("CrypticWallet-Items");
        RecordScreen.midlet = (CryptWallet)midlet;
        this.records = records;
        this.addCommands(this.itemList);
        this.listRecords();
        RecordScreen.midlet.startTimer();
    }

    public final Displayable getDisplayable() {
        return (Displayable)this.itemList;
    }

    private void addCommands(final SelectableList list) {
        list.addCommand(RecordScreen.selectCommand);
        list.addCommand(RecordScreen.exitCommand);
        list.addCommand(RecordScreen.addCommand);
        list.addCommand(RecordScreen.deleteCommand);
        list.addCommand(RecordScreen.deleteAllCommand);
        list.addCommand(RecordScreen.newPasswordCommand);
        list.addCommand(RecordScreen.shareCommand);
        list.addCommand(RecordScreen.helpCommand);
        list.addCommand(RecordScreen.aboutCommand);
        list.setCommandListener(this);
    }

    @Override
    public final void commandAction(final Command c, final Displayable d) {
        midlet.resetTimer();
        if (c == RecordScreen.exitCommand) {
            this.runCloseHandler();
            // Stops any running server before the midlet is destroyed.
            RecordScreen.midlet.destroyApp(true);
        }
        else if (c == SearchList.searchCommand) {
            // The new form carries no commands or items, so both are set up again before it is
            // shown.
            this.itemList = SearchableForm.create(Display.getDisplay(RecordScreen.midlet), "CrypticWallet-Items Search");
            this.addCommands(this.itemList);
            this.listRecords();
            RecordScreen.midlet.showForm((Displayable)this.itemList);
        }
        else if (c == SearchableForm.hideSearchCommand) {
            final SearchList sl = new SearchList("CrypticWallet-Items");
            this.addCommands(sl);
            this.itemList = sl;
            this.listRecords();
            RecordScreen.midlet.showForm((Displayable)this.itemList);
        }
        else if (c == RecordScreen.selectCommand || c == List.SELECT_COMMAND || c == SearchableForm.selectCommand) {
            NoteEditorForm editor = null;
            Log.log("RecordList.showSelection:^");
            final int index = this.itemList.getSelectedIndex();
            // -1 means nothing is selected, for example on an empty list; a blank editor then
            // opens, as with Add.
            if (index == -1) {
                editor = new NoteEditorForm(midlet, this);
            }
            else {
                try {
                    // The list position is used directly as a RecordManager index, which matches
                    // because listRecords adds entries in the manager's sorted order.
                    final String title = this.records.getRecordTitle(index);
                    final int id = this.records.getRecordId(index);
                    // Fetches the stored encrypted text by record id, then decrypts it through the
                    // manager.
                    final String encText = RecordStoreDb.readRecord(id);
                    Log.log("RecordList.showSelection : recId=" + id + " strEncrypted=" + encText);
                    final String text = this.records.decrypt(encText);
                    Log.log("RecordList.showSelection : decrypted");
                    editor = new NoteEditorForm(midlet, this, title, text, false);
                }
                catch (Exception e) {
                    Log.log(e.toString());
                }
            }
            // If reading or decrypting failed, editor is still null when passed here.
            RecordScreen.midlet.showForm(editor);
        }
        else if (c == RecordScreen.addCommand) {
            RecordScreen.midlet.showForm(new NoteEditorForm(midlet, this));
        }
        else if (c == RecordScreen.deleteCommand) {
            // The alert's listener receives this screen and acts on the OK or Cancel choice.
            final Alert alert = createConfirmAlert("Delete item", "Confirm deleting selected item!");
            alert.setCommandListener(new DeleteItemListener(this));
            RecordScreen.midlet.showAlert(alert, (Displayable)this.itemList);
        }
        else if (c == RecordScreen.deleteAllCommand) {
            final Alert alert = createConfirmAlert("Delete All", "Confirm deleting all items!");
            alert.setCommandListener(new DeleteAllListener(this));
            RecordScreen.midlet.showAlert(alert, (Displayable)this.itemList);
        }
        else if (c == RecordScreen.newPasswordCommand) {
            RecordScreen.midlet.showForm(new PasswordForm(midlet, 4, this.records));
        }
        else if (c == RecordScreen.shareCommand) {
            final ShareMenu sForm = new ShareMenu(midlet, this, this.records);
            RecordScreen.midlet.showForm(sForm);
        }
        else if (c == RecordScreen.helpCommand) {
            RecordScreen.midlet.showForm(new ResultForm(RecordScreen.midlet, (Displayable)this.itemList, "Help", "Use search field for faster data access. Press left navigation key to jump to begining of list and right to the end. 'Hide Search' command switches back to simple list if filtered list doesn't work well on your device.\nYou can find screenshots and more details on: http://app-site.example/\nItems in Share menu also have help!"));
        }
        else if (c == RecordScreen.aboutCommand) {
            RecordScreen.midlet.showForm(new ResultForm(RecordScreen.midlet, (Displayable)this.itemList, "About", "Licence and more on: http://app-site.example/\nFeedback: feedback@app-site.example\nSite hosting may change, google it or email me."));
        }
    }

    /**
     * A negative id from the manager means the add failed, and the list is left as it was. Either
     * way a save thread is started if a service list exists, and the list is shown again.
     */
    final void addRecord(final String title, final String text) {
        final int id = this.records.addRecord(title, text);
        if (id >= 0) {
            // Clearing first is needed because listRecords returns without touching the list when
            // there are no records.
            this.itemList.deleteAll();
            this.listRecords();
            // After sorting, indexOfRecord finds the new position of the id, so the selection
            // follows the record.
            this.itemList.setSelectedIndex(this.records.indexOfRecord(id), true);
        }
        this.startServiceThread();
        RecordScreen.midlet.showForm((Displayable)this.itemList);
    }

    final void editRecord(final String title, final String text) {
        // Updates the record at the currently selected list position.
        final int id = this.records.updateRecord(this.itemList.getSelectedIndex(), title, text);
        if (id >= 0) {
            this.itemList.deleteAll();
            this.listRecords();
            this.itemList.setSelectedIndex(this.records.indexOfRecord(id), true);
        }
        this.startServiceThread();
        RecordScreen.midlet.showForm((Displayable)this.itemList);
    }

    /**
     * Loads the icon once and sorts the records. It then passes setItems a Vector of entries, each
     * keyed by its record id as an Integer. An empty manager leaves the list untouched, and any
     * failure, such as a missing icon, is only logged.
     */
    private void listRecords() {
        try {
            if (this.records.isEmpty()) {
                return;
            }
            final Image icon = Image.createImage("/images/secrecy-icon.png");
            this.records.sortRecords();
            final Vector items = new Vector(this.records.getRecordCount());
            for (int i = 0; i < this.records.getRecordCount(); ++i) {
                items.addElement(new ListEntry(this.records.getRecordTitle(i), icon, new Integer(this.records.getRecordId(i))));
            }
            this.itemList.setItems(items);
        }
        catch (Exception e) {
            Log.log("RecList.listRecords:  " + e.toString());
        }
    }

    /**
     * Swaps in the given manager, reloads it and rebuilds the list.
     */
    final boolean reloadList(final RecordManager rec) {
        this.records = rec;
        this.records.loadRecords(null);
        Log.log("RecordList.reloadList : r1=" + this.records.getRecordCount());
        Log.log("RecordList.reloadList : db=" + RecordStoreDb.getRecordCount());
        final int dbCount = RecordStoreDb.getRecordCount();
        // Example: with 5 records in the store, a loaded count of 4 gives false and 3 gives true;
        // an empty store always gives false.
        final boolean res = dbCount > 0 && this.records.getRecordCount() != dbCount - 1;
        this.itemList.deleteAll();
        this.listRecords();
        return res;
    }

    /**
     * Each alert gets a new Cancel command, but OK is the shared okCommand, which listeners can
     * match through getOkCommand.
     */
    private static Alert createConfirmAlert(final String title, final String message) {
        final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        final Alert a = new Alert(title, message, null, AlertType.CONFIRMATION);
        a.addCommand(cancelCommand);
        a.addCommand(RecordScreen.okCommand);
        return a;
    }

    /**
     * Encrypter is fulfilled by delegating to the current manager.
     */
    public final String encrypt(final String text) {
        return this.records.encrypt(text);
    }

    /**
     * Does nothing until showServiceList has created a service list; the started thread is kept in
     * reloadThread.
     */
    public final void startServiceThread() {
        if (this.serviceList != null) {
            (this.reloadThread = new SaveThread(this)).start();
        }
    }

    public final void showServiceList(final Displayable parent) {
        this.serviceList = ServiceList.create(midlet, parent);
        midlet.showForm(this.serviceList);
    }

    /**
     * Stops the previous handler's server before replacing it, so only one handler is held at a
     * time.
     */
    public final void setCloseHandler(final ServerScreen sh) {
        if (this.closeHandler != null) {
            this.runCloseHandler();
        }
        this.closeHandler = sh;
    }

    private void runCloseHandler() {
        if (this.closeHandler != null) {
            this.closeHandler.stopServer();
        }
    }

    static Command getOkCommand() {
        return RecordScreen.okCommand;
    }

    /**
     * Static accessors that expose private state to other classes in the package.
     */
    static SelectableList getItemList(final RecordScreen list) {
        return list.itemList;
    }

    static RecordManager getRecords(final RecordScreen recordScreen) {
        return recordScreen.records;
    }

    static CryptWallet getMidlet() {
        return RecordScreen.midlet;
    }

    static ServiceList getServiceList(final RecordScreen recordScreen) {
        return recordScreen.serviceList;
    }
}
