/*
 * Shows a form warning that every record is about to be re-encrypted with a new password. Pressing
 * Start removes the command and starts a PasswordChangeThread for this form. finishUpdate runs the
 * re-encryption through RecordManager.changePassword and then shows an alert with the outcome that
 * never times out. Dismissing it leads to a new RecordScreen for the same manager.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Risky method to update the database (password change).
 *
 */
final class PasswordChangeForm
    extends Form
    implements CommandListener {

    /**
     * Static, so each new form replaces the midlet seen by finishUpdate.
     */
    private static CryptWallet midlet;
    /**
     * Kept as given. After a successful change the RecordManager holds this same array as its key,
     * so its contents must not be altered afterwards.
     */
    private char[] password;
    private RecordManager recordManager;

    private StringItem infoItem =
        new StringItem("Updating datebase:",
                       "Please, wait till updating items with the new password.\n" +
                       "Do not interrupt the process!\n" +
                       "Interrupted process may cause data losses!");
    private static final Command startCommand = new Command("Start",
        Command.ITEM, 1);
    private Thread updateThread;

    public PasswordChangeForm(final MIDlet m, final char[] pass, final RecordManager rec) {
        super("CrypticWallet-New-Password");

        midlet = (CryptWallet) m;
        this.password = pass;
        this.recordManager = rec;

        append(infoItem);
        addCommand(startCommand);
        setCommandListener(this);
    }

    public final void commandAction(final Command command,
        final Displayable disp) {
        if (command == startCommand) {
            // Start is removed before the thread starts, so a second press cannot begin a second
            // update alongside the first.
            removeCommand(startCommand);
            updateThread = new PasswordChangeThread(this);
            updateThread.start();
        }
    }

    static void finishUpdate(final PasswordChangeForm form) {

        // Blocks the calling thread while every record is rewritten.
        final boolean updated = form.recordManager.changePassword(form.password);

        final Alert alert = new Alert(updated ? "Datebase updated!" : "Datebase not updated!",
                                      updated ? "New password set successfully!" : "Failed to set the new password!", null,
                                      updated ? AlertType.CONFIRMATION : AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        midlet.showAlert(alert, (new RecordScreen(midlet, form.recordManager)).getDisplayable());
    }

}
