package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class ServiceRunner implements Runnable {
    private FileBrowser service;

    ServiceRunner(final FileBrowser service) {
        this.service = service;
    }

    /**
     * Refreshes the browser off the UI thread; a denied permission shows a two-second error alert
     * and then returns to the browser.
     */
    @Override
    public final void run() {
        try {
            FileBrowser.refresh(this.service);
        }
        catch (SecurityException e) {
            final Alert alert = new Alert("Error", "You are not authorized to access the restricted API", (Image)null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.service).setCurrent(alert, (Displayable)this.service);
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
