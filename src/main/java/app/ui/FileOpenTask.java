/*
 * Acts on the browser's selected entry: a name ending in "/" or the "Up .." entry navigates to
 * that folder, and any other name is passed to chooseEntry.
 */
package app.ui;

final class FileOpenTask
implements Runnable {
    private FileBrowser browser;

    FileOpenTask(FileBrowser fileBrowser) {
        this.browser = fileBrowser;
    }

    @Override
    public final void run() {
        if (FileBrowser.getSelectedName(this.browser).endsWith("/") || FileBrowser.getSelectedName(this.browser).equals("Up ..")) {
            FileBrowser.navigate(this.browser, FileBrowser.getSelectedName(this.browser));
        } else {
            FileBrowser.chooseEntry(this.browser);
        }
    }
}
