package app.ui;

/**
 * Completes a password change off the UI thread.
 */
final class SyncThread
extends Thread {
    private PasswordChangeForm worker;

    SyncThread(PasswordChangeForm passwordChangeForm) {
        this.worker = passwordChangeForm;
    }

    @Override
    public final void run() {
        PasswordChangeForm.finishUpdate(this.worker);
    }
}
