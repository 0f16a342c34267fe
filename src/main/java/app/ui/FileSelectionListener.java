/*
 * Callback for a screen that receives the URL chosen in a file browser.
 */
package app.ui;

interface FileSelectionListener {
    public void onFileSelected(String url);
}
