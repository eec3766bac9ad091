/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by the registries): writes
 * the outgoing SoapObject, KvmSerializable values included, as SOAP XML and reads the response
 * body back into SoapObjects.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Hashtable;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Never read here: the body element always gets a default xmlns, which ksoap2 writes only when
     * dotNet is true.
     */
    public boolean dotNet;
    private final Hashtable<String, Class<?>> mappings = new Hashtable<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The namespace and the map go unused, so responses stay SoapObjects where ksoap2 builds the
     * mapped class.
     */
    public void addMapping(String namespace, String name, Class<?> clazz) {
        mappings.put(name, clazz);
    }

    /** The first property of the response element, as .NET services wrap their result. */
    public Object getResponse() {
        // Only the first property is returned, where ksoap2 returns a Vector of all of them when
        // there are several and throws a fault body.
        if (!(bodyIn instanceof SoapObject)) return null;
        SoapObject response = (SoapObject) bodyIn;
        return response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(namespace()).append("\"><soap:Body>");
        SoapObject body = (SoapObject) bodyOut;
        xml.append('<').append(body.getName()).append(" xmlns=\"").append(body.getNamespace()).append("\">");
        for (int i = 0; i < body.getPropertyCount(); i++) {
            writeValue(xml, body.getPropertyName(i), body.getProperty(i));
        }
        xml.append("</").append(body.getName()).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private void writeValue(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>');
        if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            for (int i = 0; i < object.getPropertyCount(); i++) writeValue(xml, object.getPropertyName(i), object.getProperty(i));
        } else if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, null, info);
                if (info.name != null) writeValue(xml, info.name, kvm.getProperty(i));
            }
        } else if (value != null) {
            xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    /** Reads the element inside soap:Body into bodyIn. */
    public void read(Element envelope) {
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) {
                Element first = firstElement(n);
                bodyIn = first == null ? null : toSoapObject(first);
            }
        }
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                object.addProperty(child.getLocalName(), firstElement(child) == null ? child.getTextContent() : toSoapObject(child));
            }
        }
        return object;
    }
}
