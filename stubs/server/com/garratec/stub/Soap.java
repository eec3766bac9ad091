/*
 * Stand-in for the app's SOAP services (WebService2.asmx, and WebService1.asmx at 10.0.3.2):
 * insertOrder keeps the order; every other method answers the store's books for the identID it
 * is given, in the .NET shape <methodResponse><methodResult><book>...</book></methodResult>.
 */
package com.garratec.stub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Soap {
    static StubServer.Reply answer(StubServer server, String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element call = child(child(envelope, "Body"), null);
        String method = call.getLocalName(), ns = call.getNamespaceURI();
        StringBuilder result = new StringBuilder();
        if (method.equals("insertOrder")) {
            Map<String, String> order = new LinkedHashMap<>();
            for (Node n = child(call, "orderRow").getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) order.put(n.getLocalName(), n.getTextContent());
            }
            server.orders.add(order);
            result.append(server.orders.size());
        } else {
            Element id = child(call, "identID");
            for (int i = 0; i < server.books.length(); i++) {
                JSONObject b = server.book(server.books.getJSONObject(i), id == null ? "" : id.getTextContent());
                result.append("<book>");
                for (java.util.Iterator<String> keys = b.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.append('<').append(key).append('>').append(escape(b.get(key).toString())).append("</").append(key).append('>');
                }
                result.append("</book>");
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + envelope.getNamespaceURI() + "\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + ns + "\"><" + method + "Result>" + result + "</" + method + "Result></" + method + "Response>"
                + "</soap:Body></soap:Envelope>";
        // The type is SOAP 1.2's even when the request came in a SOAP 1.1 envelope, where an
        // ASP.NET service answers text/xml.
        return new StubServer.Reply(200, "application/soap+xml; charset=utf-8", xml);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The first child element with that local name, or the first child element for null. */
    private static Element child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }
}
