// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: discovery
// reports one stand-in printer and then finishes, on the main thread (the SDK reports from Bluetooth
// broadcasts, so the app shows its printer choice from these calls).
package com.zebra.android.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.android.comm.ZebraPrinterConnectionException;

public class BluetoothDiscoverer {
    public static void findPrinters(Context context, DiscoveryHandler handler)
            throws ZebraPrinterConnectionException, InterruptedException {
        new Handler(Looper.getMainLooper()).post(() -> {
            handler.foundPrinter(new DiscoveredPrinterBluetooth("00:00:00:00:00:01", "Stand-in printer"));
            handler.discoveryFinished();
        });
    }
}
