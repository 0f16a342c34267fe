/*
 * Wraps a refresh of the given browser as a Runnable. A SecurityException becomes an error alert
 * that shows for two seconds and then returns to the browser. Any other exception only has its
 * stack trace printed.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FileListTask implements Runnable {
    private FileBrowser browser;

    FileListTask(final FileBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void run() {
        try {
            FileBrowser.refresh(this.browser);
        }
        catch (SecurityException e) {
            final Alert alert = new Alert("Error", "You are not authorized to access the restricted API", null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.browser).setCurrent(alert, this.browser);
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
