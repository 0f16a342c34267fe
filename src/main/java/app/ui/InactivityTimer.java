/*
 * Polls every 1.5 seconds and closes the session after a period without activity. markActivity and
 * stop only set flags that the loop reads. After the loop, a TimeoutTask is queued on the display
 * thread unless stop was called, and the wallet's stopTimer runs in both cases.
 */
package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Log;

final class InactivityTimer
implements Runnable {
    private static CryptWallet wallet;
    private long timeoutMillis;
    private long lastActivity;
    private boolean userActive = false;
    private boolean stopped = false;

    public InactivityTimer(MIDlet midlet, long timeout) {
        wallet = (CryptWallet)midlet;
        // The period is 600000 ms, ten minutes, whatever timeout is passed in.
        this.timeoutMillis = 600000;
    }

    @Override
    public final void run() {
        this.lastActivity = System.currentTimeMillis();
        while (!this.stopped) {
            if (System.currentTimeMillis() - this.lastActivity >= this.timeoutMillis) {
                // Activity is looked at only at the deadline. A mark made during the period
                // restarts it from now, so a key press at minute 3 still waits until minute 10,
                // and the next deadline is minute 20.
                if (!this.userActive) break;
                this.lastActivity = System.currentTimeMillis();
                this.userActive = false;
                Log.debug("Timer: keyPressed, timeout in: " + this.timeoutMillis / 60000 + " min");
            }
            try {
                Thread.sleep(1500);
            }
            catch (InterruptedException interruptedException) {
                Log.debug("Timer.run: InterruptedExceptionn: " + interruptedException.getMessage());
            }
        }
        if (!this.stopped) {
            Log.debug("Timeout: application closed!");
            Display.getDisplay(wallet).callSerially(new TimeoutTask(this));
        }
        wallet.stopTimer();
    }

    public final void markActivity() {
        this.userActive = true;
    }

    public final void stop() {
        this.stopped = true;
    }

    static CryptWallet getWallet() {
        return wallet;
    }
}
