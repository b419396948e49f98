// Stand-in for the host IDE: the read-only grid model of a query's rows.
package oracle.dbtools.raptor.controls.grid;

import java.util.List;
import java.util.Map;

public abstract class ResultSetTableModel extends AbstractResultSetTableModel {
    /** Host side: shows the rows of sql on the named connection, with positional or named binds. */
    public void open(String connectionName, String sql, List<?> bindList, Map<String, ?> bindMap) {
        reset();
        _connName = connectionName;
        _sql = sql;
        _rstmsql = new RSTMSql(sql);
        _bindList = bindList;
        _bindMap = bindMap;
    }

    /** Names the table the rows come from; the host's initial filters are not kept here. */
    protected void init(String tablename, String schemaName, List<String> initialFilters,
            Map<String, String> initialFiltersDisplay) {
        _tablename = tablename;
        _schemaName = schemaName;
    }
}
