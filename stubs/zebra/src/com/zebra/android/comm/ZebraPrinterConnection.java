// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: a
// connection to a printer.
package com.zebra.android.comm;

public interface ZebraPrinterConnection {
    void open() throws ZebraPrinterConnectionException;

    void close() throws ZebraPrinterConnectionException;

    void write(byte[] data) throws ZebraPrinterConnectionException;

    boolean isConnected();
}
