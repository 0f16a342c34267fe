/*
 * Finds a Bluetooth backup target and sends it an encrypted database backup. create starts a
 * ServiceSearchThread. discoverService stores serviceUrl and adds the Select and Start server
 * commands only when a service is found, so sending depends on discovery having succeeded. Select
 * clears the list and starts a BackupSendThread. sendBackup writes two length-prefixed blocks, a
 * file name and then the backup text, and appends progress lines to the list. The midlet reference
 * is static and shared.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

final class ServiceList extends List implements CommandListener {
    private Command startServerCommand = new Command("Start server", Command.ITEM, 1);
    private Command selectCommand = new Command("Select", Command.OK, 0);
    private static CryptWallet midlet;
    private Displayable parent;
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);
    private String serviceUrl = null;
    private Thread worker;

    static ServiceList create(final MIDlet midlet, final Displayable parent) {
        final ServiceList result = new ServiceList(midlet, parent);
        // The list is its own listener, set before the search thread starts.
        result.setCommandListener(result);
        (result.worker = new ServiceSearchThread(result)).start();
        return result;
    }

    private ServiceList(final MIDlet midlet, final Displayable parent) {
        super("Active service", List.IMPLICIT);
        ServiceList.midlet = (CryptWallet)midlet;
        this.parent = parent;
        this.addCommand(this.exitCommand);
        // With the default select command removed, an implicit selection does nothing until
        // discovery installs selectCommand.
        this.removeCommand(List.SELECT_COMMAND);
    }

    @Override
    public final void commandAction(final Command c, final Displayable d) {
        if (c == this.selectCommand && d == this) {
            final int pos = this.getSelectedIndex();
            this.setTitle("Active services on: " + this.getString(pos));
            this.deleteAll();
            (this.worker = new BackupSendThread(this)).start();
        }
        else if (c == this.startServerCommand && d == this) {
            // The parent must be a ShareMenu here; any other parent throws ClassCastException.
            final ShareMenu parent = (ShareMenu)this.parent;
            parent.openBluetoothPanel();
        }
        else if (c == this.exitCommand) {
            midlet.showForm(this.parent);
        }
    }

    // Writes the length as five ASCII decimal digits
    private static void writeLength(int length, final byte[] tmp) {
        // Example: 42 becomes "00042"; lengths above 99999 keep only their last five digits.
        for (int i = 4; i >= 0; --i) {
            tmp[i] = (byte)(48 + length % 10);
            length /= 10;
        }
    }

    /**
     * Returns null after appending the error when the backup or its encryption fails. sendBackup
     * then reports the failure through its catch once it encodes the text.
     */
    private String buildBackup() {
        String text = null;
        try {
            final byte[] rMsg = RecordStoreDb.backupDatabase();
            text = ((ShareMenu)this.parent).encryptText(new String(rMsg));
        }
        catch (Exception e) {
            this.append("backup failed:" + e.getMessage(), null);
        }
        return text;
    }

    public final void sendBackup() {
        StreamConnection c = null;
        OutputStream out = null;
        try {
            final String text = this.buildBackup();
            this.append("Connecting!", null);
            // serviceUrl is set by discoverService, and the Select command that leads here is only
            // added once it is non-null.
            c = (StreamConnection)Connector.open(this.serviceUrl);
            this.append("Open stream!", null);
            out = c.openOutputStream();
            final byte[] fileNameData = "cwj2ecw2fc.enc".getBytes("iso-8859-1");
            // Each block is five ASCII digits giving the byte length, followed by that many
            // ISO-8859-1 bytes.
            final byte[] tmp = new byte[5 + fileNameData.length];
            writeLength(fileNameData.length, tmp);
            System.arraycopy(fileNameData, 0, tmp, 5, fileNameData.length);
            out.write(tmp);
            out.flush();
            final byte[] rMsg = text.getBytes("iso-8859-1");
            final byte[] tmp2 = new byte[5 + rMsg.length];
            writeLength(rMsg.length, tmp2);
            System.arraycopy(rMsg, 0, tmp2, 5, rMsg.length);
            out.write(tmp2);
            out.flush();
            out.close();
            this.append("Written!", null);
        }
        catch (Exception e) {
            this.append("Error ->" + e.getMessage(), null);
        }
        finally {
            // Closing in finally also covers the error path; close failures are ignored and
            // "Closed!" is always appended.
            if (c != null) {
                try {
                    if (out != null) {
                        out.close();
                    }
                    c.close();
                }
                catch (IOException ex) {}
            }
            this.append("Closed!", null);
        }
    }

    /**
     * selectService returns a connection URL for a device offering the UUID, or null when none is
     * found. Both outcomes are shown as rows, and exceptions are appended as errors.
     */
    static void discoverService(final ServiceList serviceList) {
        try {
            final LocalDevice localDevice = LocalDevice.getLocalDevice();
            final DiscoveryAgent discoveryAgent = localDevice.getDiscoveryAgent();
            serviceList.serviceUrl = discoveryAgent.selectService(AppConstants.SERVICE_UUID, 0, false);
            if (serviceList.serviceUrl == null) {
                serviceList.append("Connection failed: " + AppConstants.SERVICE_UUID, null);
            }
            else {
                // Clears earlier messages so the service row is the only entry the select command
                // can act on.
                serviceList.deleteAll();
                serviceList.append("Service: " + serviceList.serviceUrl, null);
                serviceList.addCommand(serviceList.selectCommand);
                serviceList.setSelectCommand(serviceList.selectCommand);
                serviceList.addCommand(serviceList.startServerCommand);
            }
        }
        catch (Exception e) {
            serviceList.append("Error ->" + e.getMessage(), null);
        }
    }
}
