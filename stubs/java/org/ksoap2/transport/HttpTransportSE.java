/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by the registries): POSTs the
 * envelope to the service address and parses the answer into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        // Only a SoapSerializationEnvelope gets past this cast, where ksoap2 also sends a plain
        // SoapEnvelope.
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        byte[] request = env.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(6000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // Either way, a null soapAction goes out as the text null, where ksoap2 sends a quoted
        // empty string.
        if (envelope.version == SoapEnvelope.VER12) {
            conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        } else {
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("SOAPAction", soapAction);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request);
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP request failed, HTTP status: " + conn.getResponseCode());
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = conn.getInputStream()) {
            env.read(factory.newDocumentBuilder().parse(in).getDocumentElement());
        }
    }
}
