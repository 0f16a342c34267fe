/*
 * Runs the owner's backup send on a separate thread.
 */
package app.ui;

final class BackupSendThread extends Thread {

    private ServiceList owner;

    BackupSendThread(ServiceList owner) {
        this.owner = owner;
    }

    public final void run() { this.owner.sendBackup(); }
}
