/*
 * Calls submitNewPassword on the form from a separate thread.
 */
package app.ui;

final class NewPasswordThread extends Thread {
  private SharingBox _form;
  NewPasswordThread(SharingBox form) {
    _form = form;
  }
  
  public final void run() {
    _form.submitNewPassword();
  }
  
}
