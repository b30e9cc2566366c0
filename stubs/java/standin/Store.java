/*
 * Part of the stand-in servers (see StandInServer): the in-memory state, loaded from the seed data file.
 * The file holds tables: a "[Name]" line, a tab-separated header line of column names, then one row a line.
 * "#" starts a comment line; "\n" in a value stands for a line break.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
    private final Map<String, String[]> columns = new LinkedHashMap<String, String[]>();

    public static Store load(String path) throws IOException {
        Store store = new Store();
        String table = null;
        String[] header = null;
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                table = line.substring(1, line.length() - 1);
                header = null;
                store.rows(table);
            } else if (header == null) {
                header = line.split("\t", -1);
                store.columns.put(table, header);
            } else {
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int i = 0; i < header.length; i++) {
                    row.put(header[i], i < cells.length ? cells[i].replace("\\n", "\n") : "");
                }
                store.rows(table).add(row);
            }
        }
        return store;
    }

    /** The rows of a table, live; an unknown table is created empty. */
    public List<Map<String, String>> rows(String table) {
        List<Map<String, String>> rows = tables.get(table);
        if (rows == null) {
            rows = new ArrayList<Map<String, String>>();
            tables.put(table, rows);
        }
        return rows;
    }

    /** The rows whose column equals the value (case-insensitive). */
    public List<Map<String, String>> where(String table, String column, String value) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : rows(table)) {
            String v = row.get(column);
            if (v != null && value != null && v.equalsIgnoreCase(value.trim())) {
                result.add(row);
            }
        }
        return result;
    }

    /** The first row whose column equals the value, or null. */
    public Map<String, String> find(String table, String column, String value) {
        List<Map<String, String>> rows = where(table, column, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row; the table's seed columns that the row lacks are set to "". */
    public Map<String, String> insert(String table, Map<String, String> row) {
        Map<String, String> full = new LinkedHashMap<String, String>();
        String[] header = columns.get(table);
        if (header != null) {
            for (String c : header) {
                full.put(c, "");
            }
        }
        full.putAll(row);
        rows(table).add(full);
        return full;
    }

    /** The next number for a column that holds "prefix" + digits, zero-padded to the given width. */
    public String nextId(String table, String column, String prefix, int width) {
        long max = 0;
        for (Map<String, String> row : rows(table)) {
            String v = row.get(column);
            if (v != null && v.startsWith(prefix)) {
                try {
                    max = Math.max(max, Long.parseLong(v.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return prefix + String.format("%0" + width + "d", max + 1);
    }
}
