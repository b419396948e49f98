// Stand-in for the TimesTen server's SQL: turns the TimesTen forms into H2's and runs the TimesTen-only commands.
package timesten.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TimesTenSql {
    private static final String NAME = "(?:\"[^\"]*\"|[\\w$#]+)";
    private static final String QNAME = "(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")?)";
    static final Pattern INSERT_CALL = pattern("BEGIN\\s+(INSERT\\s+INTO\\s+" + QNAME
        + ".*?)\\s+RETURNING\\s+ROWID\\s+INTO\\s+:" + NAME + "\\s*;\\s*END");
    private static final Pattern[] COMMANDS = {
        pattern("(CREATE|ALTER)\\s+USER\\s+(" + NAME + ")\\s+IDENTIFIED\\s+(?:BY\\s+(\"[^\"]*\"|[^\\s;]+)|EXTERNALLY)"),
        pattern("ALTER\\s+(PROCEDURE|FUNCTION|PACKAGE)\\s+" + QNAME + "\\s+COMPILE\\b.*"),
        pattern("CREATE\\s+((?:\\w+\\s+)+?)CACHE\\s+GROUP\\s+" + QNAME
            + "\\s+(?:AUTOREFRESH\\s+INTERVAL\\s+(\\d+)\\s+(\\w+)\\s+)?FROM\\s+" + QNAME + "\\s*(\\(.*\\))"),
        pattern("ALTER\\s+CACHE\\s+GROUP\\s+" + QNAME
            + "\\s+SET\\s+AUTOREFRESH\\s+(MODE|INTERVAL|STATE)\\s+(\\w+)(?:\\s+(\\w+))?"),
        pattern("CREATE\\s+MATERIALIZED\\s+VIEW\\s+LOG\\s+ON\\s+" + QNAME
            + "(?:\\s+WITH\\s+(PRIMARY\\s+KEY|ROWID))?\\s*(?:\\((.*)\\))?")
    };
    private static final Pattern TOKEN = Pattern.compile("(--[^\\n]*|/\\*.*?(?:\\*/|$)|\\s+)"
        + "|(?<!:)(:(?:\"[^\"]*\"|\\p{L}[\\w$#]*))|((?i:EMPTY_BLOB)\\s*\\(\\s*\\))|'[^']*'?|\"[^\"]*\"?|[\\w$#]+|.",
        Pattern.DOTALL);
    private static final Set<String> NOT_COLUMN = Set.of("SELECT", "DISTINCT", "ALL");
    private static final Set<String> COLUMN_START = Set.of("(", ",", "ADD", "COLUMN", "MODIFY");

    private TimesTenSql() {
    }

    private static Pattern pattern(String regex) {
        return Pattern.compile("\\s*" + regex + "\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * Outside quoted text and comments: :name and :"name" become ?, ROWID _ROWID_ (SYS.ROWID as a column type),
     * EMPTY_BLOB() an empty binary value.
     */
    static String rewrite(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        String prev = "";
        String prev2 = "";
        Matcher m = TOKEN.matcher(sql);
        while (m.find()) {
            String token = m.group();
            if (m.group(1) == null) {
                if (m.group(2) != null) {
                    token = "?";
                } else if (m.group(3) != null) {
                    token = "X''";
                } else if (token.equalsIgnoreCase("ROWID")) {
                    boolean afterName = prev.matches("\"[^\"]*\"|[A-Za-z_][\\w$#]*")
                        && !NOT_COLUMN.contains(prev.toUpperCase());
                    token = afterName && COLUMN_START.contains(prev2.toUpperCase()) ? "SYS.ROWID" : "_ROWID_";
                }
                prev2 = prev;
                prev = token;
            }
            out.append(token);
        }
        return out.toString();
    }

    /** The match of sql against the TimesTen-only commands, null when it is none of them. */
    static Matcher command(String sql) {
        for (Pattern p : COMMANDS) {
            Matcher m = p.matcher(sql);
            if (m.matches()) {
                return m;
            }
        }
        return null;
    }

    static void run(Connection h2, Matcher m) throws SQLException {
        switch (List.of(COMMANDS).indexOf(m.pattern())) {
            case 0 -> {
                String user = quote(unquote(m.group(2)));
                // IDENTIFIED EXTERNALLY gives an H2 user with a random password, marked EXTERNAL
                // in its comment, so it cannot sign in through the operating system as in
                // TimesTen.
                String password = m.group(3) == null ? UUID.randomUUID().toString()
                    : m.group(3).replaceAll("^\"(.*)\"$", "$1");
                update(h2, m.group(1).equalsIgnoreCase("CREATE") ? "CREATE USER " + user + " PASSWORD ?"
                    : "ALTER USER " + user + " SET PASSWORD ?", password);
                update(h2, "COMMENT ON USER " + user + " IS ?", m.group(3) == null ? "EXTERNAL" : null);
                if (m.group(1).equalsIgnoreCase("CREATE")) {
                    execute(h2, createSchema(unquote(m.group(2))));
                }
            }
            case 1 -> {
                String[] o = names(h2, m.group(2));
                // COMPILE compiles nothing here. It only marks the row VALID in SYS.ALL_OBJECTS
                // and fails for objects not listed there.
                if (update(h2, "UPDATE SYS.ALL_OBJECTS SET STATUS = ? WHERE OWNER = ? AND OBJECT_NAME = ?"
                        + " AND OBJECT_TYPE = ?", "VALID", o[0], o[1], m.group(1).toUpperCase()) == 0) {
                    throw new SQLException("Object " + o[0] + "." + o[1] + " not found", "42S02");
                }
            }
            case 2 -> {
                String[] g = names(h2, m.group(2));
                String[] t = names(h2, m.group(5));
                boolean auto = m.group(3) != null;
                // The cache group becomes an ordinary H2 table plus a catalog row. Nothing is
                // loaded from or refreshed by an Oracle database, unlike TimesTen, and an
                // AUTOREFRESH clause is recorded as INCREMENTAL and ON.
                execute(h2, rewrite("CREATE TABLE " + m.group(5) + " " + m.group(6)));
                update(h2, "INSERT INTO SYS.CACHE_GROUP VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", g[0], g[1],
                    m.group(1).trim().replaceAll("\\s+", " ").toUpperCase(), t[0], t[1],
                    auto ? "INCREMENTAL" : null, auto ? Integer.valueOf(m.group(3)) : null,
                    auto ? m.group(4).toUpperCase() : null, auto ? "ON" : null);
            }
            case 3 -> {
                String[] g = names(h2, m.group(1));
                boolean interval = m.group(2).equalsIgnoreCase("INTERVAL");
                Object[] values = interval
                    ? new Object[] {Integer.valueOf(m.group(3)), m.group(4).toUpperCase(), g[0], g[1]}
                    : new Object[] {m.group(3).toUpperCase(), g[0], g[1]};
                // Autorefresh settings only change the catalog row, with no refresh behind them.
                if (update(h2, "UPDATE SYS.CACHE_GROUP SET AUTOREFRESH_" + m.group(2).toUpperCase() + " = ?"
                        + (interval ? ", AUTOREFRESH_UNIT = ?" : "") + " WHERE OWNER = ? AND NAME = ?", values) == 0) {
                    throw new SQLException("Cache group " + g[0] + "." + g[1] + " not found", "42S02");
                }
            }
            default -> {
                String[] t = names(h2, m.group(1));
                // The log is an empty table named MLOG$_ plus the table name, holding the key
                // columns, or M_ROW$$ for WITH ROWID. No change to the master table is ever
                // recorded in it.
                String log = quote(t[0]) + "." + quote("MLOG$_" + t[1]);
                String columns = m.group(3);
                if (columns == null && m.group(2) != null && m.group(2).equalsIgnoreCase("ROWID")) {
                    execute(h2, "CREATE TABLE " + log + " (\"M_ROW$$\" VARCHAR(18))");
                    return;
                } else if (columns == null) {
                    TreeMap<Integer, String> key = new TreeMap<>();
                    try (ResultSet rs = h2.getMetaData().getPrimaryKeys(null, t[0], t[1])) {
                        while (rs.next()) {
                            key.put(rs.getInt("KEY_SEQ"), quote(rs.getString("COLUMN_NAME")));
                        }
                    }
                    if (key.isEmpty()) {
                        throw new SQLException("Table " + t[0] + "." + t[1] + " has no primary key", "42000");
                    }
                    columns = String.join(", ", key.values());
                }
                execute(h2, "CREATE TABLE " + log + " AS SELECT " + columns + " FROM " + quote(t[0]) + "."
                    + quote(t[1]) + " WHERE 1 = 0");
            }
        }
    }

    /** The _ROWID_ of the row that insert has just added to table, as text. */
    static String newRowid(Connection h2, PreparedStatement insert, String table) throws SQLException {
        // The rowid is H2's _ROWID_ as text, looked up by the insert's generated keys or, when
        // there are none, taken as the table's largest, where TimesTen returns the inserted row's
        // own ROWID.
        StringBuilder sql = new StringBuilder("SELECT MAX(_ROWID_) FROM ").append(table);
        List<Object> keys = new ArrayList<>();
        try (ResultSet rs = insert.getGeneratedKeys()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount() && (i > 1 || rs.next()); i++) {
                sql.append(i == 1 ? " WHERE " : " AND ").append(quote(md.getColumnName(i))).append(" = ?");
                keys.add(rs.getObject(i));
            }
        }
        try (PreparedStatement ps = prepare(h2, sql.toString(), keys.toArray()); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The schema of the user's own objects. */
    static String createSchema(String user) {
        return "CREATE SCHEMA " + quote(user) + " AUTHORIZATION " + quote(user);
    }

    private static String[] names(Connection h2, String qualified) throws SQLException {
        Matcher m = Pattern.compile(NAME).matcher(qualified);
        List<String> parts = new ArrayList<>();
        while (m.find()) {
            parts.add(unquote(m.group()));
        }
        if (parts.size() == 1) {
            parts.add(0, h2.getSchema());
        }
        return parts.toArray(new String[0]);
    }

    private static String unquote(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static PreparedStatement prepare(Connection h2, String sql, Object... values) throws SQLException {
        PreparedStatement ps = h2.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    private static int update(Connection h2, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = prepare(h2, sql, values)) {
            return ps.executeUpdate();
        }
    }

    private static void execute(Connection h2, String sql) throws SQLException {
        try (Statement st = h2.createStatement()) {
            st.execute(sql);
        }
    }
}
