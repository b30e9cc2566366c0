// Stand-in for org.ksoap2.serialization.SoapPrimitive (kSOAP2), written for this project; not the original library.
package org.ksoap2.serialization;

/** A text value from a SOAP response. */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value == null ? "" : value;
    }

    @Override
    public String toString() {
        return value;
    }
}
