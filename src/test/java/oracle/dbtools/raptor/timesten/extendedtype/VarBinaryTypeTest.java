/*
 * Checks that VarBinaryType takes its bytes from a URL and passes them on whole: to a disk stream,
 * through getBinaryStream and getValue, and into a database row found by ROWID. It also checks
 * that a value given to the constructor, with no URL load set, is saved as SQL null. Each database
 * test opens its own connection through TestSupport and builds table T there.
 */
package oracle.dbtools.raptor.timesten.extendedtype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import oracle.dbtools.raptor.timesten.TestSupport;

public class VarBinaryTypeTest {
    /**
     * The last byte is above 0x7F, so it is -2 as a Java byte; in hex the three bytes read 0102fe,
     * which the row check expects.
     */
    private static final byte[] BYTES = {1, 2, (byte) 0xFE};

    @Test
    public void loadsFromFileAndWritesToDisk() throws Exception {
        Path file = Files.createTempFile("vb", ".bin");
        Files.write(file, BYTES);
        VarBinaryType v = new VarBinaryType();
        v.setLoadFromURL(file.toUri().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The disk stream is set before saveToDisk, which writes the value into it; the other
        // arguments of saveToDisk are all null here.
        v.setToDiskStream(out);
        assertTrue(v.saveToDisk(null, null, null, null, false));
        assertArrayEquals(BYTES, out.toByteArray());
        // Once saveToDisk has written the value, getBinaryStream still yields all three bytes.
        assertArrayEquals(BYTES, v.getBinaryStream().readAllBytes());
        Files.delete(file);
    }

    /** A URL whose stream, like a network one, has only its first byte available at a time. */
    private static URL trickling() throws Exception {
        // The handler is passed to the URL constructor, so the trickle scheme needs no registered
        // handler; connect does nothing because getInputStream builds the data itself.
        return new URL(null, "trickle:bytes", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        // The first part holds only byte 0 and the second the other two;
                        // SequenceInputStream answers available() and a single read(byte[]) from
                        // the current part only, so one read yields just the first byte.
                        return new SequenceInputStream(new ByteArrayInputStream(BYTES, 0, 1),
                                new ByteArrayInputStream(BYTES, 1, BYTES.length - 1));
                    }
                };
            }
        });
    }

    @Test
    public void savesWholeLoadedValueToTheRow() throws Exception {
        try (Connection conn = TestSupport.open("varbinaryLoad")) {
            TestSupport.exec(conn, "CREATE TABLE T (ID INT, B VARBINARY(8))", "INSERT INTO T VALUES (1, NULL)");
            VarBinaryType v = new VarBinaryType();
            v.setLoadFromURL(trickling());
            assertArrayEquals(BYTES, v.getValue());
            String rowId = TestSupport.one(conn, "SELECT ROWID FROM T");
            // true means the row was written; the list receives the SQL statements that are run,
            // as the next test shows.
            assertTrue(v.saveToDb(conn, "ADMIN.T", "B", rowId, "ADMIN", false, new ArrayList<>()));
            assertEquals("0102fe", TestSupport.one(conn, "SELECT RAWTOHEX(B) FROM T"));
        }
    }

    @Test
    public void savesNullWhenNothingIsPending() throws Exception {
        try (Connection conn = TestSupport.open("varbinary")) {
            TestSupport.exec(conn, "CREATE TABLE T (ID INT, B VARBINARY(8))", "INSERT INTO T VALUES (1, X'01'), (2, X'02')");
            String rowId = TestSupport.one(conn, "SELECT ROWID FROM T WHERE ID = 1");
            List<String> log = new ArrayList<>();
            // No load is pending, so the UPDATE writes null rather than the bytes given to the
            // constructor.
            assertTrue(new VarBinaryType(BYTES).saveToDb(conn, "ADMIN.T", "B", rowId, "ADMIN", false, log));
            assertEquals(List.of("UPDATE ADMIN.T SET B= null WHERE ROWID='" + rowId + "'"), log);
            // The IDs of null rows sum to 1, so only row 1 changed and row 2 keeps X'02'.
            assertEquals("1", TestSupport.one(conn, "SELECT SUM(ID) FROM T WHERE B IS NULL"));
        }
    }
}
