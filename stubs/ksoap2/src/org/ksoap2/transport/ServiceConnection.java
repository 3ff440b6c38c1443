// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: the HTTP connection of the last
// call, as HttpTransportSE.getConnection() returns it.
package org.ksoap2.transport;

import java.io.IOException;

public interface ServiceConnection {
    void disconnect() throws IOException;
}
