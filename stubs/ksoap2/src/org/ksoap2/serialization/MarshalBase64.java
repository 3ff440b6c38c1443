// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: registering it lets the
// envelope send byte[] parameters as base64Binary (without it a byte[] cannot be serialized).
package org.ksoap2.serialization;

public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
