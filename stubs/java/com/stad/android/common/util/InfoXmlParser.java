// Stand-in for com.stad.android.common.util.InfoXmlParser, written for this project; not the original library.
package com.stad.android.common.util;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads DataSet-style XML (root element infoName holding repeated tableName rows whose
 * child elements are named after public fields of the row class) into a list of objects.
 */
public class InfoXmlParser {

    public InfoXmlParser() {
    }

    public <T> List<T> parse(String xml, String infoName, String tableName, Class<T> cls) throws Exception {
        List<T> result = new ArrayList<T>();
        if (xml == null || xml.trim().length() == 0) {
            return result;
        }

        Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
        Element docRoot = doc.getDocumentElement();
        if (docRoot == null) {
            return result;
        }

        Element scope = null;
        if (infoName != null && infoName.length() > 0) {
            scope = localName(docRoot).equals(infoName) ? docRoot : findFirst(docRoot, infoName);
        }
        List<Element> rows = new ArrayList<Element>();
        if (scope != null) {
            collect(scope, tableName, rows);
        } else {
            // no infoName element: search the whole document (root included)
            if (localName(docRoot).equals(tableName)) {
                rows.add(docRoot);
            } else {
                collect(docRoot, tableName, rows);
            }
        }

        Object outer = null;
        boolean inner = cls.getEnclosingClass() != null && !Modifier.isStatic(cls.getModifiers());
        for (Element row : rows) {
            T item;
            if (inner) {
                Class<?> enclosing = cls.getEnclosingClass();
                if (outer == null) {
                    Constructor<?> oc = enclosing.getDeclaredConstructor();
                    oc.setAccessible(true);
                    outer = oc.newInstance();
                }
                Constructor<T> c = cls.getDeclaredConstructor(enclosing);
                c.setAccessible(true);
                item = c.newInstance(outer);
            } else {
                Constructor<T> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                item = c.newInstance();
            }
            for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    setField(item, (Element) n);
                }
            }
            result.add(item);
        }
        return result;
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        trySetFeature(f, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
        trySetFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return f.newDocumentBuilder();
    }

    private static void trySetFeature(DocumentBuilderFactory f, String name, boolean value) {
        try {
            f.setFeature(name, value);
        } catch (Exception | AbstractMethodError e) {
            // feature not supported by this parser; ignore
        }
    }

    static String localName(Node n) {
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

    private static Element findFirst(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (localName(n).equals(name)) {
                    return (Element) n;
                }
                Element found = findFirst((Element) n, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Descendant elements named name, in document order; does not look inside a match. */
    private static void collect(Element parent, String name, List<Element> out) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (localName(n).equals(name)) {
                    out.add((Element) n);
                } else {
                    collect((Element) n, name, out);
                }
            }
        }
    }

    private static boolean isNil(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        if (attrs == null) {
            return false;
        }
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if ("nil".equals(localName(a)) && "true".equalsIgnoreCase(a.getValue().trim())) {
                return true;
            }
        }
        return false;
    }

    private static void setField(Object item, Element e) throws Exception {
        Field field;
        try {
            field = item.getClass().getField(localName(e));
        } catch (NoSuchFieldException ex) {
            return;
        }
        int mod = field.getModifiers();
        if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || isNil(e)) {
            return;
        }
        String text = e.getTextContent();
        if (text == null) {
            text = "";
        }
        Object value = convert(field.getType(), text);
        if (value != null) {
            field.set(item, value);
        }
    }

    /** Returns the converted value, or null when the text can't be converted (default kept). */
    private static Object convert(Class<?> type, String text) {
        if (type == String.class) {
            return text;
        }
        String t = text.trim();
        try {
            if (type == double.class || type == Double.class) {
                return Double.valueOf(t);
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(t);
            }
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(t);
            }
            if (type == short.class || type == Short.class) {
                return Short.valueOf(t);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(t);
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            if ("true".equalsIgnoreCase(t)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(t)) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (type == Date.class) {
            Date d = parseDate(t, "yyyy-MM-dd'T'HH:mm:ss");
            return d != null ? d : parseDate(t, "yyyy-MM-dd");
        }
        return null;
    }

    /** Parses the leading part of t with the pattern; trailing fractions/zones are ignored. */
    private static Date parseDate(String t, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(t, pos);
        return pos.getErrorIndex() >= 0 ? null : d;
    }
}
