/*
 * Drives the wallet MIDlet through Phone as a user would: restarts it with or without an emptied
 * store, types into form fields, presses commands and waits for screens by title. The tests cover
 * the first-password rules, login and sorted items, adding, editing and deleting items, changing
 * the password, stopping the timer thread, updating a store kept in the old hexadecimal format,
 * and the help screens. PWD, titles() and the alert helper in ShareTest are shared with the share
 * tests, which build their wallets the same way.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The wallet's actions, run from the MIDlet's start as a user runs them.
 */
public class WalletTest {

    /**
     * Eleven characters, so it passes the eight-character minimum that the first-password test
     * checks.
     */
    static final String PWD = "secret-pass";

    static String[] titles(List list) {
        String[] t = new String[list.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = list.getString(i);
        }
        return t;
    }

    /** Opens the selected item and returns the text its editor shows. */
    static String selectedText() throws Exception {
        Phone.press("Select");
        // The editor form holds the title in field 0 and the text in field 1.
        return ((TextField) Phone.editor().get(1)).getString();
    }

    /**
     * A refused password shows a "Login Incorrect" alert; Done returns to the form with the given
     * title.
     */
    static void loginFails(String title) throws Exception {
        Alert alert = (Alert) Phone.waitFor("Login Incorrect");
        Phone.press(alert, "Done");
        Phone.waitFor(title);
    }

    /** Types a new password twice into the list's New Password form and starts the change. */
    static void newPassword(String pwd) throws Exception {
        // The password form takes the new password twice, Login leads to a confirmation screen,
        // and Start runs the change; callers then wait for the result alert.
        Phone.press("New Password");
        Phone.waitFor("CrypticWallet-Password");
        Phone.type(0, pwd);
        Phone.type(1, pwd);
        Phone.press("Login");
        Phone.waitFor("CrypticWallet-New-Password");
        Phone.press("Start");
    }

    @Test
    public void firstPasswordNeedsTwoEqualPasswordsOfEightCharacters() throws Exception {
        Phone.restart(true);
        Phone.waitFor("CrypticWallet-New Password");
        // "short" has five characters and is refused even when both fields match.
        Phone.type(0, "short");
        Phone.type(1, "short");
        Phone.press("Login");
        loginFails("CrypticWallet-New Password");
        Phone.type(0, PWD);
        // Two fields that differ by one character are also refused.
        Phone.type(1, PWD + "x");
        Phone.press("Login");
        loginFails("CrypticWallet-New Password");
        Phone.type(0, PWD);
        Phone.type(1, PWD);
        Phone.press("Login");
        assertEquals(0, ((List) Phone.waitFor("CrypticWallet-Items")).size());
    }

    @Test
    public void loginListsTheItemsSortedWithIconsAndRefusesAWrongPassword() throws Exception {
        Phone.firstPassword(PWD);
        Phone.add("pin", "1234");
        Phone.add("Bank", "account");
        Phone.login("wrong-password");
        loginFails("CrypticWallet-Password");
        Phone.type(0, PWD);
        Phone.press("Login");
        List list = (List) Phone.waitFor("CrypticWallet-Items");
        // Items are listed sorted by title, not in the order they were added, and each row carries
        // an image.
        assertEquals("[Bank, pin]", java.util.Arrays.toString(titles(list)));
        assertNotNull(list.getImage(0));
    }

    @Test
    public void addStoresCipherTextAndSelectsTheItemInOrder() throws Exception {
        Phone.firstPassword(PWD);
        Phone.add("z", "last");
        Phone.add("a", "first");
        List list = Phone.add("m", "the plain text");
        assertEquals("[a, m, z]", java.util.Arrays.toString(titles(list)));
        // The new item "m" sorts to index 1 and is left selected.
        assertEquals(1, list.getSelectedIndex());
        // Records 2, 3 and 4 belong to z, a and m, so record 4 is m's text, stored without the
        // plain word.
        String stored = RecordStoreDb.readRecord(4);
        assertTrue(stored.length() > 0 && stored.indexOf("plain") < 0);
        assertTrue(RecordStoreDb.readRecord(1).indexOf("<rid>") < 0);
    }

    @Test
    public void selectShowsTheDecryptedItemModifyStoresAndCancelKeeps() throws Exception {
        Phone.firstPassword(PWD);
        List list = Phone.add("note", "first text");
        Phone.press("Select");
        Form editor = Phone.editor();
        assertEquals("note", ((TextField) editor.get(0)).getString());
        assertEquals("first text", ((TextField) editor.get(1)).getString());
        // Cancel throws away the typed change; Modify stores it, and the new login shows that it
        // was saved.
        Phone.type(1, "changed text");
        Phone.press("Cancel");
        Phone.waitFor("CrypticWallet-Items");
        assertEquals("first text", selectedText());
        Phone.type(0, "note 2");
        Phone.type(1, "second text");
        Phone.press("Modify");
        Phone.waitFor("CrypticWallet-Items");
        Phone.login(PWD);
        list = (List) Phone.waitFor("CrypticWallet-Items");
        assertEquals("note 2", list.getString(0));
        assertEquals("second text", selectedText());
    }

    @Test
    public void deleteRemovesTheSelectedItemOnOkAndKeepsItOnCancel() throws Exception {
        Phone.firstPassword(PWD);
        Phone.add("a", "1");
        Phone.add("b", "2");
        List list = Phone.add("c", "3");
        // Selects "b", the middle item, so Delete removes it on OK, and the new login shows the
        // deletion was saved.
        list.setSelectedIndex(1, true);
        Phone.press("Delete");
        Phone.press(Phone.waitFor("Delete item"), "Cancel");
        Phone.waitFor("CrypticWallet-Items");
        assertEquals(3, list.size());
        Phone.press("Delete");
        Phone.press(Phone.waitFor("Delete item"), "OK");
        Phone.waitFor("CrypticWallet-Items");
        assertEquals("[a, c]", java.util.Arrays.toString(titles(list)));
        Phone.login(PWD);
        assertEquals("[a, c]", java.util.Arrays.toString(titles((List) Phone.waitFor("CrypticWallet-Items"))));
    }

    @Test
    public void deleteAllEmptiesStoreAndListAndAddWorksAfterwards() throws Exception {
        Phone.firstPassword(PWD);
        Phone.add("a", "1");
        List list = Phone.add("b", "2");
        Phone.press("Delete All");
        Phone.press(Phone.waitFor("Delete All"), "OK");
        Phone.waitFor("CrypticWallet-Items");
        assertEquals(0, list.size());
        // Changing the password of an empty wallet fails with this alert, and the store stays
        // without records.
        newPassword("another-pass");
        assertEquals("Failed to set the new password!", ShareTest.message("Datebase not updated!"));
        Phone.press("Done");
        Phone.waitFor("CrypticWallet-Items");
        assertTrue(RecordStoreDb.getRecordCount() <= 0);
        assertEquals(1, Phone.add("again", "3").size());
    }

    @Test
    public void newPasswordReencryptsAndOnlyTheNewOneLogsIn() throws Exception {
        Phone.firstPassword(PWD);
        Phone.add("a", "text a");
        newPassword("another-pass");
        Phone.press(Phone.waitFor("Datebase updated!"), "Done");
        Phone.waitFor("CrypticWallet-Items");
        // After the change, the old password is refused and the new one decrypts the item saved
        // before.
        Phone.login(PWD);
        loginFails("CrypticWallet-Password");
        Phone.type(0, "another-pass");
        Phone.press("Login");
        Phone.waitFor("CrypticWallet-Items");
        assertEquals("text a", selectedText());
    }

    @Test
    public void stopTimerEndsTheRunningTimerThread() throws Exception {
        Phone.firstPassword(PWD);
        // timerThread is private, so reflection reads the running thread before stopTimer; join
        // waits up to 5000 ms.
        java.lang.reflect.Field field = CryptWallet.class.getDeclaredField("timerThread");
        field.setAccessible(true);
        Thread timer = (Thread) field.get(Phone.wallet);
        Phone.wallet.stopTimer();
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void oldFormatStoreIsUpdatedAndThenLogsIn() throws Exception {
        Phone.restart(true);
        char[] plain = PWD.toCharArray();
        // "One" only creates record 1 so that the item lands in record 2; record 1 is then
        // overwritten with the master line pointing at record 2.
        RecordStoreDb.appendRecord("One".getBytes());
        // Old-format records are hex text encrypted with the raw password characters.
        RecordStoreDb.appendRecord(CipherTest.hex(unnamed.TextCipher.encrypt("old text", plain)).getBytes());
        RecordStoreDb.writeRecord(1, CipherTest.hex(unnamed.TextCipher.encrypt("old<rid>2", plain)).getBytes());
        // Restarting without emptying keeps these records, so the start finds an old-format store
        // and offers Update instead of Login.
        Phone.restart(false);
        Phone.waitFor("CrypticWallet-Password");
        assertEquals("Update", PasswordForm.confirmCommand.getLabel());
        Phone.type(0, PWD);
        Phone.press("Update");
        Phone.waitFor("CrypticWallet-New-Password");
        Phone.press("Start");
        Phone.press(Phone.waitFor("Datebase updated!"), "Done");
        Phone.waitFor("CrypticWallet-Items");
        // After the update the store is no longer hexadecimal, and the next login shows the plain
        // Login command.
        assertFalse(RecordStoreDb.isHexaStored());
        Phone.login(PWD);
        assertEquals("Login", PasswordForm.confirmCommand.getLabel());
        List list = (List) Phone.waitFor("CrypticWallet-Items");
        assertEquals("old", list.getString(0));
        assertEquals("old text", selectedText());
    }

    @Test
    public void helpTextsShowAndBackReturns() throws Exception {
        Phone.restart(true);
        Phone.press(Phone.waitFor("CrypticWallet-New Password"), "Help");
        // On the New Password form, Help shows an alert rather than a form.
        assertTrue(((Alert) Phone.waitFor("Help")).getString().startsWith("Use at least 8"));
        Phone.firstPassword(PWD);
        // Help and About each open a form with non-empty text, and Back returns to the item list.
        for (String command : new String[] {"Help", "About"}) {
            Phone.press(command);
            Form form = (Form) Phone.waitFor("CrypticWallet-" + command);
            assertTrue(((StringItem) form.get(0)).getText().length() > 0);
            Phone.press("Back");
            Phone.waitFor("CrypticWallet-Items");
        }
    }
}
