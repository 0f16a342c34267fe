/*
 * Runs ServerScreen.runServer on a separate thread, so start returns at once.
 */
package app.ui;

final class ServerThread
extends Thread {
    private ServerScreen screen;

    ServerThread(ServerScreen serverScreen) {
        this.screen = serverScreen;
    }

    @Override
    public final void run() {
        this.screen.runServer();
    }
}
