/*
 * Runs the wallet application: startApp turns logging off and goes straight to the password form
 * through releaseForm. Every screen change goes through showForm, showAlert or showConfirm, which
 * all set the current screen on this MIDlet's Display. An InactivityTimer with a ten minute
 * timeout runs on its own thread. startTimer starts it, resetTimer marks user activity, and
 * stopTimer stops it. destroyApp stops the timer and waits for its thread to end before calling
 * notifyDestroyed.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

import unnamed.Log;

/**
 * Main application class
 */
public class CryptWallet
    extends MIDlet {

    /**
     * Set together only by startTimer. stopTimer clears only the timer field, and destroyApp
     * clears only this one.
     */
    private Thread timerThread;
    private InactivityTimer timer;

    public CryptWallet() {
        super();
    }

    /**
     * Initial method called when passing from the task (midlet) manager to the
     * application. Shows the password form.
     */
    public void startApp() {
        // Logging is switched off before any screen is built, so debug output from later calls is
        // suppressed.
        Log.setEnabled(false);
        releaseForm();
    }

    /**
     * Pause
     */
    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
        // The timer is stopped and its thread joined only when both fields are set. After
        // stopTimer the timer is null, so the join is skipped.
        if (timer != null) {
            if (timerThread != null) {
                timer.stop();
                // The field is cleared before the possibly long join, so no later call can reuse
                // the thread that is being shut down.
                final Thread t = timerThread;
                timerThread = null;
                try {
                    if (t.isAlive()) {
                        Log.debug("CryptWallet.destroyApp: "
                            + "wait for thread to die! ");
                        // Blocks until the timer's run method returns after stop(). If the wait is
                        // interrupted, the exception is swallowed and shutdown continues.
                        t.join();
                    }
                } catch (InterruptedException ie) {
                }
            }
        }

        notifyDestroyed();
    }

    /**
     * Releases the current form and shows the password form.
     */
    public final void releaseForm() {

        // The current screen is read only so its title can be logged. At the first startApp
        // nothing has been shown yet, so it is null.
        final Screen current = (Screen) Display.getDisplay(this).getCurrent();
        if (current != null) {
            Log.debug("CryptWallet.releaseForm: " + current.getTitle());
        }
        // Two collection requests are made before a new form is built; the VM treats each as a
        // hint.
        System.gc();
        System.gc();

        showForm(new PasswordForm(this));
    }

    /**
     * Shows a screen or a form
     * @param displayable Displayable
     */
    public final void showForm(final Displayable displayable) {
        final Display display = Display.getDisplay(this);

        display.setCurrent(displayable);
    }

    public final void showAlert(final Alert alert, final Displayable next) {
        final Display display = Display.getDisplay(this);

        display.setCurrent(alert, next);
    }

    public final void showConfirm(final String title, final String text,
                                  final Displayable next) {
        // The alert has no image and never times out, so the user must dismiss it, after which the
        // display switches to next.
        final Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);

        final Display display = Display.getDisplay(this);

        display.setCurrent(alert, next);
    }

    /**
     * Start application timer.
     */
    public final void startTimer() {
        // 600000 ms is 600 s, which is the 10 minutes in the log line below.
        timer = new InactivityTimer(this, 600000L);
        timerThread = new Thread(timer);
        timerThread.start();
        Log.debug("Start timer: timeout in: 10 min");
    }

    /**
     * Reset application timer.
     */
    public final void resetTimer() {
        // Does nothing before startTimer and after stopTimer.
        if (timer != null) {
            timer.markActivity();
        }
    }

    /**
     * Stop application timer.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.stop();
            // Clearing the field makes later resetTimer calls do nothing.
            timer = null;
        }
    }

}
