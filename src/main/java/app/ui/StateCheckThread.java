/*
 * Runs the password form's next step on its own thread, chosen by mode. Modes 2 and 4 log in, mode
 * 3 checks the password length, and any other mode sets up a password.
 */
package app.ui;

final class StateCheckThread extends Thread
{
  private PasswordForm _pForm = null;
  StateCheckThread(final PasswordForm form) {
    _pForm = form;
  }

  public final void run() {
    if (PasswordForm.getMode(_pForm) == 2 || PasswordForm.getMode(_pForm) == 4) {
      PasswordForm.loginWithPassword(_pForm);
    } else if (PasswordForm.getMode(_pForm) == 3) {
      // the password needs at least 8 characters
      if (PasswordForm.getPasswordField(_pForm).getString().length() >= 8) {
        // A long enough password is handed to the form's listener as if confirmCommand had been
        // pressed. A short one clears the field and is reported as a failed login.
        PasswordForm.getListener(_pForm).commandAction(PasswordForm.confirmCommand, _pForm);
      } else {
        PasswordForm.getPasswordField(_pForm).setString("");
        PasswordForm.reportLoginFailure(_pForm);
      }
    } else {
      PasswordForm.setupPassword(_pForm);
    }
  }
}
