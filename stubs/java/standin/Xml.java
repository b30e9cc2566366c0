/*
 * Part of the stand-in servers (see StandInServer): writes answers as DataSet-style XML, the form the app's
 * InfoXmlParser reads: <Info><Table><column>value</column>...</Table>...</Info>.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Xml {

    public static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Every column of every row; pass cols to limit or order them (a missing column is written as ""). */
    public static String table(String info, String table, List<Map<String, String>> rows, String... cols) {
        StringBuilder sb = new StringBuilder("<" + info + ">");
        for (Map<String, String> row : rows) {
            sb.append("<").append(table).append(">");
            if (cols.length == 0) {
                for (Map.Entry<String, String> e : row.entrySet()) {
                    sb.append("<").append(e.getKey()).append(">").append(esc(e.getValue())).append("</").append(e.getKey()).append(">");
                }
            } else {
                for (String c : cols) {
                    sb.append("<").append(c).append(">").append(esc(row.get(c))).append("</").append(c).append(">");
                }
            }
            sb.append("</").append(table).append(">");
        }
        return sb.append("</").append(info).append(">").toString();
    }

    /** An amount of money as the answers and the stored rows carry it: two decimals, no grouping. */
    public static String money(Number amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** A date as the answers carry it (InfoXmlParser reads this form into Date fields). */
    public static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
    }
}
