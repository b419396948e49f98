// Stand-in for the host IDE: the fetch machinery that the query grid model and the table grid
// model share. Rows are fetched in batches from one open result set; columns count from 0.
package oracle.dbtools.raptor.controls.grid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.utils.Connections;
import oracle.javatools.db.DBException;

public abstract class AbstractResultSetTableModel extends AbstractTableModel {
    public enum ResultSetCondition {
        MORE_ROWS, NO_MORE_ROWS, RESET
    }

    protected String _sql;
    protected RSTMSql _rstmsql;
    protected ResultSet _rs;
    protected List<List<ResultSetGridCell>> _data = new ArrayList<>();
    protected String _connName;
    protected String _tablename;
    protected String _schemaName;
    protected boolean _alRowsFetched;
    protected float _fetchTime;
    protected List<?> _bindList;
    protected Map<String, ?> _bindMap;
    private List<GridColumn> _gridColumns;
    private boolean _verticalDisplay;

    protected abstract void fetchNext(int size, IRaptorTaskProgressUpdater status) throws ExecutionException;

    protected abstract PreparedStatement prepareStatement() throws SQLException, DBException;

    protected abstract String getModifiedSql();

    /** Host side: fetches up to count more rows and tells the table's listeners. */
    public void fetchRows(int count) throws ExecutionException {
        fetchNext(count, null);
        fireTableDataChanged();
    }

    /** Host side: the number of rows the query gives in all. */
    public int getTotalRowCount() {
        return findTotalRows(true);
    }

    protected int findTotalRows(boolean recreate) {
        String sql = "SELECT COUNT(1) FROM (\n" + (recreate ? getModifiedSql() : _sql) + "\n) sub1";
        DBUtil db = DBUtil.getInstance(_connName);
        return Integer.parseInt(getBindList() != null ? db.executeReturnOneCol(sql, getBindList())
                : db.executeReturnOneCol(sql, getBindMap()));
    }

    protected ResultSet openResultSet() throws SQLException, DBException {
        ResultSet rs = prepareStatement().executeQuery();
        if (_gridColumns == null) {
            ResultSetMetaData md = rs.getMetaData();
            List<GridColumn> columns = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(new ResultSetGridColumn(md.getColumnName(i), md.getColumnLabel(i), md.getColumnType(i),
                        md.getColumnTypeName(i)));
            }
            _gridColumns = columns;
        }
        return rs;
    }

    protected List<ResultSetGridCell> fetchRowFromResultSet() throws SQLException {
        List<ResultSetGridCell> row = new ArrayList<>();
        for (int i = 1; i <= _rs.getMetaData().getColumnCount(); i++) {
            cacheObjectInARow(row, i, _rs);
        }
        return row;
    }

    protected void cacheObjectInARow(List<ResultSetGridCell> al, int i, ResultSet rs) throws SQLException {
        al.add(new ResultSetGridCell(rs.getObject(i), _connName));
    }

    protected void addRow(List<ResultSetGridCell> row) {
        _data.add(row);
    }

    /** The columns of the result set, kept (with their sort settings) until the model is reset. */
    public List<GridColumn> getGridColumns() {
        return _gridColumns == null ? Collections.emptyList() : _gridColumns;
    }

    /** Closes the result set and drops the rows; the next fetch runs the query again. */
    public void refresh() throws ExecutionException {
        try {
            closeResultSet();
        } catch (SQLException e) {
            throw new ExecutionException(e);
        }
    }

    private void closeResultSet() throws SQLException {
        ResultSet rs = _rs;
        _rs = null;
        _data.clear();
        _alRowsFetched = false;
        if (rs != null) {
            rs.getStatement().close();
        }
    }

    /** Closes the result set and forgets the rows and the columns. */
    protected void reset() {
        try {
            closeResultSet();
        } catch (SQLException e) {
            publishStatusMessage(e.getMessage(), e);
        }
        _gridColumns = null;
        _fetchTime = 0;
    }

    public boolean allRowsFetched() {
        return _alRowsFetched;
    }

    public int getLoadedRowCount() {
        return _data.size();
    }

    public List<?> getBindList() {
        return _bindList;
    }

    public Map<String, ?> getBindMap() {
        return _bindMap;
    }

    public Connection getConnection() throws DBException {
        Connection conn = Connections.getInstance().getConnection(_connName);
        if (conn == null) {
            throw new DBException("No connection named " + _connName);
        }
        return conn;
    }

    public String getConnectionName() {
        return _connName;
    }

    public boolean isVerticalDisplay() {
        return _verticalDisplay;
    }

    /** Vertical display shows each fetched row as one grid row (name, value) per column. */
    public void setVerticalDisplay(boolean verticalDisplay) {
        _verticalDisplay = verticalDisplay;
    }

    /** The host shows this in its status bar; here it goes to the model's logger. */
    protected void publishStatusMessage(String message, Throwable t) {
        Logger.getLogger(getClass().getName()).log(t == null ? Level.INFO : Level.WARNING, message, t);
    }

    @Override
    public int getRowCount() {
        return _data.size();
    }

    @Override
    public int getColumnCount() {
        return getGridColumns().size();
    }

    @Override
    public String getColumnName(int column) {
        return getGridColumns().get(column).getAlias();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return _data.get(row).get(column);
    }
}
