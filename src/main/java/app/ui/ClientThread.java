package app.ui;

/**
 * Runs the same runServer method as ServerThread.
 */
final class ClientThread
extends Thread {
    private ServerScreen bridge;

    ClientThread(ServerScreen serverScreen) {
        this.bridge = serverScreen;
    }

    @Override
    public final void run() {
        this.bridge.runServer();
    }
}
