/*
 * Registration form that shows the device's user id and takes a numeric licence id. Register
 * starts a LicenceCheckThread, which calls back into the static validateLicence, getLicenceField
 * and showAlert helpers. Cancel, and every alert, return to the screen that was passed to the
 * constructor.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Log;

/**
 * User registration.
 */
final class LicenceForm extends Form implements CommandListener {
	/**
	 * Static field, so the last constructed form sets the MIDlet that all instances use.
	 */
	private static CryptWallet app;

	private TextField licenceField = null;

	/**
	 * Screen shown on cancel and after each alert is dismissed.
	 */
	private Displayable returnScreen = null;

	private Thread checkThread = null;

	private final static Command registerCommand = new Command("Register",
			Command.ITEM, 1);

	private final static Command cancelCommand = new Command("Cancel",
			Command.CANCEL, 0);

	private String userId = null;

	/**
	 * Creates the registration form showing the user's id.
	 * 
	 * @param m
	 *            of type MIDlet
	 */
	public LicenceForm(final MIDlet m, final Displayable rs) {
		super("CrypticWallet-Register");
		app = (CryptWallet) m;
		returnScreen = rs;
		// getOrCreateId either returns the stored id or makes a new one. The id is shown so the
		// user can send it off and receive a matching licence.
		userId = Integer.toString(LicenseChecker.getOrCreateId());
		licenceField = new TextField(
				"Please enter your licence ID or leave blank if not registered yet:\n",
				"", 32, TextField.NUMERIC);
		append(licenceField);
		append(new StringItem(
				"",
				"This is a premium function. You need to buy a licence to use it."
						+ "Please send the following number:\n" + userId
						+ "\nto 'licence@shop.example'."));
		addCommand(LicenceForm.registerCommand);
		addCommand(LicenceForm.cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == LicenceForm.cancelCommand) {
			app.showForm(returnScreen);
		} else if (c == LicenceForm.registerCommand) {
			// The check runs on a new thread, not inside the command callback. Pressing Register
			// again starts another thread.
			checkThread = new LicenceCheckThread(this);
			checkThread.start();
		}
	}

	/**
	 * True only when the entered text matches the hash derived from userId.
	 */
	static boolean validateLicence(final LicenceForm livm) {
		final String strLicId = livm.licenceField.getString();
		Log.debug("LicForm.validateUser: _strUserId=" + livm.userId);
		return LicenseChecker.compareHash(livm.userId, strLicId);
	}

	static TextField getLicenceField(final LicenceForm licForm) {
		return licForm.licenceField;
	}

	/**
	 * The alert stays up until the user dismisses it, and then returnScreen is shown.
	 */
	static void showAlert(LicenceForm form, String title, String msg, AlertType error) {
		final Alert alert = new Alert(title, msg, null, error);
		alert.setTimeout(Alert.FOREVER);
		app.showAlert(alert, form.returnScreen);
	}

}
