/*
 * Reads its arguments by position: host, port, login, password and an optional fifth, which is
 * passed on as null when absent. It saves two part rows through transferTable and prints the OK
 * code and message. It then requests the table back and prints it whole, then row by row. The
 * finally block closes the connection even when a request throws.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prinovan.u2mv.Connection;
import prinovan.u2mv.result.OKResult;
import prinovan.u2mv.result.TableResult;

/**
 * Logs in, saves a small table, reads it back and prints it; over SSL when a server key store is
 * given.
 *   java -cp target/u2mv-connector-3.12.0.jar examples/Example.java HOST PORT LOGIN PASSWORD [KEYSTORE]
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The constructor takes host, login and password before the port, so args[1] goes fourth;
        // a non-numeric port throws NumberFormatException before the constructor runs.
        Connection conn = new Connection(args[0], args[2], args[3], Integer.parseInt(args[1]),
                Connection.DEFAULT_TIMEOUT, args.length > 4 ? args[4] : null);
        try {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            rows.add(row("1", "Bolt", "0.25"));
            rows.add(row("2", "Nut", "0.10"));
            OKResult saved = conn.transferTable("SAVE.parts", rows);
            System.out.println("Saved " + saved.message() + " rows (" + saved.code() + ")");

            TableResult parts = conn.requestTable("GET.parts", new HashMap<String, Object>());
            parts.printResult();
            while (parts.hasNext()) {
                System.out.println(parts.getRowResult().getString("Name") + " costs "
                        + parts.getRowResult().getDecimal("Price"));
            }
        } finally {
            conn.close();
        }
    }

    /**
     * Every value is a string, the price included, under the column names Id, Name and Price that
     * the loop reads back.
     */
    static Map<String, Object> row(String id, String name, String price) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("Id", id);
        row.put("Name", name);
        row.put("Price", price);
        return row;
    }
}
