/* Stand-in for ksoap2's envelope (ksoap2 is not served by the registries): the SOAP version and the body. */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public String namespace() {
        return version == VER12 ? ENV12 : ENV11;
    }
}
