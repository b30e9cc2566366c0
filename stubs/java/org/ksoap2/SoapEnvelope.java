// Stand-in for org.ksoap2.SoapEnvelope (kSOAP2), written for this project; not the original library.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    /** The outgoing body object (a SoapObject). */
    public Object bodyOut;
    /** The parsed response (a SoapPrimitive, or an Exception for a SOAP Fault). */
    public Object bodyIn;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
