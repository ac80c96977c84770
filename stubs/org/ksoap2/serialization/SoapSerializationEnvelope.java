// Stand-in for the ksoap2 SoapSerializationEnvelope (no registry serves ksoap2): writes the SOAP 1.1 request and reads the reply.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Leaves the xsi:type attributes off the parameters. */
    public boolean implicitTypes;
    /** Writes the parameters in the method's namespace (document style) instead of unqualified. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** One reply property gives its value, several give a Vector of all values in order. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        if (body == null || body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> all = new Vector<Object>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            all.add(body.getProperty(i));
        }
        return all;
    }

    /** The request document for bodyOut, a SoapObject naming the method and its namespace. */
    public String createRequest() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:c=\"").append(ENC)
                .append("\" xmlns:d=\"").append(XSD).append("\" xmlns:i=\"").append(XSI).append("\">");
        sb.append("<v:Header/><v:Body>");
        if (dotNet) {
            sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        } else {
            sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace()))
                    .append("\" v:encodingStyle=\"").append(ENC).append("\">");
        }
        writeProperties(sb, request);
        sb.append(dotNet ? "</" : "</n0:").append(request.getName()).append('>');
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    private void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(i, info);
            writeElement(sb, info.getName(), info.getValue());
        }
    }

    private void writeElement(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name);
        if (value == null) {
            sb.append(" i:nil=\"true\"/>");
            return;
        }
        // This stub writes a KvmSerializable as a SOAP array of anyType, one child per property.
        // ksoap2 writes such an object as a structure of its properties and keeps arrays for a
        // Vector, which this stub writes as plain toString text.
        if (value instanceof KvmSerializable) {
            KvmSerializable array = (KvmSerializable) value;
            if (!implicitTypes) {
                sb.append(" i:type=\"c:Array\" c:arrayType=\"d:anyType[").append(array.getPropertyCount()).append("]\"");
            }
            sb.append('>');
            for (int i = 0; i < array.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                array.getPropertyInfo(i, new Hashtable(), info);
                writeElement(sb, info.getName(), array.getProperty(i));
            }
        } else if (value instanceof SoapObject) {
            sb.append('>');
            writeProperties(sb, (SoapObject) value);
        } else {
            if (!implicitTypes) {
                sb.append(" i:type=\"d:").append(xsdType(value)).append('"');
            }
            sb.append('>').append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        return "string";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads the reply into bodyIn: the Body's first element becomes a SoapObject. A Fault throws
     * IOException with the fault string.
     */
    public void parseResponse(byte[] data) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new IOException("unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element body = firstChild(doc.getDocumentElement(), "Body");
        Element response = body == null ? null : firstChild(body, null);
        if (response == null) {
            throw new IOException("SOAP reply without a body");
        }
        // This stub throws a Fault here at once. ksoap2 instead puts a SoapFault in bodyIn and
        // throws it from getResponse.
        if ("Fault".equals(response.getLocalName())) {
            Element text = firstChild(response, "faultstring");
            throw new IOException(text == null ? "SOAP fault" : text.getTextContent());
        }
        bodyIn = readValue(response);
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Nil gives null; a SOAP-encoded array gives a Vector; an element with child elements, or typed
     * with a non-XSD type, gives a SoapObject; any other leaf gives its text as a String.
     */
    private static Object readValue(Element e) {
        String nil = e.getAttributeNS(XSI, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        String type = e.hasAttributeNS(XSI, "type") ? e.getAttributeNS(XSI, "type") : "";
        String typeNs = null;
        if (type.length() > 0) {
            int colon = type.indexOf(':');
            typeNs = e.lookupNamespaceURI(colon < 0 ? null : type.substring(0, colon));
            type = type.substring(colon + 1);
        }
        boolean array = e.hasAttributeNS(ENC, "arrayType") || (ENC.equals(typeNs) && "Array".equals(type));
        if (array) {
            Vector<Object> items = new Vector<Object>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    items.add(readValue((Element) n));
                }
            }
            return items;
        }
        boolean struct = firstChild(e, null) != null || (type.length() > 0 && !XSD.equals(typeNs));
        if (!struct) {
            // Here every leaf gives a String, typed or not. ksoap2 gives a SoapPrimitive for an
            // untyped leaf and maps xsd types such as int or boolean to Integer or Boolean.
            return e.getTextContent();
        }
        SoapObject object = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                object.addProperty(n.getLocalName(), readValue((Element) n));
            }
        }
        return object;
    }
}
