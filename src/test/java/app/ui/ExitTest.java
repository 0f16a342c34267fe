package app.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitOnThePasswordFormAndOnTheListEndsTheMidlet() throws Exception {
        Phone.restart(true);
        Phone.press(Phone.waitFor("CrypticWallet-New Password"), "Exit");
        waitForEnd();
        // Exit ended the MIDlet, so start() has to launch a new one.
        Phone.wallet = null;
        Phone.firstPassword(WalletTest.PWD);
        Phone.press("Exit");
        waitForEnd();
    }

    private static void waitForEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The run is over once the current MIDlet is no longer a CryptWallet.
        while (MIDletBridge.getCurrentMIDlet() instanceof CryptWallet) {
            assertTrue("MIDlet still runs", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
