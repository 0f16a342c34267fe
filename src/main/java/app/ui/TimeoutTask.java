package app.ui;

/**
 * Shows the password form again once the inactivity timer has run out; run on the UI thread.
 */
final class TimeoutTask implements Runnable {
  /**
   * The timer argument is ignored; run reads the wallet through a static accessor.
   */
  TimeoutTask(final InactivityTimer timer) {
  }

  public final void run() {
    // No state is held, because the wallet is looked up through a static accessor when the task
    // runs.
    InactivityTimer.getWallet().releaseForm();
  }
}
