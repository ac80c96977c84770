// Stand-in for the ksoap2 HttpTransportSE (no registry serves ksoap2): POSTs the SOAP 1.1 request with HttpURLConnection and parses the reply.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
    public boolean debug;
    /** The last reply's text, kept while debug is on. */
    public String responseDump;

    private final String url;
    private final int timeout;
    private ServiceConnection connection;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        call(soapAction, envelope, null);
    }

    /** Sends the envelope's bodyOut, fills its bodyIn and returns the reply's HTTP headers. */
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException {
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        byte[] request = soap.createRequest().getBytes("UTF-8");
        connection = new ServiceConnection(url, timeout);
        HttpURLConnection http = connection.connection;
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        http.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        if (headers != null) {
            for (Object h : headers) {
                http.setRequestProperty(((HeaderProperty) h).getKey(), ((HeaderProperty) h).getValue());
            }
        }
        http.setFixedLengthStreamingMode(request.length);
        OutputStream out = http.getOutputStream();
        out.write(request);
        out.close();
        int code = http.getResponseCode();
        // A SOAP fault comes with status 500, its envelope in the error stream.
        InputStream in = code == 500 ? http.getErrorStream() : http.getInputStream();
        if (in == null) {
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            reply.write(buffer, 0, n);
        }
        in.close();
        responseDump = debug ? reply.toString("UTF-8") : null;
        List<HeaderProperty> replyHeaders = new ArrayList<HeaderProperty>();
        for (Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet()) {
            for (String value : e.getValue()) {
                replyHeaders.add(new HeaderProperty(e.getKey(), value));
            }
        }
        soap.parseResponse(reply.toByteArray());
        return replyHeaders;
    }

    /** Forgets the last reply. */
    public void reset() {
        responseDump = null;
    }

    /** The connection of the current or last call; a new one when none was made yet. */
    public ServiceConnection getServiceConnection() throws IOException {
        if (connection == null) {
            connection = new ServiceConnection(url, timeout);
        }
        return connection;
    }
}
