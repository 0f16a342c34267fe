/*
 * Shows a log list for a Bluetooth serial-port server that receives encrypted wallet data. create
 * builds the screen, registers it as its own listener and starts a ServerThread for it. runServer
 * makes the device discoverable and opens the service notifier. It then loops: it accepts a
 * client, reads a five-digit decimal length and that many bytes, closes the connection, and hands
 * the bytes to a DecryptTask on a new thread. The loop ends when stopped is set, on an
 * InterruptedIOException, or after repeated failures. stopServer sets the flag, closes the
 * connections and joins the server thread.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Import application data (wallet encrypted file) from the PC computer.
 *
 */
final class ServerScreen
    extends List
    implements CommandListener {

    /**
     * The listener and thread are set up after construction, so the thread starts with a complete
     * screen.
     */
    static ServerScreen create(final MIDlet m, final Displayable next) {
        final ServerScreen e = new ServerScreen(m, next);
        e.setCommandListener(e);
        e.serverThread = new ServerThread(e);
        e.serverThread.start();
        return e;
    }

    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Command startCommand = new Command("Start", Command.OK, 1);
    private Thread saveThread;
    private Thread serverThread;
    /**
     * Static and replaced by each new screen, and read by DecryptTask through getMidlet.
     */
    private static CryptWallet midlet;
    /**
     * A serial-port service URL on the local device with the application's UUID and name
     * CWService; authorization, authentication and encryption are turned off.
     */
    private static final String serviceUrl =
        "btspp://localhost:" + AppConstants.SERVICE_UUID +
        ";name=CWService;master=false;authorize=false;authenticate=false;encrypt=false";
    private boolean stopped = false;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection = null;
    private Displayable parentScreen;

    /**
     * Creates a new server screen
     * @param m MIDlet - midlet
     * @param next Displayable - screen shown on exit
     */
    private ServerScreen(final MIDlet m, final Displayable next) {
        super("Server", List.IMPLICIT);

        midlet = (CryptWallet) m;
        parentScreen = next;

        addCommand(exitCommand);
        // Removing the select command means choosing a log line does nothing.
        removeCommand(List.SELECT_COMMAND);

    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == exitCommand) {
            // Stopping blocks until the server thread has ended, and only then is the parent
            // screen shown.
            stopServer();
            midlet.showForm(parentScreen);
        } else if (c == startCommand) {
            serverThread = new ServerThread(this);
            serverThread.start();
        }
    }

    /**
     * Only adds a line while this screen is visible. Direct append calls add lines regardless.
     */
    private void appendLog(final String a) {
        if (isShown()) {
            append(a, null);
        }
    }

    /**
     * Closing the notifier makes a thread blocked in acceptAndOpen throw, which lets the server
     * loop end.
     */
    private void closeConnections() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            if (notifier != null) {
                notifier.close();
                notifier = null;
            }
            append("ServerConnection closed", null);
        } catch (Throwable t) {
            append("Server stop error" + t, null);
        }
    }

    public final void stopServer() {
        // The flag is set before closing, so the exception that closing causes ends the loop
        // instead of counting as a retry.
        stopped = true;
        closeConnections();

        try {
            serverThread.join();
        } catch (Exception ex) {}

        serverThread = null;
    }

    public final void runServer() {
        stopped = false;
        try {
            try {
                appendLog("Start server!");
                LocalDevice localDevice = LocalDevice.getLocalDevice();
                // Makes the device generally discoverable so the computer can find it. Failure is
                // ignored and the server still opens.
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            } catch (Exception ex) {}

            // Open server connection
            // Wait for client connection
            try {
                appendLog("Connecting to: " + serviceUrl);
                notifier = (StreamConnectionNotifier) Connector.open(serviceUrl,
                        Connector.READ, true);
                appendLog("Connected!");

            } catch (Exception e) {
                appendLog("Error getting service record ->" + e.getMessage());
                // If the notifier cannot be opened, the loop is skipped and the finally block
                // runs.
                stopped = true;
            }

            // Counts consecutive failures and is reset after each received payload. The check sees
            // 0 to 3 on the first four failures, so the server stops on the fifth in a row.
            int failcount = 0;

            while (!stopped) {
                try {
                    appendLog("Waiting for client");
                    connection = notifier.acceptAndOpen();
                    appendLog("Accepted client");

                    InputStream ins = connection.openInputStream();

                    // get the data size
                    byte[] sizebuf = new byte[5];
                    // The header is exactly 5 bytes; "00042", for example, announces 42 bytes of
                    // data.
                    readFully(ins, sizebuf);

                    final int size = parseLength(sizebuf);

                    // get the data
                    byte[] data = new byte[size];
                    readFully(ins, data);
                    append("Received: " + data.length + " bytes", null);

                    ins.close();

                    connection.close();
                    append("Closed", null);
                    // Decryption and merging run on their own thread so the loop can accept the
                    // next client straight away.
                    DecryptTask t = new DecryptTask(this, data);

                    append("Save file:" + data.length, null);
                    saveThread = new Thread(t);
                    saveThread.start();
                    failcount = 0;

                } catch (final InterruptedIOException ioe) {
                    // A timeout or interruption during I/O ends the server at once, with no retry.
                    stopped = true;
                    break;
                } catch (final Throwable t) {
                    if (failcount++ > 3) {
                        stopped = true;
                    }
                    if (!stopped) {
                        appendLog("acceptAndOpen " + t);
                    } else {
                        break;
                    }
                }
            }

        } finally {
            // Runs however the loop ended, so connections are always closed and the end is logged.
            closeConnections();
            appendLog("Server finished! ");
        }
    }

    /**
     * A read may return fewer bytes than asked for, so this loops until the buffer is full. End of
     * stream before then throws. An empty buffer returns at once.
     */
    private static void readFully(InputStream ins, byte[] buf) throws
        IOException {
        int pos = 0;
        while (pos < buf.length) {
            int count = ins.read(buf, pos, buf.length - pos);
            if (count == -1) {
                throw new IOException("Input stream closed");
            }
            pos += count;
        }
    }

    /**
     * Parses the five decimal digits of the size header.
     */
    private static int parseLength(byte[] buf) {
        // For example, "00042" builds up 0, 0, 0, 4 and then 42, and the largest value is 99999. A
        // non-digit throws IllegalArgumentException, which the server loop counts as a failure.
        int len = 0;
        for (int i = 0; i < 5; i++) {
            final int digit = buf[i] - '0';
            if (digit < 0 || digit > 9) {
                throw new IllegalArgumentException("Invalid size header");
            }
            len *= 10;
            len += digit;
        }
        return len;
    }

    /**
     * Static accessors through which DecryptTask reaches this screen's parent, log and midlet.
     */
    static Displayable getParentScreen(final ServerScreen screen) {
        return screen.parentScreen;
    }

    static void appendLogTo(final ServerScreen screen, final String s) {
        screen.appendLog(s);
    }

    static CryptWallet getMidlet() {
        return midlet;
    }

}
