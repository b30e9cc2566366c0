/*
 * Part of the stand-in servers (see StandInServer): the backend's bill payment and PayNow methods, and the payment gateways' pages.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class Payment {

    static void register(StandInServer s) {
    }

    /**
     * Stores a pending FPX payment (the row's own columns plus order_no and status) and serves its payment
     * page; answers the page's address.
     */
    static String fpxPayment(StandInServer s, Map<String, String> payment) {
        Map<String, String> row = new LinkedHashMap<String, String>(payment);
        row.put("order_no", s.store.nextId("FpxPayment", "order_no", "FPX", 8));
        row.put("status", "PENDING");
        s.store.insert("FpxPayment", row);
        String path = "/fpx/" + row.get("order_no");
        s.pages.put(path, "<html><body><h1>FPX payment</h1><p>Order " + row.get("order_no") + ", "
            + Xml.esc(row.get("bank_id")) + ", RM " + Xml.esc(row.get("amount")) + "</p><p>Paid.</p></body></html>");
        return s.baseUrl() + path;
    }

    /** A payment page was fetched: the payment it shows is paid. */
    static void pageFetched(StandInServer s, String path) {
        synchronized (s.store) {
            Map<String, String> row = s.store.find("FpxPayment", "order_no", path.substring("/fpx/".length()));
            if (row != null && "PENDING".equals(row.get("status"))) {
                row.put("status", "PAID");
            }
        }
    }
}
