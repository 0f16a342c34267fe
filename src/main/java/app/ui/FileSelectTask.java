/*
 * Passes the selected entry to the browser's previous screen, cast to a file selection listener,
 * but only when the selected name ends with the browser's default path value.
 */
package app.ui;

final class FileSelectTask
implements Runnable {
    private FileBrowser browser;

    FileSelectTask(FileBrowser fileBrowser) {
        this.browser = fileBrowser;
    }

    @Override
    public final void run() {
        // A current path starting with "/" adds no prefix, so the listener gets only the entry
        // name; any other path is prepended.
        final String folder = FileBrowser.getCurrentPath(this.browser).startsWith("/") ? "" : FileBrowser.getCurrentPath(this.browser);
        if (FileBrowser.getSelectedName(this.browser).endsWith(FileBrowser.getDefaultPath(this.browser))) {
            ((FileSelectionListener)FileBrowser.getPrevious(this.browser)).onFileSelected(folder + FileBrowser.getSelectedName(this.browser));
        }
    }
}
