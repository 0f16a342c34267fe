package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;

import desktop.BluetoothDesktop;
import unnamed.TextCipher;

/**
 * Bluetooth between the phone and the desktop's stand-in, two devices on BlueCove's emulated
 * stack inside this JVM. The last test closes the desktop's service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

    static final File DESKTOP = new File("target/desktop");
    static final File RECEIVED = new File(DESKTOP, "cwj2ecw2fc.enc");
    static Object desktopStack;
    static BluetoothDesktop desktop;

    static Object newDevice() throws Exception {
        // Each thread that calls this gets its own emulated stack, so the phone and the desktop
        // are separate devices.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
        BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", "0");
        return BlueCoveImpl.getThreadBluetoothStackID();
    }

    @BeforeClass
    public static void devices() throws Exception {
        DESKTOP.mkdirs();
        System.setProperty("bluetooth.api.version", "1.1");
        Phone.start();
        Object phone = newDevice();
        // The desktop builds its stack on its own thread, and run() then keeps serving there.
        new Thread() {
            public void run() {
                try {
                    desktopStack = newDevice();
                    desktop = new BluetoothDesktop(DESKTOP);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                desktop.run();
            }
        }.start();
        // This waits until the desktop thread has created its service.
        while (desktop == null) {
            Thread.sleep(20);
        }
        // Threads that never chose a stack, the MIDlet's among them, use the phone's.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(phone);
    }

    /** Opens the service list from the share menu and waits for its first line to start so. */
    static ServiceList services(String line) throws Exception {
        ShareMenu menu = (ShareMenu) Phone.waitFor("CrypticWallet-Share");
        menu.setSelectedIndex(0, true);
        ShareMenu.runShare(menu);
        ServiceList list = (ServiceList) Phone.waitFor("Active service");
        long end = System.currentTimeMillis() + 15000;
        // The wait is on the last line of the list, because status lines are added as the search
        // goes on.
        while (list.size() == 0 || !list.getString(list.size() - 1).startsWith(line)) {
            assertTrue("no line " + line, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return list;
    }

    /** Waits for the desktop to hold a backup that decrypts, with the wallet's key, to that start. */
    static byte[] received(String start) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            byte[] file = RECEIVED.exists() ? Files.readAllBytes(RECEIVED.toPath()) : new byte[0];
            // A missing file decrypts to "". That never starts with a real prefix such as
            // "00000003", so polling goes on.
            if (TextCipher.decrypt(new String(file), TextCipher.hashKey(WalletTest.PWD.toCharArray())).startsWith(start)) {
                return file;
            }
            assertTrue("nothing received", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The desktop sends a backup file to the phone's server, once the phone offers it. */
    static void desktopSends(final File backup) throws Exception {
        final Exception[] failed = new Exception[1];
        Thread t = new Thread() {
            public void run() {
                BlueCoveImpl.useThreadLocalBluetoothStack();
                BlueCoveImpl.setThreadBluetoothStackID(desktopStack);
                // There are up to 20 attempts, since the phone's server may not be listening yet.
                // The last failure is kept.
                for (int i = 0; i < 20; i++) {
                    try {
                        BluetoothDesktop.send(backup);
                        // A success clears the failure left by an earlier attempt.
                        failed[0] = null;
                        return;
                    } catch (Exception e) {
                        failed[0] = e;
                    }
                }
            }
        };
        t.start();
        // join makes failed[0], written by the sending thread, visible here.
        t.join();
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    @Test
    public void backupGoesToTheDesktopAfterEachChangeAndComesBackThroughTheServer() throws Exception {
        RECEIVED.delete();
        ShareTest.menu("Bluetooth Connection");
        ServiceList list = services("Service: btspp://");
        Phone.press("Select");
        // A backup begins with its record count in eight hex digits: 3 here, and 4 once c is
        // added.
        received("00000003");
        RECEIVED.delete();
        Phone.press(list, "Exit");
        Phone.press(Phone.waitFor("CrypticWallet-Share"), "Back");
        Phone.waitFor("CrypticWallet-Items");
        Phone.add("c", "text c");
        File saved = new File(DESKTOP, "saved.enc");
        // The four-record backup is kept so it can be sent back after Delete All.
        Files.write(saved.toPath(), received("00000004"));
        Phone.press("Delete All");
        Phone.press(Phone.waitFor("Delete All"), "OK");
        Phone.press(Phone.waitFor("CrypticWallet-Items"), "Share");
        services("Service: btspp://");
        Phone.press("Start server");
        Phone.waitFor("CrypticWallet-Items");
        desktopSends(saved);
        long end = System.currentTimeMillis() + 15000;
        // This waits until the merge has filled the emptied list again.
        while (((List) Phone.current()).size() < 3) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals("[a, b, c]", java.util.Arrays.toString(WalletTest.titles((List) Phone.current())));
    }

    @Test
    public void foreignBackupIsRefusedAndNoDesktopMeansNoConnection() throws Exception {
        ShareTest.menu("Bluetooth Connection");
        services("Service: btspp://");
        Phone.press("Start server");
        Phone.waitFor("CrypticWallet-Items");
        File foreign = new File(DESKTOP, "foreign.enc");
        Files.write(foreign.toPath(), ShareTest.foreignBackup(false).getBytes());
        desktopSends(foreign);
        assertEquals("Failed to synchronize with desktop: wrong password!", ShareTest.message("Bluetooth server"));
        Phone.press("Done");
        // Once this service is closed, connections fail. NAME_ASCENDING runs this test last, after
        // backupGoes....
        desktop.close();
        Phone.press(Phone.waitFor("CrypticWallet-Items"), "Share");
        services("Connection failed: ");
    }
}
