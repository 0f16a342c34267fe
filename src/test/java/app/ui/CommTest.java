package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import unnamed.TextCipher;

/**
 * Comm Share and Comm Synchronize over the stand-in serial port.
 */
public class CommTest {

    static final File TERMINAL = new File("target/comm");
    static final File CAPTURE = new File(TERMINAL, "capture.txt");
    static final File SEND = new File(TERMINAL, "send.txt");

    @Before
    public void terminal() {
        TERMINAL.mkdirs();
        CAPTURE.delete();
        SEND.delete();
        System.setProperty("comm.dir", TERMINAL.getPath());
        // A port named USB1 offers Start. withoutAUsbPortThereIsNoStart covers COM0 and no ports
        // at all.
        System.setProperty("microedition.commports", "USB1");
    }

    /** Opens the comm box from the share menu and presses Start; returns its status text. */
    static String start(ShareMenu menu, String expected) throws Exception {
        ShareMenu.runShare(menu);
        TextBox box = (TextBox) Phone.waitFor("CrypticWallet-Comm Connection");
        Phone.press("Start");
        long end = System.currentTimeMillis() + 10000;
        while (box.getString().indexOf(expected) < 0) {
            assertTrue(box.getString(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return box.getString();
    }

    @Test
    public void commShareWritesTheEncryptedBackupAndTheEndMarker() throws Exception {
        String status = start(ShareTest.menu("Comm Share"), "bytes successfully written!");
        String sent = new String(Files.readAllBytes(CAPTURE.toPath()));
        // The reported count includes the trailing "*".
        assertTrue(status.endsWith("\n" + sent.length() + " bytes successfully written!"));
        // "*" marks the end of the transmission.
        assertTrue(sent.endsWith("*"));
        // The marker is removed before decrypting, since it is not part of the cipher text.
        String backup = TextCipher.decrypt(sent.substring(0, sent.length() - 1), TextCipher.hashKey(WalletTest.PWD.toCharArray()));
        // These are a record count of 3 and a next record id of 4, eight hex digits each.
        assertTrue(backup.startsWith("00000003" + "00000004"));
    }

    @Test
    public void commSynchronizeReadsUpToTheEndMarkerAndMerges() throws Exception {
        char[] key = TextCipher.hashKey(WalletTest.PWD.toCharArray());
        ShareTest.menu("Comm Synchronize");
        // The text after the first "*" has to be ignored by the reader.
        Files.write(SEND.toPath(), (TextCipher.encrypt(new String(RecordStoreDb.backupDatabase()), key) + "*trailing noise").getBytes());
        Phone.press("Back");
        Phone.waitFor("CrypticWallet-Items");
        Phone.press("Delete All");
        Phone.press(Phone.waitFor("Delete All"), "OK");
        Phone.add("c", "text c");
        Phone.press("Share");
        ShareMenu menu = (ShareMenu) Phone.waitFor("CrypticWallet-Share");
        menu.setSelectedIndex(3, true);
        start(menu, "bytes successfully read!");
        // Afterwards the list holds only a and b, so c, which was added after the backup, does not
        // remain.
        assertEquals("2 encrypted items synchronized successfully!", ShareTest.message("Sharing DB"));
        Phone.press("Done");
        Phone.press(Phone.waitFor("CrypticWallet-Share"), "Back");
        assertEquals("[a, b]", java.util.Arrays.toString(WalletTest.titles((List) Phone.waitFor("CrypticWallet-Items"))));
    }

    @Test
    public void textUnderAnotherPasswordAsksForItAndOldFormatLeadsToUpdate() throws Exception {
        // The test runs twice: once with the new format, then with oldFormat set.
        for (boolean oldFormat : new boolean[] {false, true}) {
            Files.write(SEND.toPath(), (ShareTest.foreignBackup(oldFormat) + "*").getBytes());
            start(ShareTest.menu("Comm Synchronize"), "bytes successfully read!");
            assertEquals("Your password has changed since backup!", ShareTest.message("Sharing DB"));
            Phone.press("Done");
            Phone.waitFor("CrypticWallet-Password");
            Phone.type(0, "other-password");
            Phone.press("Continue");
            assertTrue(ShareTest.message("Sharing DB").startsWith("1 encrypted items synchronized successfully!"));
            Phone.press("Done");
            // After an old-format text the password form comes back with Update. After a
            // new-format text the share menu comes back with Continue.
            Phone.waitFor(oldFormat ? "CrypticWallet-Password" : "CrypticWallet-Share");
            assertEquals(oldFormat ? "Update" : "Continue", PasswordForm.confirmCommand.getLabel());
        }
    }

    @Test
    public void withoutAUsbPortThereIsNoStart() throws Exception {
        ShareMenu menu = ShareTest.menu("Comm Share");
        // COM0 is not a USB port, and null removes the property. Both must leave out Start.
        for (String ports : new String[] {"COM0", null}) {
            if (ports == null) {
                System.clearProperty("microedition.commports");
            } else {
                System.setProperty("microedition.commports", ports);
            }
            ShareMenu.runShare(menu);
            TextBox box = (TextBox) Phone.waitFor("CrypticWallet-Comm Connection");
            assertTrue(box.getString(), box.getString().indexOf("No USB port found in the device") >= 0);
            // The only command offered is Cancel.
            assertEquals(1, ((java.util.Vector) Phone.call(box, "getCommands")).size());
            Phone.press("Cancel");
            Phone.waitFor("CrypticWallet-Share");
        }
    }
}
