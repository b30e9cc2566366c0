/*
 * Stand-in servers for this project (not the real services): the company sign-in (ClientAcct), a small working
 * replacement of the backend (CarserWs) and of the messaging service (TbsMsgrWs), the payment gateways' pages
 * and the placeholder images, in one program on this machine's loopback. State lives in memory, loaded at
 * start from stubs/standin-seed.txt. SOAP 1.1 as the ksoap2 replacement in stubs/ writes it.
 */
package standin;

import com.stad.android.common.dataprotection.CryptHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves every request on a loopback HttpServer through handle: a GET returns a placeholder image
 * under /img/, a page held in pages, or a 404, and any other method is parsed as a SOAP call whose
 * first Body element names the web method. Parameters are decrypted with the Company row's key and
 * IV when its enc_data is true, except on /ClientAcct, whose sign-in answer is encrypted with an
 * empty key and IV. Other calls are looked up in tbsmsgrws or carserws, which the register calls
 * fill before the server starts, and run under a lock on the store; a thrown exception becomes a
 * 500 SOAP fault.
 */
public class StandInServer {

    /** One web method: the request's parameters (decrypted) in, the result text out. */
    public interface WebMethod {
        String call(Map<String, String> p) throws Exception;
    }

    /** What a handler throws to answer with a SOAP fault. */
    public static class Fault extends Exception {
        public Fault(String message) {
            super(message);
        }
    }

    public Store store;
    private final String seedPath;
    public final Map<String, WebMethod> carserws = new LinkedHashMap<String, WebMethod>();
    public final Map<String, WebMethod> tbsmsgrws = new LinkedHashMap<String, WebMethod>();
    public final Map<String, String> pages = new LinkedHashMap<String, String>();
    private final HttpServer http;

    public StandInServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        store = Store.load(seedPath);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        Account.register(this);
        Messaging.register(this);
        Profile.register(this);
        Remittance.register(this);
        Transfer.register(this);
        Airtime.register(this);
        Payment.register(this);
        Cards.register(this);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, System.getProperty("standin.seed", "stubs/standin-seed.txt"));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The sign-in address the app reads from the system property clientacct.wsurl. */
    public String clientAcctUrl() {
        return baseUrl() + "/ClientAcct";
    }

    /** Back to the seed data: every change the calls made is dropped. */
    public synchronized void reset() throws IOException {
        store = Store.load(seedPath);
        pages.clear();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8089"));
        StandInServer server = start(port);
        System.out.println("stand-in servers on " + server.baseUrl());
    }

    /** A request parameter (or a row's column), trimmed; "" when it is missing or nil. */
    static String param(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value.trim();
    }

    /** The company account row: the one row of [Company]. */
    public Map<String, String> company() {
        return store.rows("Company").get(0);
    }

    private boolean encData() {
        return Boolean.parseBoolean(company().get("enc_data"));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.startsWith("/img/")) {
                    send(ex, 200, "image/png", Images.placeholder(path.substring(5)));
                } else if (pages.containsKey(path)) {
                    Payment.pageFetched(this, path);
                    send(ex, 200, "text/html; charset=utf-8", pages.get(path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Element call = readCall(ex.getRequestBody());
            String method = call.getLocalName();
            Map<String, String> p = params(call, !path.startsWith("/ClientAcct") && encData());
            String result;
            if (path.startsWith("/ClientAcct")) {
                result = CryptHelper.encryptText(Account.signIn(this, p), "", "", CryptHelper.EncryptionAlgorithm.AES_256);
            } else {
                Map<String, WebMethod> methods = path.startsWith("/TbsMsgrWs") ? tbsmsgrws : carserws;
                WebMethod m = methods.get(method);
                if (m == null) {
                    throw new Fault("Unknown web method " + method);
                }
                synchronized (store) {
                    result = m.call(p);
                }
                if (result == null) {
                    result = "";
                }
                if (encData() && result.length() > 0) {
                    result = CryptHelper.encryptText(result, company().get("enc_key"), company().get("enc_iv"),
                        CryptHelper.EncryptionAlgorithm.AES_256);
                }
            }
            String name = "_".equals(method) ? "" : method;
            send(ex, 200, "text/xml; charset=utf-8", envelope("<" + name + "Response" + ns(call) + "><" + name + "Result>"
                + Xml.esc(result) + "</" + name + "Result></" + name + "Response>").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                + Xml.esc(msg) + "</faultstring></soap:Fault>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String ns(Element call) {
        String ns = call.getNamespaceURI();
        return ns == null || ns.isEmpty() ? "" : " xmlns=\"" + Xml.esc(ns) + "\"";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static Element readCall(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(in);
        Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new Fault("Empty SOAP body");
    }

    /** The call's parameters by name; string-typed values are decrypted when the company account says encData. */
    private Map<String, String> params(Element call, boolean decrypt) throws Exception {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String name = e.getLocalName();
            if ("true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
                p.put(name, null);
                continue;
            }
            String value = e.getTextContent();
            String type = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
            if (decrypt && type.endsWith(":string") && value.length() > 0) {
                value = CryptHelper.decryptText(value, company().get("enc_key"), company().get("enc_iv"),
                    CryptHelper.EncryptionAlgorithm.AES_256);
            }
            p.put(name, value);
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
