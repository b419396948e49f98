// Stand-in for the host IDE: one query read from a query XML file.
package oracle.dbtools.raptor.query;

public class Query {
    private final String sql;

    public Query(String sql) {
        this.sql = sql;
    }

    /** The SQL text, or null when the file has no query with the asked id. */
    public String getSql() {
        return sql;
    }
}
