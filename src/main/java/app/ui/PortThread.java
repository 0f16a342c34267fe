/*
 * Runs one port transfer on its own thread. It writes when isReading is true; otherwise it reads,
 * and a result of -2 is reported as a password change.
 */
package app.ui;

final class PortThread extends Thread {
  private SharingBox _form;
  PortThread(SharingBox form) {
    _form = form;
  }
  
  public final void run() {
    if (SharingBox.isReading(_form)) {
      _form.writeToPort();
    } else {
      final int result = _form.readFromPort();
      if (result == -2) {
        SharingBox.showPasswordChangedFor(_form);
      }
    }
  }
  
}
