/*
 * Checks that a start with an emptied record store opens the New Password form, which holds
 * exactly two text fields.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {

    @Test
    public void emptyStoreAsksForANewPasswordTwice() throws Exception {
        Phone.restart(true);
        Form form = (Form) Phone.waitFor("CrypticWallet-New Password");
        assertEquals(2, form.size());
        assertTrue(form.get(0) instanceof TextField && form.get(1) instanceof TextField);
    }
}
