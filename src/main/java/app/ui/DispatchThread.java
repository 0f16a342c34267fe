package app.ui;

/**
 * Runs the share if the licence is valid, otherwise shows the licence form.
 */
final class DispatchThread
    extends Thread {

    private ShareMenu owner;

    DispatchThread(ShareMenu owner) {
        this.owner = owner;
    }

    /**
     * Checks the licence on this thread, then either runs the share or shows the licence form,
     * which is given the owner menu.
     */
    public final void run() {
        if (LicenseChecker.validateId()) {
            ShareMenu.runShare(owner);
        } else {
            ShareMenu.getWallet().showForm(new LicenceForm(ShareMenu.getWallet(), owner));
        }
    }
}
