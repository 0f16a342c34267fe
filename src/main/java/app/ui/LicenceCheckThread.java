/*
 * Checks the entered licence on its own thread and shows an info or error alert. Because &&
 * short-circuits, setId runs only after the hash comparison has passed.
 */
package app.ui;

import javax.microedition.lcdui.AlertType;

final class LicenceCheckThread extends Thread {
  private LicenceForm _form;
  LicenceCheckThread(LicenceForm form) {
    _form = form;
  }
  
  public final void run() {
    if (LicenceForm.validateLicence(_form) &&  LicenseChecker.setId(LicenceForm.getLicenceField(_form).getString())) {
      LicenceForm.showAlert(_form, "Info", "Registered sucessfully!", AlertType.INFO);
    } else {
      LicenceForm.showAlert(_form, "Error", "Invalid licence ID!", AlertType.ERROR);
    }
  }
}
