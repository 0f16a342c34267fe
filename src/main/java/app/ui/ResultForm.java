package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Read-only text screen whose Back returns to the screen it was given.
 */
final class ResultForm
extends Form
implements CommandListener {
    private static CryptWallet wallet;
    private static final Command backCommand;
    private Displayable returnScreen;

    public ResultForm(CryptWallet cryptWallet, Displayable displayable, String string, String string2) {
        this(cryptWallet, displayable, string, "", string2);
    }

    public ResultForm(CryptWallet cryptWallet, Displayable displayable, String string, String string2, String string3) {
        super(new StringBuffer().append("CrypticWallet-").append(string).toString());
        // Static, so the last constructed form's wallet is used by every instance.
        ResultForm.wallet = cryptWallet;
        this.returnScreen = displayable;
        this.addCommand(backCommand);
        this.setCommandListener(this);
        // The label gets ":\n" only when non-empty, so the four-argument form shows just the text.
        this.append(new StringItem(new StringBuffer().append(string2).append(string2.length() > 0 ? ":\n" : "").toString(), string3));
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            wallet.showForm(this.returnScreen);
            return;
        }
    }

    static {
        backCommand = new Command("Back", 2, 0);
    }
}
