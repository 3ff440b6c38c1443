// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: the
// stand-in printer speaks CPCL, so no language query is made.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(final ZebraPrinterConnection connection)
            throws ZebraPrinterConnectionException, ZebraPrinterLanguageUnknownException {
        return new ZebraPrinter() {
            public GraphicsUtil getGraphicsUtil() {
                return new GraphicsUtil(connection);
            }
        };
    }
}
