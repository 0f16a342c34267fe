/*
 * Runs the share menu end to end through the Phone helper, which presses commands, types into
 * fields and waits for screens by their titles. Each test first builds a two-item wallet with
 * menu(), which also points FileStorage.filePath at BACKUP on the emulated memory card. Pressing
 * Select on an entry only reaches the licence form, so tests that need the share action itself
 * call ShareMenu.runShare on the menu. Results are read from the "Sharing DB" alert with
 * message(), and the folder and file choosers are driven with browser().
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.TextCipher;

/**
 * The share menu, its licence gate and the memory card actions behind it.
 */
public class ShareTest {

    /**
     * Tests delete this file or write into it first, so each one starts from a known backup.
     */
    static final File BACKUP = new File(Phone.CARD, "cwj2ecw2fc.enc");

    /** A wallet with two items, and its share menu with the given entry selected. */
    static ShareMenu menu(String entry) throws Exception {
        // Each call starts a new wallet under WalletTest.PWD, so the menu always shows exactly the
        // two items added here.
        Phone.firstPassword(WalletTest.PWD);
        // the backup path as a new start of the program has it
        FileStorage.filePath = FileStorage.memoryCardDir + "cwj2ecw2fc.enc";
        Phone.add("a", "text a");
        Phone.add("b", "text b");
        Phone.press("Share");
        ShareMenu menu = (ShareMenu) Phone.waitFor("CrypticWallet-Share");
        // If no label matches, the selection is left as the menu had it.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) {
                menu.setSelectedIndex(i, true);
            }
        }
        return menu;
    }

    /**
     * Throws ClassCastException if the screen with that title is not an Alert.
     */
    static String message(String title) throws Exception {
        return ((Alert) Phone.waitFor(title)).getString();
    }

    /** Waits for the file browser to show that title and entry, and selects the entry. */
    static List browser(String title, String entry) throws Exception {
        // The list is filled after it is shown, so the entries are polled every 20 ms for up to
        // 10000 ms before the assertion fails with "no entry".
        List list = (List) Phone.waitFor(title);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The same List is retitled as the browser moves between folders, so a scan runs only
            // while the wanted title is shown; an entry with the same name in another folder is
            // never matched.
            for (int i = 0; list.getTitle().equals(title) && i < list.size(); i++) {
                if (list.getString(i).equals(entry)) {
                    list.setSelectedIndex(i, true);
                    return list;
                }
            }
            assertTrue("no entry " + entry, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void entriesFollowThePhoneAndHelpFollowsTheEntry() throws Exception {
        // The menu has five entries; Help shows AppConstants.TASK_HELP[2] while File Synchronize
        // is selected, and two Backs return first to the share menu and then to the item list.
        ShareMenu menu = menu("File Synchronize");
        assertEquals("[File Share, File Synchronize, Comm Share, Comm Synchronize, Explore Files]",
            java.util.Arrays.toString(WalletTest.titles(menu)));
        Phone.press("Help");
        Form help = (Form) Phone.waitFor("CrypticWallet-Help");
        assertEquals(AppConstants.TASK_HELP[2], ((StringItem) help.get(0)).getText());
        Phone.press("Back");
        Phone.waitFor("CrypticWallet-Share");
        Phone.press("Back");
        Phone.waitFor("CrypticWallet-Items");
    }

    @Test
    public void everyShareActionStopsAtTheLicenceForm() throws Exception {
        // An empty licence ID and "123456" are both refused, and Cancel also returns to the share
        // menu, so BACKUP must still be missing at the end.
        BACKUP.delete();
        menu("File Share");
        Phone.press("Select");
        Phone.waitFor("CrypticWallet-Register");
        Phone.press("Register");
        assertEquals("Invalid licence ID!", message("Error"));
        Phone.press("Done");
        Phone.waitFor("CrypticWallet-Share");
        Phone.press("Select");
        Phone.waitFor("CrypticWallet-Register");
        Phone.type(0, "123456");
        Phone.press("Register");
        assertEquals("Invalid licence ID!", message("Error"));
        Phone.press("Done");
        // Pressing on the screen that waitFor returns makes sure Select reaches the share menu and
        // not the dismissed alert.
        Phone.press(Phone.waitFor("CrypticWallet-Share"), "Select");
        Phone.waitFor("CrypticWallet-Register");
        Phone.press("Cancel");
        Phone.waitFor("CrypticWallet-Share");
        assertFalse(BACKUP.exists());
    }

    @Test
    public void fileShareWritesTheEncryptedBackupAndSynchronizeRestoresIt() throws Exception {
        BACKUP.delete();
        ShareMenu menu = menu("File Share");
        ShareMenu.runShare(menu);
        assertTrue(message("Sharing DB").startsWith("2 encrypted items shared successfully!"));
        // No clear "<rid>" in the file shows that the master record is not written as plain text;
        // the whole file decrypts with the hashed PWD key.
        String text = new String(Files.readAllBytes(BACKUP.toPath()));
        assertFalse(text.contains("<rid>"));
        assertTrue(TextCipher.decrypt(text, TextCipher.hashKey(WalletTest.PWD.toCharArray())).startsWith("00000003"));
        Phone.press("Done");
        Phone.press(Phone.waitFor("CrypticWallet-Share"), "Back");
        List list = (List) Phone.waitFor("CrypticWallet-Items");
        // Deleting one item and adding "c" makes the wallet differ from the backup; synchronizing
        // at menu index 1 leaves exactly [a, b], so "c" is not kept.
        Phone.press("Delete");
        Phone.press(Phone.waitFor("Delete item"), "OK");
        Phone.add("c", "text c");
        Phone.press("Share");
        menu = (ShareMenu) Phone.waitFor("CrypticWallet-Share");
        menu.setSelectedIndex(1, true);
        ShareMenu.runShare(menu);
        assertEquals("2 encrypted items synchronized successfully!", message("Sharing DB"));
        Phone.press("Done");
        assertEquals("[a, b]", java.util.Arrays.toString(WalletTest.titles((List) Phone.waitFor("CrypticWallet-Items"))));
    }

    @Test
    public void fileShareOfAnEmptiedWalletFailsAndKeepsTheEarlierBackup() throws Exception {
        // A wallet emptied by Delete All cannot be shared; the failure must leave this earlier
        // content untouched.
        Files.write(BACKUP.toPath(), "earlier".getBytes());
        menu("File Share");
        Phone.press("Back");
        Phone.press(Phone.waitFor("CrypticWallet-Items"), "Delete All");
        Phone.press(Phone.waitFor("Delete All"), "OK");
        Phone.press(Phone.waitFor("CrypticWallet-Items"), "Share");
        ShareMenu.runShare((ShareMenu) Phone.waitFor("CrypticWallet-Share"));
        assertEquals("Failed to write encrypted items!", message("Sharing DB"));
        assertEquals("earlier", new String(Files.readAllBytes(BACKUP.toPath())));
    }

    @Test
    public void aWrongPathLetsTheUserChooseTheFolderOrTheFile() throws Exception {
        BACKUP.delete();
        ShareMenu menu = menu("File Share");
        // Without the memory card prefix the path is refused; choosing the root "e/" in the folder
        // chooser then writes BACKUP, so "e/" is the card folder.
        FileStorage.filePath = "e/cwj2ecw2fc.enc";
        ShareMenu.runShare(menu);
        assertTrue(message("Sharing DB").startsWith("Failed to share: wrong path!"));
        Phone.press("Done");
        browser("Choose Folder", "e/");
        Phone.press("Choose");
        assertTrue(message("Sharing DB").startsWith("2 encrypted items shared successfully!"));
        assertTrue(BACKUP.exists());
        Phone.press("Done");
        menu.setSelectedIndex(1, true);
        // A file that does not exist makes synchronize fail, and the file chooser lets the user
        // browse into "e/" and pick the backup written above.
        FileStorage.filePath = "e/none.enc";
        ShareMenu.runShare(menu);
        assertTrue(message("Sharing DB").startsWith("Failed to synchronize: wrong path or file!"));
        Phone.press("Done");
        browser("Choose File", "e/");
        Phone.press("Browse");
        browser("e/", "cwj2ecw2fc.enc");
        Phone.press("Choose");
        assertEquals("2 encrypted items synchronized successfully!", message("Sharing DB"));
    }

    /** A backup made under another password, new format or old (hexadecimal). */
    static String foreignBackup(boolean oldFormat) throws Exception {
        // The old format uses the raw password characters as the key and hex text; the new one
        // uses the hashed key.
        char[] other = "other-password".toCharArray();
        String one = TextCipher.encrypt("x<rid>2", oldFormat ? other : TextCipher.hashKey(other));
        String two = TextCipher.encrypt("foreign", oldFormat ? other : TextCipher.hashKey(other));
        if (oldFormat) {
            one = CipherTest.hex(one);
            two = CipherTest.hex(two);
        }
        // Fields are eight hexadecimal digits; each record is its id, then its length in %08x,
        // then its ciphertext. Record 1 holds "x<rid>2", a master line naming item x at record 2.
        String backup = "00000002" + "00000003" + "00000001" + String.format("%08x", one.length()) + one
            + "00000002" + String.format("%08x", two.length()) + two;
        // Only the new format wraps the whole body in one more encryption with the hashed key.
        return oldFormat ? backup : TextCipher.encrypt(backup, TextCipher.hashKey(other));
    }

    @Test
    public void aBackupUnderAnotherPasswordAsksForItAndMerges() throws Exception {
        // Each pass starts from a new wallet through menu(), so both formats are merged into the
        // same two-item starting state.
        for (boolean oldFormat : new boolean[] {false, true}) {
            ShareMenu menu = menu("File Synchronize");
            Files.write(BACKUP.toPath(), foreignBackup(oldFormat).getBytes());
            ShareMenu.runShare(menu);
            assertEquals("Your password has changed since backup!", message("Sharing DB"));
            Phone.press("Done");
            Phone.waitFor("CrypticWallet-Password");
            assertEquals("Continue", PasswordForm.confirmCommand.getLabel());
            Phone.type(0, "other-password");
            Phone.press("Continue");
            // One item is merged in both formats; the old format's message goes on with " But",
            // and the wallet then opens the Password form with the Update command instead of the
            // item list.
            assertTrue(message("Sharing DB").startsWith("1 encrypted items synchronized successfully!" + (oldFormat ? " But" : "")));
            Phone.press("Done");
            if (oldFormat) {
                Phone.waitFor("CrypticWallet-Password");
                assertEquals("Update", PasswordForm.confirmCommand.getLabel());
            } else {
                assertEquals("x", ((List) Phone.waitFor("CrypticWallet-Items")).getString(0));
            }
        }
    }

    @Test
    public void exploreFilesBrowsesRootsAndFolders() throws Exception {
        // A subfolder with one file gives the browser a folder level below the card root.
        new File(Phone.CARD, "sub").mkdirs();
        Files.write(new File(Phone.CARD, "sub/note.txt").toPath(), "n".getBytes());
        ShareMenu.runShare(menu("Explore Files"));
        List list = browser("Explore", "e/");
        // "Up .." is always the first entry, before the folders.
        assertEquals("Up ..", list.getString(0));
        Phone.press("Browse");
        browser("e/", "sub/");
        Phone.press("Browse");
        browser("e/sub/", "note.txt");
        // "Up .." in e/sub/ goes back to e/, and "Up .." in e/ shows a list titled "e/" whose
        // entries include the root "e/"; Exit returns to the share menu.
        browser("e/sub/", "Up ..");
        Phone.press("Browse");
        browser("e/", "Up ..");
        Phone.press("Browse");
        browser("e/", "e/");
        Phone.press("Exit");
        Phone.waitFor("CrypticWallet-Share");
    }
}
