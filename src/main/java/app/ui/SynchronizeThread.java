package app.ui;

/**
 * Runs the synchronization of the share menu.
 */
final class SynchronizeThread
    extends Thread {

    private ShareMenu owner;

    SynchronizeThread(ShareMenu owner) {
        this.owner = owner;
    }

    public final void run() {
        // This calls ShareMenu's static entry point, and the synchronization runs on this thread.
        ShareMenu.runSynchronize(owner);
    }
}
