package app.ui;

/**
 * Completes a password change off the UI thread.
 */
final class PasswordChangeThread
extends Thread {
    private PasswordChangeForm form;

    PasswordChangeThread(PasswordChangeForm passwordChangeForm) {
        this.form = passwordChangeForm;
    }

    @Override
    public final void run() {
        // This calls the form's static entry point and runs on this thread, not the caller's.
        PasswordChangeForm.finishUpdate(this.form);
    }
}
