/*
 * Stand-in for the phone's serial (comm/USB) port and the desktop terminal at its other end; it is
 * not part of the wallet. MicroEmulator opens "comm:<port>" through this class. The terminal is a
 * folder, named by the system property comm.dir (default: the working folder): what the phone
 * writes to the port is captured into capture.txt there, and the file send.txt there is what the
 * terminal sends; the phone's reads wait until that file is there.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection {

    private int baudRate = 19200;
    private volatile boolean closed;

    private static File terminal(final String name) {
        return new File(System.getProperty("comm.dir", "."), name);
    }

    /**
     * The port name is ignored and every name gives a connection to the same folder, unlike
     * MicroEmulator, which opens the named serial port.
     */
    public javax.microedition.io.Connection open(final String name) throws IOException {
        return new Connection();
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(final int baudrate) {
        final int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(terminal("capture.txt"));
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public InputStream openInputStream() {
        return new InputStream() {
            private InputStream sent;

            public int read() throws IOException {
                final File file = terminal("send.txt");
                while (sent == null && !file.exists()) {
                    if (closed) {
                        throw new IOException("port closed");
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                if (sent == null) {
                    sent = new FileInputStream(file);
                }
                return sent.read();
            }

            public void close() throws IOException {
                if (sent != null) {
                    sent.close();
                }
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
        closed = true;
    }
}
