// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: a SOAP Fault in the reply,
// thrown by HttpTransportSE.call; getMessage() is the fault string.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
