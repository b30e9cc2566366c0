// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (kSOAP2), written for this project; not the original library.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a SoapObject as a SOAP 1.1 request and reads a SOAP 1.1 response whose Body holds
 * one XResponse element whose first child element holds the text result, or a Fault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String NS_I = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String NS_D = "http://www.w3.org/2001/XMLSchema";
    private static final String NS_V = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Never read in this stub, so the request XML is the same either way, whereas kSOAP2 writes
     * namespaces differently when it is set.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The text result of the parsed response; throws when the response was a SOAP Fault. */
    public Object getResponse() throws Exception {
        // kSOAP2 throws the SoapFault object itself with its fault code; this stub throws a new
        // plain Exception carrying only the faultstring.
        if (bodyIn instanceof Exception) {
            throw new Exception(((Exception) bodyIn).getMessage());
        }
        // Where kSOAP2 gives null for a response element with no result and a Vector for several,
        // this stub gives a SoapPrimitive of the first result's text, "" when there is none.
        return bodyIn;
    }

    /** The request XML for bodyOut, as sent on the wire (UTF-8). */
    public String createRequestXml() {
        if (!(bodyOut instanceof SoapObject)) {
            throw new IllegalStateException("no SoapObject set with setOutputSoapObject");
        }
        SoapObject so = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(NS_I).append("\" xmlns:d=\"").append(NS_D)
                .append("\" xmlns:v=\"").append(NS_V).append("\">");
        sb.append("<v:Header /><v:Body>");
        String method = elementName(so.getName());
        sb.append('<').append(method);
        String ns = so.getNamespace();
        if (ns != null && ns.length() > 0) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
        }
        sb.append('>');
        for (int i = 0; i < so.getPropertyCount(); i++) {
            String name = elementName(so.getPropertyName(i));
            Object value = so.getProperty(i);
            if (value == null) {
                sb.append('<').append(name).append(" i:nil=\"true\" />");
            } else {
                sb.append('<').append(name).append(" i:type=\"d:").append(xsdType(value)).append("\">").append(escape(valueText(value)))
                        .append("</").append(name).append('>');
            }
        }
        sb.append("</").append(method).append('>');
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    /** Parses a response body into bodyIn (SoapPrimitive, or an Exception holding the faultstring). */
    public void parseResponse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element soapBody = findFirst(doc.getDocumentElement(), "Body");
        if (soapBody == null) {
            throw new Exception("SOAP response has no Body");
        }
        for (Element e = firstChildElement(soapBody); e != null; e = nextElement(e)) {
            if ("Fault".equals(localName(e))) {
                Element fs = findFirst(e, "faultstring");
                String msg = fs != null ? fs.getTextContent() : e.getTextContent();
                bodyIn = new Exception(msg == null ? "" : msg.trim());
                return;
            }
        }
        Element response = firstChildElement(soapBody);
        Element result = response == null ? null : firstChildElement(response);
        String text = result == null ? null : result.getTextContent();
        bodyIn = new SoapPrimitive(text == null ? "" : text);
    }

    private static String elementName(String name) {
        return name == null || name.length() == 0 ? "_" : name;
    }

    private static String valueText(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? "true" : "false";
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return String.valueOf(value);
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String localName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    private static Element firstChildElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element nextElement(Node node) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The element itself or its first descendant with this local name. */
    private static Element findFirst(Element e, String name) {
        if (e == null) {
            return null;
        }
        if (name.equals(localName(e))) {
            return e;
        }
        for (Element c = firstChildElement(e); c != null; c = nextElement(c)) {
            Element found = findFirst(c, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The XML Schema type named in the request, as ksoap2 writes it. */
    private static String xsdType(Object value) {
        // kSOAP2 throws "Cannot serialize" for a Double unless a MarshalFloat is registered; this
        // stub writes it as d:double and any unmapped type as d:anyType.
        if (value instanceof String) return "string";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Integer) return "int";
        if (value instanceof Double) return "double";
        if (value instanceof byte[]) return "base64Binary";
        return "anyType";
    }
}
