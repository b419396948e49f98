// Stand-in for the host IDE: a column value that the grid holds as an object of its own (LOBs,
// binary data) and writes to the database or to disk itself.
package oracle.dbtools.raptor.extendedtype;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ExtendedType {
    void setNULL(boolean isNull);

    boolean isSetNULL();

    URL getLoadFromURL();

    void setLoadFromURL(URL url);

    void setToDiskStream(OutputStream out);

    boolean saveToDisk(String csvFieldDelimiter, String csvEncoding, String csvNumberDecimalSeparator,
            String csvNumberGroupingSeparator, boolean isTimesTen10Legacy) throws SQLException, IOException;

    boolean saveToDb(Connection connection, String table, String column, String rowId, String rowScn,
            boolean isBatch, List<String> batchStatements) throws SQLException, IOException;
}
