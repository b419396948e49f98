// Stand-in for the host IDE: the grid model of a table's rows that the user edits. Each row carries
// its ROWID in the ROWID_ALIAS column.
package oracle.dbtools.raptor.controls.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.utils.DBObject;
import oracle.javatools.util.ModelUtil;

public abstract class EditableResultSetTableModel extends AbstractResultSetTableModel {
    private static final String ROWID_ALIAS = "ROWID_ALIAS";

    protected String _expandedSql;
    protected boolean _addRowScnColumn;
    protected boolean _addRowIdColumn = true;
    protected List<String> _skipCols = new ArrayList<>();
    protected List<String> _log = new ArrayList<>();
    protected DBObject _dbObject;
    protected final List<String> DATA_INTEGRITY_COLS = new ArrayList<>();

    /** Host side: shows the rows of the table node. */
    public void open(DBObject table) {
        closeModel();
        init(table.getObjectName(), null, null, null, table);
    }

    /** Host side: the statements the model ran, as plain SQL with literal values. */
    public List<String> getLog() {
        return _log;
    }

    protected void init(String tablename, String where, List<?> colnames, Map<String, ?> binds, DBObject dbo) {
        _dbObject = dbo;
        _connName = dbo.getConnectionName();
        _schemaName = dbo.getSchemaName();
        initTable(tablename, where, colnames, binds);
    }

    protected void init(String tablename, String where, List<?> colnames, Map<String, ?> binds) {
        initTable(tablename, where, colnames, binds);
    }

    private void initTable(String tablename, String where, List<?> colnames, Map<String, ?> binds) {
        _tablename = tablename;
        String cols = colnames == null || colnames.isEmpty() ? "*"
                : colnames.stream().map(String::valueOf).collect(Collectors.joining(", "));
        _sql = "SELECT " + cols + " FROM " + _schemaName + "." + tablename
                + (ModelUtil.hasLength(where) ? " WHERE " + where : "");
        _rstmsql = new RSTMSql(_sql);
        _bindMap = binds;
    }

    protected void setDataIntegrityColumnNames(List<String> names) {
        DATA_INTEGRITY_COLS.clear();
        DATA_INTEGRITY_COLS.addAll(names);
    }

    public List<String> getEditableColNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < getColumnCount(); i++) {
            if (!_skipCols.contains(getColumnName(i))) {
                names.add(getColumnName(i));
            }
        }
        return names;
    }

    /** Closes the result set and forgets rows, columns and the expanded query. */
    public void closeModel() {
        reset();
        _expandedSql = null;
    }

    public int getColumnSqlType(int column) {
        return ((ResultSetGridColumn) getGridColumns().get(column)).getSqlType();
    }

    public String getColumnSqlTypeName(int column) {
        return ((ResultSetGridColumn) getGridColumns().get(column)).getSqlTypeName();
    }

    /** The column of a cell held in the model's rows, null for a cell it does not hold. */
    public ResultSetGridColumn getGridColumnForCell(ResultSetGridCell cell) {
        for (List<ResultSetGridCell> row : _data) {
            for (int i = 0; i < row.size(); i++) {
                if (row.get(i) == cell) {
                    return (ResultSetGridColumn) getGridColumns().get(i);
                }
            }
        }
        return null;
    }

    public String getRowId(RaptorGridRowModel row) {
        int i = rowIdColumn();
        Object rowId = i < 0 ? null : row.getRow().get(i).getCellData();
        return rowId == null ? null : rowId.toString();
    }

    public void setRowId(RaptorGridRowModel row, String rowId) {
        int i = rowIdColumn();
        if (i >= 0) {
            row.getRow().get(i).setCellData(rowId);
        }
    }

    private int rowIdColumn() {
        for (int i = 0; i < getColumnCount(); i++) {
            if (ROWID_ALIAS.equalsIgnoreCase(getColumnName(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The row's SCN: null, as the rows carry no SCN column here. */
    public String getRowScn(RaptorGridRowModel row) {
        return null;
    }

    /** An SQL literal: NULL, or the text in single quotes with its quotes doubled. */
    public String quote(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }
}
