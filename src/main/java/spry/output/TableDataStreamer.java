package spry.output;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringJoiner;

import javax.swing.table.TableModel;

/**
 * Writes table models as CSV: a header row of the column names, then one row per table row.
 */
public class TableDataStreamer {
    private PrintWriter out;

    public void setOutputStream(OutputStream os) {
        out = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    public void start() {
    }

    /**
     * Writes the column names and the rows of the table; values with commas, quotes or line breaks are quoted.
     */
    public void outputTabularData(TableModel model) {
        for (int r = -1; r < model.getRowCount(); r++) {
            StringJoiner line = new StringJoiner(",");
            for (int c = 0; c < model.getColumnCount(); c++) {
                String v = r < 0 ? model.getColumnName(c) : text(model.getValueAt(r, c));
                line.add(v.matches("(?s).*[,\"\r\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
            }
            out.println(line);
        }
    }

    /**
     * Flushes what was written to the stream, which stays open.
     */
    public void finish(File file) {
        out.flush();
    }

    /**
     * @return the value as a table cell: "" for null, a date as yyyy-MM-dd HH:mm:ss, an array's parts joined by /
     */
    public static String text(Object v) {
        if (v instanceof Object[]) {
            StringJoiner parts = new StringJoiner("/");
            for (Object part : (Object[]) v) {
                parts.add(text(part));
            }
            return parts.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null ? "" : v.toString();
    }
}
