// Stand-in for the host IDE: a grid column built from result set metadata.
package oracle.dbtools.raptor.controls.grid;

public class ResultSetGridColumn extends GridColumn {
    private final int sqlType;
    private final String sqlTypeName;

    public ResultSetGridColumn(String name, String label, int sqlType, String sqlTypeName) {
        super(name, label);
        this.sqlType = sqlType;
        this.sqlTypeName = sqlTypeName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getSqlTypeName() {
        return sqlTypeName;
    }
}
