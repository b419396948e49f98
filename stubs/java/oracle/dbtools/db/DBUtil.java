// Stand-in for the host IDE: statement helpers on one connection (named binds, one-value queries).
package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.utils.Connections;

public class DBUtil {
    /** A statement's named binds put in the order their markers stand in the text. */
    public static class NonOracleSql {
        private final List<Object> binds;

        NonOracleSql(List<Object> binds) {
            this.binds = binds;
        }

        public List<Object> getBinds() {
            return binds;
        }
    }

    private final Connection conn;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        return new DBUtil(conn);
    }

    public static DBUtil getInstance(String connName) {
        return new DBUtil(Connections.getInstance().getConnection(connName));
    }

    /**
     * Finds the :name and :"name" markers outside quoted text and gives their values from the map;
     * the text keeps its markers.
     */
    public NonOracleSql prepareNonOracleSql(String sql, Map<String, ?> binds) {
        List<Object> values = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i++);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i);
                i = end < 0 ? sql.length() : end + 1;
            } else if (c == ':' && i < sql.length() && sql.charAt(i) == '"') {
                int end = sql.indexOf('"', i + 1);
                values.add(binds.get(sql.substring(i + 1, end)));
                i = end + 1;
            } else if (c == ':' && i < sql.length() && Character.isLetter(sql.charAt(i))) {
                int start = i;
                while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                values.add(binds.get(sql.substring(start, i)));
            }
        }
        return new NonOracleSql(values);
    }

    public static void bind(PreparedStatement ps, List<?> binds) throws SQLException {
        for (int i = 0; i < binds.size(); i++) {
            ps.setObject(i + 1, binds.get(i));
        }
    }

    /**
     * The first column of the first row as text (null without rows). A failure is thrown
     * unchecked, with the SQLException as its cause.
     */
    public String executeReturnOneCol(String sql, List<?> binds) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, binds == null ? Collections.emptyList() : binds);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String executeReturnOneCol(String sql, Map<String, ?> binds) {
        return executeReturnOneCol(sql, binds == null ? null : prepareNonOracleSql(sql, binds).getBinds());
    }

    /** The name in double quotes unless it is quoted already; the flag plays no part here. */
    public String addDbQuotes(String name, boolean flag) {
        return name.startsWith("\"") && name.endsWith("\"") ? name : "\"" + name + "\"";
    }
}
