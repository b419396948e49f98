// Stand-in for the host IDE: an export format, with the host's export loop that drives it.
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.dbtools.raptor.utils.DBObject;

public abstract class ResultsFormatter {
    private volatile boolean interrupted;
    private Wrapper wrapper;
    private DBObject dbObject;
    private Writer out;
    private String encoding;
    private String[] columnNames;
    private int[] columnTypes;

    /** The name and file filter serve the host's export dialog, which has no stand-in. */
    public ResultsFormatter(String displayName, String fileFilterLabel, String fileFilterExtension) {
    }

    /**
     * The host's export: start, then startRow, printColumn (0-based index, value from getObject,
     * SQL type from the metadata) for each column and endRow for each row, then end. The writer is
     * expected to write in the given encoding; an interrupt stops before the next row.
     */
    public void export(ResultSet rs, DBObject dbObject, Writer out, String encoding)
            throws IOException, SQLException {
        ResultSetMetaData md = rs.getMetaData();
        columnNames = new String[md.getColumnCount()];
        columnTypes = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = md.getColumnName(i + 1);
            columnTypes[i] = md.getColumnType(i + 1);
        }
        this.wrapper = new Wrapper(rs.getStatement().getConnection());
        this.dbObject = dbObject;
        this.out = out;
        this.encoding = encoding;
        interrupted = false;
        start();
        while (!interrupted && rs.next()) {
            startRow();
            for (int i = 0; i < columnNames.length; i++) {
                printColumn(rs.getObject(i + 1), i, columnTypes[i]);
            }
            endRow();
        }
        end();
    }

    public abstract void start() throws IOException;

    public abstract void startRow() throws IOException;

    public abstract void printColumn(Object value, int columnIndex, int colType) throws IOException;

    public abstract void endRow() throws IOException;

    public abstract void end() throws IOException;

    public void interrupt() {
        interrupted = true;
    }

    /** The value to print for a column value. */
    protected Object getValue(Object value) {
        return value;
    }

    public Wrapper getWrapper() {
        return wrapper;
    }

    public Connection getConnection() {
        return wrapper.getConnection();
    }

    public String getLineTerminator() {
        return "\n";
    }

    protected void write(String s) throws IOException {
        out.write(s);
    }

    public String getEncode() {
        return encoding;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int index) {
        return columnNames[index];
    }

    public int getDataType(int index) {
        return columnTypes[index];
    }

    public Writer getOutWriter() {
        return out;
    }

    public DBObject getDbObject() {
        return dbObject;
    }

    /** The exported result set as the formatters see it: its connection. */
    public static final class Wrapper {
        private final Connection connection;

        private Wrapper(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() {
            return connection;
        }
    }
}
