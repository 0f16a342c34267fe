/*
 * Form for entering or changing a note's title and text. The confirm command's label, set to
 * "Save" or "Modify" at construction, decides in commandAction whether the host adds a new record
 * or edits the current one. Cancel clears both fields and returns to the host's screen.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final class NoteEditorForm
extends BaseForm
implements CommandListener {
    private RecordScreen host;
    /**
     * The title holds up to 256 characters with no input constraint, since 0 is TextField.ANY.
     */
    private TextField titleField = new TextField("Title:", "", 256, 0);
    /**
     * The text holds up to 2048 chars.
     */
    private TextField textField = new TextField("Text:", "", 2048, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private Command confirmCommand;

    /**
     * isNew true means a new item: fields start empty and the button reads "Save"; otherwise they are
     * filled and it reads "Modify".
     */
    public NoteEditorForm(MIDlet midlet, RecordScreen recordScreen, String title, String text, boolean isNew) {
        super(midlet, "CrypticWallet-" + (isNew ? "New Item" : "Item"));
        this.host = recordScreen;
        if (!isNew) {
            this.titleField.setString(title);
            this.textField.setString(text);
        }
        this.append(this.titleField);
        this.append(this.textField);
        this.addCommand(this.cancelCommand);
        this.confirmCommand = new Command(isNew ? "Save" : "Modify", Command.ITEM, 2);
        this.addCommand(this.confirmCommand);
    }

    /**
     * Shortcut for a new item: empty fields and a "Save" command.
     */
    public NoteEditorForm(MIDlet midlet, RecordScreen recordScreen) {
        this(midlet, recordScreen, "", "", true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The base form handles every command before this form's own dispatch runs.
        super.commandAction(command, displayable);
        if (command == this.cancelCommand) {
            // Clearing the fields drops the abandoned input before the host's screen returns.
            this.titleField.setString("");
            this.textField.setString("");
            app.showForm(this.host.getDisplayable());
            return;
        }
        // Dispatch goes by label, so the confirm command calls addRecord or editRecord with the
        // current field strings, and a command with any other label does nothing here.
        if (command.getLabel().equals("Save")) {
            this.host.addRecord(this.titleField.getString(), this.textField.getString());
        } else if (command.getLabel().equals("Modify")) {
            this.host.editRecord(this.titleField.getString(), this.textField.getString());
        }
    }
}
