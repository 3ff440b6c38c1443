// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: writes the SOAP 1.1 request
// (the request element in its namespace, one child element per parameter) and reads the reply;
// getResponse() gives the first result value.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the whole request in memory from the SoapObject given to setOutputSoapObject, so that
 * call must come before createRequestData, and keeps what parseResponse reads for getResponse,
 * which gives null until a reply has been read. The dotNet, implicitTypes and base64 flags only
 * change the request text, and a byte[] parameter throws unless MarshalBase64 has set base64. A
 * reply with a non-empty result gives a SoapPrimitive, and an empty one gives a SoapObject whose
 * toString() is "anyType{}".
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    public boolean implicitTypes;
    boolean base64;
    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject so) {
        bodyOut = so;
    }

    public Object getResponse() {
        return response;
    }

    /** The request as UTF-8 bytes. */
    public byte[] createRequestData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
        // dotNet: the parameters share the request element's namespace; otherwise they have none.
        String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        sb.append("<").append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (PropertyInfo pi : bodyOut.properties) {
            Object v = pi.value;
            String type = "string";
            String text;
            if (v == null) {
                sb.append("<").append(pi.name).append(" i:null=\"true\" />");
                continue;
            } else if (v instanceof byte[]) {
                if (!base64) {
                    throw new RuntimeException("Cannot serialize: " + v);
                }
                type = "base64Binary";
                text = java.util.Base64.getEncoder().encodeToString((byte[]) v);
            } else {
                if (v instanceof Integer) {
                    type = "int";
                } else if (v instanceof Long) {
                    type = "long";
                } else if (v instanceof Boolean) {
                    type = "boolean";
                }
                text = escape(v.toString());
            }
            sb.append("<").append(pi.name);
            if (!implicitTypes) {
                sb.append(" i:type=\"d:").append(type).append("\"");
            }
            sb.append(">").append(text).append("</").append(pi.name).append(">");
        }
        sb.append("</").append(tag).append("></v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the reply. A SOAP Fault throws SoapFault; otherwise the response is the first child
     * element of the body's first element, as text, or "anyType{}" when it is empty or absent.
     */
    public void parseResponse(InputStream is) throws IOException {
        Element reply;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            Element env = db.parse(is).getDocumentElement();
            reply = firstElement(env.getElementsByTagNameNS(ENV, "Body").item(0));
        } catch (Exception e) {
            throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
        }
        if (reply == null) {
            throw new IOException("Invalid SOAP reply: empty Body");
        }
        if ("Fault".equals(reply.getLocalName()) && ENV.equals(reply.getNamespaceURI())) {
            throw new SoapFault(childText(reply, "faultcode"), childText(reply, "faultstring"));
        }
        Element result = firstElement(reply);
        String text = result == null ? "" : result.getTextContent();
        if (text.isEmpty()) {
            response = new SoapObject(null, "anyType");
        } else {
            response = new SoapPrimitive(result.getNamespaceURI(), result.getLocalName(), text);
        }
    }

    private static Element firstElement(Node parent) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (localName.equals(n.getLocalName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
