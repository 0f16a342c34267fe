/*
 * Stand-in for the Bluetooth side of the desktop program that the wallet shares its backup with;
 * it is not part of the wallet. It runs on BlueCove's emulated stack beside the phone, offers the
 * wallet's service and stores each backup the phone sends (two frames, each five ASCII digits of
 * length and then that many bytes: the file name, then the encrypted backup) under that name in a
 * folder. It can also send a backup file to the phone's "Start server" service as one such frame.
 *
 * Usage: java desktop.BluetoothDesktop <folder> [<backup file to send to the phone>]
 */
package desktop;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothDesktop implements Runnable {

    /** The wallet's service, as AppConstants.SERVICE_UUID gives it. */
    static final String SERVICE_UUID = "56A4EA6E14A74EFD8817031AEC1FC3C1";

    private final File folder;
    private final StreamConnectionNotifier notifier;

    /** Offers the service on this thread's Bluetooth stack; run() takes the phone's backups. */
    public BluetoothDesktop(final File folder) throws IOException {
        this.folder = folder;
        notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + SERVICE_UUID + ";name=CrypticWalletPC");
    }

    public void run() {
        while (true) {
            final StreamConnection c;
            try {
                c = notifier.acceptAndOpen();
            } catch (IOException e) {
                System.out.println("service closed: " + e.getMessage());
                return;
            }
            try {
                final DataInputStream in = c.openDataInputStream();
                try {
                    final String name = new File(new String(readFrame(in), "iso-8859-1")).getName();
                    Files.write(new File(folder, name).toPath(), readFrame(in));
                    System.out.println("received " + name);
                } finally {
                    in.close();
                    c.close();
                }
            } catch (IOException e) {
                System.out.println("receive failed: " + e);
            }
        }
    }

    public void close() throws IOException {
        notifier.close();
    }

    /** Sends a backup file to the phone that offers the service, as one frame. */
    public static void send(final File backup) throws IOException {
        final String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
            new UUID(SERVICE_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            throw new IOException("no phone offers the service");
        }
        final StreamConnection c = (StreamConnection) MicroeditionConnector.open(url);
        final OutputStream out = c.openOutputStream();
        try {
            out.write(frame(Files.readAllBytes(backup.toPath())));
            out.flush();
        } finally {
            out.close();
            c.close();
        }
    }

    static byte[] frame(final byte[] data) throws IOException {
        if (data.length > 99999) {
            throw new IOException("too long for a frame: " + data.length);
        }
        final byte[] length = String.valueOf(100000 + data.length).substring(1).getBytes("US-ASCII");
        final byte[] out = new byte[5 + data.length];
        System.arraycopy(length, 0, out, 0, 5);
        System.arraycopy(data, 0, out, 5, data.length);
        return out;
    }

    static byte[] readFrame(final DataInputStream in) throws IOException {
        final byte[] length = new byte[5];
        in.readFully(length);
        final byte[] data = new byte[Integer.parseInt(new String(length, "US-ASCII"))];
        in.readFully(data);
        return data;
    }

    public static void main(final String[] args) throws Exception {
        final BluetoothDesktop desktop = new BluetoothDesktop(new File(args[0]));
        if (args.length > 1) {
            send(new File(args[1]));
            System.out.println("sent " + args[1]);
        }
        desktop.run();
    }
}
