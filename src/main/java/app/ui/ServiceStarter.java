package app.ui;

/**
 * Auxiliary class for asyn execution.
 */
final class ServiceStarter implements Runnable {
  /**
   * The timer argument is ignored; run reads the wallet through a static accessor.
   */
  ServiceStarter(final InactivityTimer timer) {
  }

  public final void run() {
    InactivityTimer.getWallet().releaseForm();
  }
}
