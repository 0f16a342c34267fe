/*
 * Runs the owner's service list backup send on its own thread.
 */
package app.ui;

final class SaveThread extends Thread {

    private RecordScreen owner;

    SaveThread(RecordScreen owner) {
        this.owner = owner;
    }

    public final void run() { RecordScreen.getServiceList(owner).sendBackup(); }
}
