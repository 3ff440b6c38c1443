// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: the
// printer's control language could not be found.
package com.zebra.android.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
