// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: a failed
// connection operation.
package com.zebra.android.comm;

public class ZebraPrinterConnectionException extends Exception {
    public ZebraPrinterConnectionException(String message) {
        super(message);
    }
}
