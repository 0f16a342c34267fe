/*
 * Shows the password screen used to create, update or re-enter the wallet password. The
 * one-argument constructor picks mode 1 when no records are stored, 2 when the stored data is hex,
 * and 0 otherwise. The mode sets the title, whether a repeat field is added, and the confirm
 * label. Confirm starts a StateCheckThread worker, and the static helpers give that thread access
 * to the form's private state. validate checks the password and then clears both fields, and the
 * login and setup helpers move on to the next screen or show a failure prompt.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.TextCipher;

final class PasswordForm extends Form implements CommandListener {

    private final static Command helpCommand =
            new Command("Help", Command.SCREEN, 4);
    /**
     * Static and replaced by every constructor, so it holds the confirm command of the most
     * recently built form.
     */
    static Command confirmCommand;
    private final static Command exitCommand =
            new Command("Exit", Command.CANCEL, 0);

    private static CryptWallet app;

    private TextField passwordField = null;
    private TextField repeatField = null;
    private RecordManager keys = null;
    /**
     * Kept by setCommandListener; the form itself stays the registered listener.
     */
    private CommandListener listener = null;
    private Thread worker;
    // 1 = new password, 2 = update, 3 = continue; modes 1 and 4 ask for the password twice
    private int mode;

    public PasswordForm(MIDlet midlet) {
        this(midlet, (RecordStoreDb.getRecordCount() <= 0) ? 1 :
                (RecordStoreDb.isHexaStored() ? 2 : 0), null);
    }

    public PasswordForm(MIDlet midlet, int mode, RecordManager mgr) {
        super("CrypticWallet-" + (mode == 1 ? "New " : "") + "Password");
        app = (CryptWallet) midlet;
        this.mode = mode;
        keys = (mgr == null) ? new RecordManager() : mgr;

        String s = "Please enter your " + (mode == 1 ? "new" : "") + " password:\n";
        passwordField = new TextField(s, "", 32, TextField.ANY | TextField.PASSWORD);
        append(passwordField);

        if (mode == 1 || mode == 4) {
            s = "Please repeate it:\n";
            repeatField = new TextField(s, "", 32, TextField.ANY | TextField.PASSWORD);
            append(repeatField);
        }

        if (mode == 2) {
            s = "Update";
        } else if (mode == 3) {
            s = "Continue";
        } else {
            s = "Login";
        }
        // The label is Update for mode 2, Continue for mode 3, and Login for any other mode.
        confirmCommand = new Command(s, Command.ITEM, 1);
        addCommand(confirmCommand);
        addCommand(helpCommand);
        addCommand(exitCommand);
        // Calls the superclass directly, because this class's own setCommandListener only stores
        // the listener.
        super.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            app.destroyApp(true);
        } else if (command == confirmCommand) {
            worker = new StateCheckThread(this);
            worker.start();
        } else if (command == helpCommand) {
            app.showConfirm("Help",
                    "Use at least 8 characters or more. " +
                            "Avoid using: dictionary words, abbreviations, repeated characters(123,qwerty), personal information.", this);
        }
    }

    final char[] getPassword() {
        // size() is the current text length, so the array holds exactly the typed characters.
        char[] pwd = new char[passwordField.size()];
        passwordField.getChars(pwd);
        return pwd;
    }

    private boolean validate(char[] pwd) {
        // The password must be at least 8 characters. With a repeat field, both entries must match
        // exactly and loadRecords is not called. Without one, loadRecords must succeed with this
        // password. A short password skips both checks.
        boolean success = (pwd.length >= 8) &&
                ((repeatField != null
                        && passwordField.getString().compareTo(
                        repeatField.getString()) == 0)
                        || (repeatField == null && keys.loadRecords(pwd)));
        // Both fields are cleared whatever the result, so a retry starts empty.
        if (repeatField != null) {
            repeatField.setString("");
        }
        passwordField.setString("");
        return success;
    }

    private void showLoginFailure() {
        app.showConfirm("Login Incorrect", "Please try again", this);
    }
    /**
     * Stores an external listener instead of registering it with the form.
     */
    public final void setCommandListener(CommandListener l) {
        this.listener = l;
    }

    static int getMode(PasswordForm passwordform) {
        return passwordform.mode;
    }

    static void loginWithPassword(PasswordForm passwordform) {
        char[] pwd = passwordform.getPassword();
        if (passwordform.validate(pwd)) {
            // On success, the next form gets the hash of the password and the same RecordManager.
            app.showForm(new PasswordChangeForm(app, TextCipher.hashKey(pwd), passwordform.keys));
        } else {
            passwordform.showLoginFailure();
        }
    }

    static TextField getPasswordField(PasswordForm passwordform) {
        return passwordform.passwordField;
    }

    static CommandListener getListener(PasswordForm passwordform) {
        return passwordform.listener;
    }

    static void reportLoginFailure(PasswordForm passwordform) {
        passwordform.showLoginFailure();
    }

    static void setupPassword(PasswordForm passwordform) {
        char[] pwd = passwordform.getPassword();
        if (passwordform.validate(pwd)) {
            // The key is set only when the password was typed twice; the single-field path has
            // already loaded records with it.
            if (passwordform.repeatField != null) {
                passwordform.keys.setKey(pwd, true);
            }
            app.showForm((new RecordScreen(app, passwordform.keys)).getDisplayable());
        } else {
            passwordform.showLoginFailure();
        }
    }
}
