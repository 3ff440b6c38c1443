// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: a printer
// found by discovery.
package com.zebra.android.discovery;

public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
