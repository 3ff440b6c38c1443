// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: there is
// no printer, so what is written to an open connection is appended to the file named by the system
// property zebra.standin.out (default java.io.tmpdir/zebra-standin.prn), where a print can be read
// back.
package com.zebra.android.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BluetoothPrinterConnection implements ZebraPrinterConnection {
    private String macAddress;
    private boolean connected;

    public BluetoothPrinterConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ZebraPrinterConnectionException {
        connected = true;
    }

    public void close() throws ZebraPrinterConnectionException {
        connected = false;
    }

    public void write(byte[] data) throws ZebraPrinterConnectionException {
        if (!connected) {
            throw new ZebraPrinterConnectionException("The connection is not open");
        }
        String out = System.getProperty("zebra.standin.out",
                new File(System.getProperty("java.io.tmpdir"), "zebra-standin.prn").getPath());
        try (FileOutputStream fo = new FileOutputStream(out, true)) {
            fo.write(data);
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException(e.getMessage());
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
