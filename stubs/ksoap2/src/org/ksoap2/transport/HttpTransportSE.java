// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: POSTs the envelope to the
// service URL (SOAPAction header, timeout in ms) and hands the reply to the envelope. An HTTP error
// without a SOAP Fault in it throws IOException with the status.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Each call keeps its HttpURLConnection, and getConnection wraps it, so getConnection always
 * refers to the latest call. The body of a non-200 reply still goes to parseResponse so that a
 * SoapFault can come through; any other outcome there, success included, ends in an IOException
 * carrying the status.
 */
public class HttpTransportSE {
    public boolean debug;
    private String url;
    private int timeout;
    private HttpURLConnection connection;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] data = envelope.createRequestData();
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(data);
        }
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            try (InputStream is = connection.getInputStream()) {
                envelope.parseResponse(is);
            }
            return;
        }
        String error = "HTTP request failed, HTTP status: " + status + " " + connection.getResponseMessage();
        InputStream es = connection.getErrorStream();
        if (es == null) {
            throw new IOException(error);
        }
        try (InputStream is = es) {
            envelope.parseResponse(is);
        } catch (org.ksoap2.SoapFault fault) {
            throw fault;
        } catch (IOException e) {
            throw new IOException(error);
        }
        throw new IOException(error);
    }

    public ServiceConnection getConnection() {
        final HttpURLConnection c = connection;
        return new ServiceConnection() {
            @Override
            public void disconnect() throws IOException {
                c.disconnect();
            }
        };
    }
}
