// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: a printer
// on an open connection.
package com.zebra.android.printer;

public interface ZebraPrinter {
    GraphicsUtil getGraphicsUtil();
}
