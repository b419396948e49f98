/*
 * Exports table T through TimesTenLoaderFormatter and checks the text. The output has ttBulkCp
 * directive lines, then a comment block naming each column, then comma-separated rows: strings are
 * quoted and escaped, binary is hex in braces and nulls are empty fields. setUp creates one static
 * connection and all tests share it; export resets the table name and writes to a StringWriter.
 * The static date and timestamp converters, byte-to-hex getValue and cleanString escaping are
 * checked on their own.
 */
package oracle.dbtools.raptor.timesten.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dbtools.raptor.timesten.TestSupport;
import oracle.dbtools.raptor.timesten.extendedtype.VarBinaryType;
import oracle.dbtools.raptor.utils.DBObject;

public class TimesTenLoaderFormatterTest {
    private static Connection conn;

    @BeforeClass
    public static void setUp() throws Exception {
        conn = TestSupport.open("fmt");
        // The Java literal stores NAME as a\b"c, so the export has to escape both a backslash and
        // a quote; row 2 is null in every column except ID.
        TestSupport.exec(conn, "CREATE TABLE T (ID INT, NAME VARCHAR2(20), B VARBINARY(4), R ROWID)",
                "INSERT INTO T VALUES (1, 'a\\b\"c', X'0AFF', 'AAAx'), (2, NULL, NULL, NULL)");
    }

    private static String export(TimesTenLoaderFormatter f, String where) throws Exception {
        f.setTableName("T");
        StringWriter out = new StringWriter();
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM T" + where)) {
            // The DBObject names "fmt", the same connection name that setUp passed to
            // TestSupport.open.
            f.export(rs, new DBObject("fmt", "ADMIN", "TABLE", "T"), out, "UTF-8");
        }
        return out.toString();
    }

    @Test
    public void exportsLoaderFile() throws Exception {
        String text = export(new TimesTenLoaderFormatter(), " ORDER BY ID");
        assertTrue(text, text.startsWith("##ttBulkCp:FSEP=,:QUOTES=1\n##ttBulkCp:CHARACTERSET=AL32UTF8\n"
                + "##ttBulkCp:NCHARENCODING=UTF-8\n##ttBulkCp:DATEMODE=TIMESTAMP\n#Generated at : "));
        // The Generated at line holds the export time, so only the text from #end on is compared
        // exactly. Each column line ends in a space after its type; ID and the ROWID come out
        // unquoted, NAME quoted, B as {0AFF}, and row 2 gives three empty fields.
        assertEquals("#end \n# 1. ID INTEGER \n# 2. NAME CHARACTER VARYING \n# 3. B BINARY VARYING \n"
                + "# 4. R ROWID \n1,\"a\\\\b\\\"c\",{0AFF},AAAx\n2,,,\n", text.substring(text.indexOf("#end")));
    }

    @Test
    public void exportsOtherConnectionsWithoutColumnTypes() throws Exception {
        TimesTenLoaderFormatter f = new TimesTenLoaderFormatter();
        f.setTableName("T");
        StringWriter out = new StringWriter();
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:other");
                ResultSet rs = h2.createStatement().executeQuery("SELECT 1 ID, 'x' NAME")) {
            // This DBObject names "other", a connection not opened through TestSupport, and the
            // column lines then have neither a type nor a trailing space.
            f.export(rs, new DBObject("other", "PUBLIC", "TABLE", "T"), out, "UTF-8");
        }
        String text = out.toString();
        assertEquals("#end \n# 1. ID\n# 2. NAME\n1,\"x\"\n", text.substring(text.indexOf("#end")));
    }

    @Test
    public void convertsDatesTimestampsAndBinary() throws Exception {
        assertEquals("2024-03-05", GenericResultsFormatter.convertToOracleDate(java.sql.Date.valueOf("2024-03-05")));
        GregorianCalendar bc = new GregorianCalendar();
        bc.clear();
        // Month 2 is March because months count from 0; with the BC era set, the year prints as
        // -0044, the era year with a minus sign.
        bc.set(44, 2, 15);
        bc.set(GregorianCalendar.ERA, GregorianCalendar.BC);
        assertEquals("-0044-03-15", GenericResultsFormatter.convertToOracleDate(new java.sql.Date(bc.getTimeInMillis())));
        assertEquals("2024-03-05 10:20:05.123",
                GenericResultsFormatter.convertToOracleTimestamp(Timestamp.valueOf("2024-03-05 10:20:05.123"), true));
        // A zero fraction of seconds is dropped, while .123 is kept.
        assertEquals("2024-03-05 10:20:05",
                GenericResultsFormatter.convertToOracleTimestamp(Timestamp.valueOf("2024-03-05 10:20:05"), true));
        TimesTenLoaderFormatter f = new TimesTenLoaderFormatter();
        // An export with no rows runs first, so getValue is called on a formatter that has already
        // exported T.
        export(f, " WHERE 1 = 0");
        // Bytes 10 and -1 are 0x0A and 0xFF: two uppercase hex digits per byte, without the braces
        // that the row output adds.
        assertEquals("0AFF", f.getValue(new byte[] {10, -1}));
        assertEquals("0AFF", f.getValue(new VarBinaryType(new byte[] {10, -1})));
    }

    @Test
    public void cleanStringEscapesBackslashesBeforeQuotes() {
        TimesTenLoaderFormatter f = new TimesTenLoaderFormatter();
        assertEquals("a\\\\b\\\"c", f.cleanString("a\\b\"c"));
        // The input backslash, quote, $1 becomes two backslashes, backslash, quote, $1:
        // backslashes are doubled first and the quote then gets its own backslash, so that new
        // backslash is not doubled; $1 passes through unchanged.
        assertEquals("\\\\\\\"$1", f.cleanString("\\\"$1"));
    }
}
