package app.ui;

final class FileSelectTask
implements Runnable {
    private FileBrowser browser;

    FileSelectTask(FileBrowser fileBrowser) {
        this.browser = fileBrowser;
    }

    @Override
    public final void run() {
        String string;
        // A current path starting with "/" is dropped, so only the selected name is passed on.
        string = FileBrowser.getCurrentPath(this.browser).startsWith("/") ? "" : FileBrowser.getCurrentPath(this.browser);
        // Only names ending in the browser's default path are reported back to the previous
        // screen.
        if (FileBrowser.getSelectedName(this.browser).endsWith(FileBrowser.getDefaultPath(this.browser))) {
            ((FileSelectionListener)FileBrowser.getPrevious(this.browser)).onFileSelected(new StringBuffer().append(string).append(FileBrowser.getSelectedName(this.browser)).toString());
        }
    }
}
