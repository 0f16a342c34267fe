package app.ui;

/**
 * Runs the server loop of the screen off the UI thread.
 */
final class ServerThread
extends Thread {
    private ServerScreen bridge;

    ServerThread(ServerScreen serverScreen) {
        this.bridge = serverScreen;
    }

    @Override
    public final void run() {
        this.bridge.runServer();
    }
}
