package app.ui;

/**
 * Submits the new password on its own thread so the UI stays responsive.
 */
final class WorkerThread extends Thread {
  private SharingBox _form;
  WorkerThread(SharingBox form) {
    _form = form;
  }
  
  public final void run() {
    _form.submitNewPassword();
  }
  
}
