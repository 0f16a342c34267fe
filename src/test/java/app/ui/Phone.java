package app.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator inside the test JVM and drives its screens through
 * their own commands.
 */
final class Phone {

    /** The phone's home: MicroEmulator keeps its file system (the memory card is root e/) there. */
    static final File HOME = new File("target/home").getAbsoluteFile();
    static final File CARD = new File(HOME, ".microemulator/filesystem/e");
    static CryptWallet wallet;

    /** Starts the MIDlet once per JVM on an empty record store and waits for its first screen. */
    static CryptWallet start() throws Exception {
        // There is one MIDlet per JVM. Later calls reuse it until wallet is set back to null.
        if (wallet == null) {
            CARD.mkdirs();
            // This is set before Headless.main, so the emulator keeps its file system under
            // target.
            System.setProperty("user.home", HOME.getPath());
            System.setProperty("fileconn.dir.memorycard", "file:///e/");
            System.setProperty("microedition.commports", "USB1");
            // The FileSystem implementation provides the file connections behind the memory card
            // root.
            Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "app.ui.CryptWallet"});
            long end = System.currentTimeMillis() + 20000;
            // This waits for both the MIDlet and its first screen to exist.
            while (MIDletBridge.getCurrentMIDlet() == null || current() == null) {
                assertTrue("MIDlet did not start", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            wallet = (CryptWallet) MIDletBridge.getCurrentMIDlet();
        }
        return wallet;
    }

    /** Starts the MIDlet again, as a new run on the same record store (or an emptied one). */
    static void restart(boolean empty) throws Exception {
        start();
        if (empty) {
            // Deleting these gives the next run an empty wallet. A missing store throws, and that
            // is ignored.
            for (String name : new String[] {"db_2", "db_c"}) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                    // not there
                }
            }
        }
        // The screen is remembered so the loop can tell when startApp has shown a new one.
        Displayable before = current();
        onUiThread(new Runnable() {
            public void run() {
                wallet.startApp();
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (current() == before) {
            assertTrue("no new password form", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Sets the first password on an empty store and waits for the empty item list. */
    static List firstPassword(String pwd) throws Exception {
        restart(true);
        waitFor("CrypticWallet-New Password");
        type(0, pwd);
        type(1, pwd);
        press("Login");
        return (List) waitFor("CrypticWallet-Items");
    }

    /** Starts again on the same store and types the password into the one-field form. */
    static void login(String pwd) throws Exception {
        restart(false);
        waitFor("CrypticWallet-Password");
        type(0, pwd);
        // The label is read from the form because it changes between Continue and Update.
        press(PasswordForm.confirmCommand.getLabel());
    }

    /** Adds an item through the editor and waits for the list again. */
    static List add(String title, String text) throws Exception {
        press("Add");
        waitFor("CrypticWallet-New Item");
        type(0, title);
        type(1, text);
        press("Save");
        return (List) waitFor("CrypticWallet-Items");
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits for the item editor, whose title begins as the item list's does. */
    static Form editor() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The editor is found by its type, because its title starts like the item list's.
        while (!(current() instanceof NoteEditorForm)) {
            assertTrue("no item editor", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return (Form) current();
    }

    /** Waits until the current screen's title starts with the given text. */
    static Displayable waitFor(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Displayable d = current();
            if (d != null && d.getTitle() != null && d.getTitle().startsWith(title)) {
                return d;
            }
            if (System.currentTimeMillis() > end) {
                fail("expected screen '" + title + "' but is '" + (d == null ? null : d.getTitle()) + "'");
            }
            Thread.sleep(20);
        }
    }

    /** Invokes the current screen's command of that label on the UI thread, as a key press does. */
    static void press(String label) throws Exception {
        press(current(), label);
    }

    static void press(final Displayable d, String label) throws Exception {
        Command found = null;
        // If several commands share the label, the last one wins.
        for (Object c : (Vector) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                found = (Command) c;
            }
        }
        // The List's select command is not among its commands, so it is read from a private field.
        if (found == null && d instanceof List) {
            found = (Command) field(List.class, "selCommand", d);
        }
        // An Alert without that command is dismissed instead.
        if (found == null && d instanceof Alert) {
            found = Alert.DISMISS_COMMAND;
        }
        assertTrue("no command " + label + " on " + d.getTitle(), found != null);
        CommandListener l = (CommandListener) call(d, "getCommandListener");
        final Command c = found;
        // Screens without a listener, such as a plain Alert, use the class's static default
        // listener.
        final CommandListener listener = l != null ? l : (CommandListener) field(Alert.class, "defaultListener", null);
        onUiThread(new Runnable() {
            public void run() {
                listener.commandAction(c, d);
            }
        });
    }

    /** Types text into the i-th field of the current form. */
    static void type(int i, final String text) throws Exception {
        // The index counts form items, and the item there must be a TextField.
        final TextField f = (TextField) ((Form) current()).get(i);
        onUiThread(new Runnable() {
            public void run() {
                f.setString(text);
                // This notifies the form's item state listener, as a real edit would.
                f.notifyStateChanged();
            }
        });
    }

    /**
     * Runs r on the UI thread, where the phone's own events run, and waits for it: MicroEmulator
     * can fail a repaint asked for from another thread while it paints.
     */
    static void onUiThread(final Runnable r) throws Exception {
        final boolean[] done = new boolean[1];
        // callSerially queues r behind the events already waiting on the UI thread.
        Display.getDisplay(wallet).callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        long end = System.currentTimeMillis() + 15000;
        // The test fails if r has not run within 15 seconds.
        while (!done[0]) {
            assertTrue("did not run on the UI thread", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Object call(Object o, String name) throws Exception {
        // The method is looked up on Displayable, so only methods declared there can be called.
        Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /**
     * o is null for static fields.
     */
    private static Object field(Class c, String name, Object o) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
