/*
 * Offers ways to share or synchronize the encrypted item database. Bluetooth and file options
 * appear only when the device reports those APIs, and the Comm and Explore options always appear.
 * Select starts a DispatchThread, and runShare leads to startSelectedAction, which acts by
 * matching the option's label. File synchronization reads the shared file, decrypts it, and merges
 * it into the record store. A wrong password brings up a PasswordForm whose confirmation starts a
 * SynchronizeThread; runSynchronize then retries with a new key.
 */
package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.RecordEntry;
import unnamed.HexText;
import unnamed.Log;

final class ShareMenu
extends List
implements CommandListener, FileSelectionListener {
    private static CryptWallet wallet;
    private RecordScreen host;
    private boolean bluetoothAvailable;
    private boolean fileSyncAvailable;
    // Maps list positions to option ids, which index the help texts
    private static final int[] optionIds = new int[AppConstants.TASK_HELP.length];
    private static final Command helpCommand;
    private static final Command selectCommand;
    private static final Command backCommand;
    private Thread worker = null;
    private Hashtable items = null;
    private RecordManager cipher;
    private boolean fromOldFormat = false;
    private String fileText;
    private PasswordForm passwordForm;

    ShareMenu(MIDlet midlet, RecordScreen recordScreen, RecordManager cipher) {
        super("CrypticWallet-Share", List.IMPLICIT);
        // n counts the appended options so each position gets its id. Without Bluetooth, "File
        // Share" is at position 0 with id 1. Without file support, "Comm Share" is at position 1
        // with id 3. The array is static, so each constructor rewrites it.
        int n = 0;
        wallet = (CryptWallet)midlet;
        this.host = recordScreen;
        this.cipher = cipher;
        this.addCommand(helpCommand);
        this.addCommand(selectCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
        // A null property means the optional API is absent, and its options are left out.
        this.bluetoothAvailable = System.getProperty("bluetooth.api.version") != null;
        if (this.bluetoothAvailable) {
            this.append("Bluetooth Connection", null);
            ShareMenu.optionIds[n++] = 0;
        }
        this.fileSyncAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
        if (this.fileSyncAvailable) {
            this.append("File Share", null);
            ShareMenu.optionIds[n++] = 1;
            this.append("File Synchronize", null);
            ShareMenu.optionIds[n++] = 2;
        }
        this.append("Comm Share", null);
        ShareMenu.optionIds[n++] = 3;
        this.append("Comm Synchronize", null);
        ShareMenu.optionIds[n++] = 4;
        this.append("Explore Files", null);
        ShareMenu.optionIds[n] = 5;
        // Registers the host with FileStorage and in SharingBox's static cipher field before any
        // option uses them.
        FileStorage.setDataHandler(this.host);
        SharingBox.cipher = this.host;
    }

    public final void commandAction(Command command, Displayable displayable) {
        wallet.resetTimer();
        // The password form also uses this listener, so its confirm command is recognised by its
        // displayable and starts synchronization on a worker thread.
        if (displayable.equals(this.passwordForm) && command == PasswordForm.confirmCommand) {
            this.worker = new SynchronizeThread(this);
            this.worker.start();
            return;
        }
        if (command == backCommand) {
            wallet.showForm(this.host.getDisplayable());
            return;
        }
        // List.SELECT_COMMAND is the implicit list's select action, so it and the Select command
        // take the same path.
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            this.worker = new DispatchThread(this);
            this.worker.start();
            return;
        }
        if (command == helpCommand) {
            // Help text is looked up by option id, not position, because positions shift with the
            // available APIs.
            int index = this.getSelectedIndex();
            int optionId = optionIds[index];
            wallet.showForm(new ResultForm(wallet, this, "Help", this.getString(index), AppConstants.TASK_HELP[optionId]));
            return;
        }
    }

    private void showSharingMessage(String message) {
        wallet.showConfirm("Sharing DB", message, this);
    }

    private static void showSharingMessage(String message, Displayable next) {
        wallet.showConfirm("Sharing DB", message, next);
    }

    private void startSelectedAction() {
        String label;
        int index = this.getSelectedIndex();
        Log.debug("Share.startAction: ^" + index);
        if (!(label = this.getString(index)).equals("File Share")) {
            if (label.equals("File Synchronize")) {
                int result = this.readFromFile();
                if (result == -2) {
                    this.askNewPassword();
                } else if (result == -1) {
                    if (FileStorage.memoryCardDir == null || !FileStorage.filePath.startsWith("file:///")) {
                        ShareMenu.showSharingMessage("Failed to synchronize: wrong path or file! Try to find the file you've shared!", new FileBrowser(Display.getDisplay(wallet), this, "Choose File", ".enc"));
                        return;
                    }
                    this.showSharingMessage("Failed to synchronize with shared file!");
                }
                return;
            }
            if (label.equals("Comm Share")) {
                wallet.showForm(new SharingBox(wallet, this, null, true));
                return;
            }
            if (label.equals("Comm Synchronize")) {
                wallet.showForm(new SharingBox(wallet, this, this.cipher, false));
                return;
            }
            if (label.equals("Bluetooth Connection")) {
                this.host.showServiceList(this);
                return;
            }
            if (label.equals("Explore Files")) {
                wallet.showForm(new FileBrowser(Display.getDisplay(wallet), this, "Explore", "*"));
                return;
            }
            return;
        }
        int count = FileStorage.saveToFile();
        if (count >= 0) {
            // The shown count is one less than saveToFile returns, and never below zero: 5 shows
            // "4 encrypted items", while 0 and 1 both show 0.
            this.showSharingMessage((count == 0 ? 0 : count - 1) + " encrypted items shared successfully!\nYou can read or modify them by CripticWalletPC application.");
            return;
        }
        // A negative count with a known card folder and a file URL is reported as a write failure.
        // Otherwise a folder browser opens after the message, so the user can choose where to
        // save.
        if (FileStorage.memoryCardDir != null && FileStorage.filePath.startsWith("file:///")) {
            this.showSharingMessage("Failed to write encrypted items!");
            return;
        }
        ShareMenu.showSharingMessage("Failed to share: wrong path! Try to find the folder you want to save into!", new FileBrowser(Display.getDisplay(wallet), this, "Choose Folder", "/"));
    }

    final boolean hasValidCipher() {
        return this.checkCipher(this.cipher);
    }

    /**
     * Reloads the host's list with the given keys and returns reloadList's result.
     */
    final boolean checkCipher(RecordManager keys) {
        return this.host.reloadList(keys);
    }

    /**
     * A file browser's choice lands here. The chosen URL becomes FileStorage's path only while the
     * selected action reruns, and is reset to empty afterwards.
     */
    public final void onFileSelected(String url) {
        String selected = this.getString(this.getSelectedIndex());
        Log.debug("Share.fileSelectedAction: strSelected=" + selected + " selectedURL=" + url);
        if (selected.equals("Start Monitor")) {
            FileStorage.setFilePath(url);
            FileStorage.setFilePath("");
            return;
        }
        if (url.endsWith("/")) {
            // A folder was chosen: use the default share file name inside it
            FileStorage.setFilePath(url + "cwj2ecw2fc.enc");
            this.startSelectedAction();
            FileStorage.setFilePath("");
            return;
        }
        FileStorage.setFilePath(url);
        this.startSelectedAction();
        FileStorage.setFilePath("");
    }

    /**
     * Returns -1 for a missing or empty file or any exception, and otherwise returns
     * synchronizeItems' result. Hex text sets fromOldFormat, which changes how the text is
     * checked.
     */
    private int readFromFile() {
        int result = -1;
        try {
            this.fileText = FileStorage.loadFromFile();
            if (this.fileText != null && this.fileText.length() > 0) {
                this.fromOldFormat = HexText.isHexa(this.fileText);
                result = this.synchronizeItems();
            }
        }
        catch (Exception exception) {
            Log.debug("Share.readFromFile(): " + exception.getMessage());
        }
        return result;
    }

    /**
     * Returns -2 for a wrong password, -1 for failure, and otherwise the merge count. New-format
     * text is decrypted whole before parsing. Old-format text is parsed as it is, and the password
     * is then checked against the data of item key 1.
     */
    private int synchronizeItems() {
        int result = -1;
        try {
            String text = this.fileText;
            if (!this.fromOldFormat) {
                text = this.decryptText(this.fileText);
                if (text.equals("")) {
                    // An empty decryption is taken as a wrong password; result is set before throwing
                    // so the catch still returns -2.
                    result = -2;
                    throw new Exception("Password failed!");
                }
            }
            this.items = FileStorage.parseHashtable(text);
            if (this.fromOldFormat && !this.cipher.checkRecord(((RecordEntry)this.items.get(new Integer(1))).data)) {
                result = -2;
                throw new Exception("Password failed!(Hexa)");
            }
            // A table with one or no entries counts as failure. A merge result of 4 reports "3
            // encrypted items". A result of 0 shows no message. Old-format data leads on to a
            // PasswordForm built with 2.
            int merged = this.items.size() > 1 ? RecordStoreDb.mergeDatabase(this.items, FileStorage.loadedNextRecordId) : -1;
            if (merged > 0) {
                this.checkCipher(this.cipher);
                Displayable next = this.fromOldFormat ? new PasswordForm(wallet, 2, null) : this.host.getDisplayable();
                ShareMenu.showSharingMessage((merged - 1) + " encrypted items synchronized successfully!" + (this.fromOldFormat ? " But they have old format and need update!" : ""), next);
            } else if (merged == -1) {
                this.showSharingMessage("Failed to synchronize with shared file!");
            }
            result = merged;
        }
        catch (Exception exception) {
            Log.debug("Share.readFromFile(): " + exception.getMessage());
        }
        return result;
    }

    /**
     * The new form uses this menu as its listener, so its confirm command reaches commandAction.
     * It appears after the message is acknowledged.
     */
    private void askNewPassword() {
        this.passwordForm = new PasswordForm(wallet, 3, null);
        this.passwordForm.setCommandListener(this);
        ShareMenu.showSharingMessage("Your password has changed since backup!", this.passwordForm);
    }

    final String encryptText(String text) {
        return this.cipher.encrypt(text);
    }

    final String decryptText(String text) {
        return this.cipher.decrypt(text);
    }

    /**
     * Creates the Bluetooth server screen, registers it as the host's close handler, and then
     * returns to the host's screen.
     */
    final void openBluetoothPanel() {
        ServerScreen serverScreen = ServerScreen.create(wallet, this);
        this.host.setCloseHandler(serverScreen);
        wallet.showForm(this.host.getDisplayable());
    }

    /**
     * Replaces the cipher with one keyed from the entered password; the second setKey argument is
     * true for new-format files. It retries with the file text already read, and another -2 shows
     * the password form again.
     */
    static void runSynchronize(ShareMenu shareMenu) {
        char[] password = shareMenu.passwordForm.getPassword();
        shareMenu.cipher = new RecordManager();
        shareMenu.cipher.setKey(password, !shareMenu.fromOldFormat);
        if (shareMenu.synchronizeItems() == -2) {
            shareMenu.askNewPassword();
        }
    }

    static void runShare(ShareMenu shareMenu) {
        shareMenu.startSelectedAction();
    }

    static CryptWallet getWallet() {
        return wallet;
    }

    static {
        helpCommand = new Command("Help", Command.SCREEN, 2);
        selectCommand = new Command("Select", Command.OK, 1);
        backCommand = new Command("Back", Command.CANCEL, 0);
    }
}
