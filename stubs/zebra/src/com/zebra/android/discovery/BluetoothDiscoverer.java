// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: discovery
// reports one stand-in printer and then finishes.
package com.zebra.android.discovery;

import android.content.Context;

import com.zebra.android.comm.ZebraPrinterConnectionException;

public class BluetoothDiscoverer {
    public static void findPrinters(Context context, DiscoveryHandler handler)
            throws ZebraPrinterConnectionException, InterruptedException {
        handler.foundPrinter(new DiscoveredPrinterBluetooth("00:00:00:00:00:01", "Stand-in printer"));
        handler.discoveryFinished();
    }
}
