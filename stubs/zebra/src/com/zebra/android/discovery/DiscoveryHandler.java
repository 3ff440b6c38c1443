// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: receives
// the results of a printer discovery.
package com.zebra.android.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String errorMessage);
}
