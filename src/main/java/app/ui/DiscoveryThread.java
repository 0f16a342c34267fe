package app.ui;

/**
 * Sends the backup on a thread of its own.
 */
final class DiscoveryThread extends Thread {

    private ServiceList owner;

    DiscoveryThread(ServiceList owner) {
        this.owner = owner;
    }

    public final void run() { this.owner.sendBackup(); }
}
