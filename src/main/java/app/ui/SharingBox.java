/*
 * Transfers the wallet database over a serial comm port and logs each step in its own text. Start
 * is offered only when the port list names a USB port; pressing it removes the command and starts
 * a PortThread worker, which can ask isReading for the direction. Writing encrypts the backup with
 * the static cipher and sends it followed by a '*'. Reading collects bytes up to '*', treats hex
 * text as the old format, then decrypts, parses and merges the records. A wrong password gives -2,
 * and showPasswordChanged asks for another password, which NewPasswordThread passes to
 * submitNewPassword for a retry.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.RecordEntry;
import unnamed.HexText;
import unnamed.HashtableSerializer;
import unnamed.Encrypter;
import unnamed.Splitter;

final class SharingBox extends TextBox implements CommandListener {

    /**
     * writeToPort encrypts with this, so it must be set before a write.
     */
    public static Encrypter cipher;
    private static CryptWallet app;

    private Displayable returnScreen;
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    private Command startCommand = new Command("Start", Command.SCREEN, 1);
    /**
     * A comma-separated list of port names; only the first name is opened.
     */
    private String portList;
    private Thread worker;
    private boolean reading;

    private RecordManager keys;
    
    /**
     * Set by parseItems and passed to mergeDatabase.
     */
    private static int syncNextRecordId;
    private Hashtable items = null;
    /**
     * When true, the data is not decrypted before parsing, and the password is checked against
     * record 1 instead.
     */
    private boolean oldFormat = false;
    /**
     * Kept so that decryptAndSync can run again with a new key.
     */
    private String rawData;
    private PasswordForm passwordForm;
    
    public SharingBox(MIDlet midlet, Displayable returnScreen, RecordManager mgr, boolean r) {
        super("CrypticWallet-Comm Connection", "", 8000, TextField.ANY);
        app = (CryptWallet) midlet;
        this.returnScreen = returnScreen;
        keys = mgr;
        reading = r;
        addCommand(cancelCommand);
        portList = System.getProperty("microedition.commports");
        int uIdx;
        // Start is offered only when the port list names a USB port; a device without the
        // commports property has no list and so no USB port.
        if ((uIdx = (portList == null) ? -1 : portList.indexOf("USB", 0)) == -1) {
            appendStatus("No USB port found in the device");
        } else {
            appendStatus("Available ports: " + portList);
        }
        if (uIdx >= 0) {
            addCommand(startCommand);
        }
        setCommandListener(this);
    }
 
    public final void commandAction(Command command, Displayable displayable) {
        // The displayable is checked too, because confirmCommand is static and reassigned by every
        // PasswordForm.
        if (displayable.equals(passwordForm) && command == PasswordForm.confirmCommand) {
            worker = new NewPasswordThread(this);
            worker.start();
        } else if (command == cancelCommand) {
            appendStatus("Canceling...");
            app.showForm(returnScreen);
        }  else if (command == startCommand) {
            // Start is not added back, so each box runs one transfer.
            removeCommand(startCommand);
            appendStatus("Start...");
            worker = new PortThread(this);
            worker.start();
        }
    }
 
    public final void writeToPort() {
        CommConnection conn = null;
        OutputStream os = null;
        String[] portNames;

        try {
            portNames = Splitter.split(portList, ",");
            appendStatus("Trying to open " + portNames[0]);
            // Opens the first listed port; for a list such as "COM1,USB1" the connection string is
            // "comm:COM1".
            conn = (CommConnection) Connector.open("comm:" + portNames[0]);
            os = conn.openOutputStream();
            appendStatus("Writing to " + portNames[0]);
            byte[] backup = RecordStoreDb.backupDatabase();
            appendStatus("backupDB: len=" + backup.length);
            // The backup bytes become a String in the default encoding before encryption, and the
            // encrypted text's bytes are written.
            String encrypted = cipher.encrypt(new String(backup));
            appendStatus("encrypt len=" + encrypted.length());
            // A '*' is added after the data as the end marker that readFromPort stops on.
            os.write(encrypted.getBytes());
            os.write((int) '*');
            os.flush();
            // The count includes the end marker.
            appendStatus((encrypted.length() + 1) + " bytes successfully written!");
        } catch (IOException ioe) {
            appendStatus("CommConn.write: IOException: " + ioe.getMessage());
        } catch (Exception oe) {
            appendStatus("CommConn.write: Exception: " + oe.getMessage());
        }
        finally {
            // The stream closes before the connection, and close errors are printed, not shown in
            // the box.
            try {
                if (os != null) {
                    os.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ce) {
                ce.printStackTrace();
            }
        }
    }

    public final int readFromPort() {
        int ret = -1;
        InputStream is = null;
        StreamConnection conn = null;
        String[] portNames;
        try {
            portNames = Splitter.split(portList, ",");
            appendStatus("Trying to open " + portNames[0] + " ...");
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            conn = (StreamConnection) Connector.open("comm:" + portNames[0]);
            is = conn.openInputStream();
            appendStatus("Waiting for data from " + portNames[0] + " ...");
            int ch;
            // the backup ends with a '*'
            while ((ch = is.read()) != -1 && ch != '*') {
                s.write(ch);
            }
            byte[] backup = s.toByteArray();
            // Adds one for the marker even when the stream ended without one.
            int length = backup.length + 1;
            appendStatus(length + " bytes successfully read!");
            rawData = new String(backup);
            oldFormat = HexText.isHexa(rawData);
            // Any exception before this point leaves the result at -1.
            ret = decryptAndSync();
        } catch (IOException ioe) {
            appendStatus("CommConn.read: IOException: " + ioe.getMessage());
        } catch (Exception oe) {
            appendStatus("CommConn.read: Exception: " + oe.getMessage());
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ce) {
                ce.printStackTrace();
            }
        }
        return ret;
    }
    
    // returns -2 when the password does not fit the backup, -1 on failure
    private int decryptAndSync() {
        // Returns -2 when the password does not fit, -1 on failure or when the table has one entry
        // or fewer, and otherwise the merge count. A failed parse yields null, whose size()
        // throws, so the result stays -1.
        int ret = -1;
        try {
            String decrypted = rawData;
            if (!oldFormat) {
                decrypted = keys.decrypt(rawData);
                appendStatus("decrypt: len=" + decrypted.length());
                // An empty decryption counts as a wrong key; ret is set before the throw so the
                // catch keeps -2.
                if (decrypted.equals("")) {
                    ret = -2;
                    throw new Exception("Password failed!");
                }
            }
            items = parseItems(decrypted.getBytes());
            // Old-format data has no outer encryption, so the key is checked against the data of
            // record 1.
            if (oldFormat && !keys.checkRecord(((RecordEntry) items.get(new Integer(1))).data)) {
                ret = -2;
                throw new Exception("Password failed!(Hexa)");
            }
            int synced = (items.size() > 1) ?
                    RecordStoreDb.mergeDatabase(items, syncNextRecordId) : -1;
            if (synced > 0) {
                ((ShareMenu) returnScreen).checkCipher(keys);
                // For old-format data, the confirm leads to a mode 2 (Update) password form.
                Displayable disp = !oldFormat ? returnScreen : new PasswordForm(app, 2, null);
                app.showConfirm("Sharing DB",
                    (synced - 1) + " encrypted items synchronized successfully!" + (!oldFormat ? "" : " But they have old format and need update!"), disp);
            } else if (synced == -1) {
                appendStatus("Failed to synchronize with shared file!");
            }
            // A merge result of 0 shows no message and returns 0.
            ret = synced;
        } catch (Exception oe) {
            appendStatus("CommConn.read2: Exception: " + oe.getMessage());
        }
        return ret;
    }
    
    /**
     * Returns null when the parse fails. The next record id is kept in a static for the merge that
     * follows.
     */
    private Hashtable parseItems(byte[] byteArray) {
        InputStream bis = new ByteArrayInputStream(byteArray);
        Hashtable items = null;
        try {
            HashtableSerializer hs = new HashtableSerializer();
            items = hs.deserialize(bis);
            syncNextRecordId = hs.nextRecordId;
            appendStatus(items.size() + " items restored!");
        }
        catch (Exception e) {
            appendStatus("CommConn.loadHashtable(buf):Ex " + e.getMessage());
        }
        finally {
            try {
                bis.close();
            }
            catch (Exception cle) {
                cle.printStackTrace();
            }
        }
        return items;
    }

    private void showPasswordChanged() {
        // ask password and convert it to cipher and start decryptAndSync again
        passwordForm = new PasswordForm(app, 3, null);
        passwordForm.setCommandListener(this);
        app.showConfirm("Sharing DB", "Your password has changed since backup!", passwordForm);
    }

    public final void submitNewPassword() {
        char[] pwd = passwordForm.getPassword();
        // A fresh RecordManager takes the new password; the flag passed is true only for non-hex
        // data.
        keys = new RecordManager();
        keys.setKey(pwd, !oldFormat);
        // Another -2 asks again, so the prompt repeats until the password fits or a different
        // failure occurs.
        if (decryptAndSync() == -2) {
            showPasswordChanged();
        }
    }

    /**
     * Each status message goes on a new line after the existing text.
     */
    private void appendStatus(String s) { setString(getString().concat("\n" + s)); }

    static boolean isReading(SharingBox sharingbox) {
        return sharingbox.reading;
    }

    static void showPasswordChangedFor(SharingBox sharingbox) {
        sharingbox.showPasswordChanged();
    }
}
