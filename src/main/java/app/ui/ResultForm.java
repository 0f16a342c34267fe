/*
 * Shows a read-only message whose title carries the "CrypticWallet-" prefix. Its single Back
 * command returns to the screen given at construction.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class ResultForm
extends Form
implements CommandListener {
    /**
     * Static, so each new form replaces the wallet for every instance. All instances also share
     * one Back command.
     */
    private static CryptWallet wallet;
    private static final Command backCommand;
    private Displayable returnScreen;

    public ResultForm(CryptWallet wallet, Displayable returnScreen, String title, String text) {
        this(wallet, returnScreen, title, "", text);
    }

    public ResultForm(CryptWallet wallet, Displayable returnScreen, String title, String label, String text) {
        super("CrypticWallet-" + title);
        ResultForm.wallet = wallet;
        this.returnScreen = returnScreen;
        this.addCommand(backCommand);
        this.setCommandListener(this);
        // A non-empty label is followed by ":\n" before the text, and an empty label shows the
        // text alone. For example, label "Help" gives "Help:\n" and then the text.
        this.append(new StringItem(label + (label.length() > 0 ? ":\n" : ""), text));
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            wallet.showForm(this.returnScreen);
            return;
        }
    }

    static {
        backCommand = new Command("Back", Command.BACK, 0);
    }
}
