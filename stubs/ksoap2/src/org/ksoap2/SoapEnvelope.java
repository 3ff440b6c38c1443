// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: the SOAP version constant and
// the namespaces of a SOAP 1.1 envelope.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
