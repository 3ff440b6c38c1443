// Stand-in for kobjects (org.kobjects, shipped with ksoap2), written from the app's calls: base64
// decoding of a SOAP result (line breaks and spaces are ignored).
package org.kobjects.base64;

public class Base64 {
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
