package app.ui;

/**
 * Runs the synchronization of the share menu.
 */
final class TaskThread
    extends Thread {

    private ShareMenu owner;

    TaskThread(ShareMenu owner) {
        this.owner = owner;
    }

    public final void run() {
        ShareMenu.runSynchronize(owner);
    }
}
