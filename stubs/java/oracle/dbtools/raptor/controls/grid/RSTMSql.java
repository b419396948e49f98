// Stand-in for the host IDE: the grid's statement text, made ready for JDBC.
package oracle.dbtools.raptor.controls.grid;

public class RSTMSql {
    private final String sql;

    public RSTMSql(String sql) {
        this.sql = sql;
    }

    public String getModifiedSql() {
        return getModifiedSql(sql);
    }

    public String getModifiedSql(String sql) {
        return sanitizeSql(sql);
    }

    /** Trims the text and drops a trailing semicolon unless it ends a block ("END;"). */
    public static String sanitizeSql(String sql) {
        String text = sql.trim();
        if (text.endsWith(";") && !text.toUpperCase().endsWith("END;")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
