/*
 * Reports the outcome of a desktop synchronization. A positive result code makes the share menu
 * reload its list with its current cipher, and -1 or -2 show a confirmation naming a connection
 * error or a wrong password. Zero and other negative codes do nothing.
 */
package app.ui;

import javax.microedition.lcdui.Display;

final class BluetoothSyncResult
implements Runnable {
    private DecryptTask task;
    private final int resultCode;

    BluetoothSyncResult(DecryptTask task, int resultCode) {
        this.task = task;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        if (this.resultCode > 0) {
            ShareMenu shareMenu = (ShareMenu)ServerScreen.getParentScreen(this.task.owner);
            shareMenu.hasValidCipher();
            return;
        }
        if (this.resultCode == -1 || this.resultCode == -2) {
            final String message = "Failed to synchronize with desktop: " + (this.resultCode == -2 ? "wrong password!" : "due to connection error! Try to repeat this process or restart this application!");
            ServerScreen.getMidlet().showConfirm("Bluetooth server", message, Display.getDisplay(ServerScreen.getMidlet()).getCurrent());
        }
    }
}
