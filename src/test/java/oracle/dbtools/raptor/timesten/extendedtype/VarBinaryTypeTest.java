package oracle.dbtools.raptor.timesten.extendedtype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import oracle.dbtools.raptor.timesten.TestSupport;

public class VarBinaryTypeTest {
    private static final byte[] BYTES = {1, 2, (byte) 0xFE};

    @Test
    public void loadsFromFileAndWritesToDisk() throws Exception {
        Path file = Files.createTempFile("vb", ".bin");
        Files.write(file, BYTES);
        VarBinaryType v = new VarBinaryType();
        v.setLoadFromURL(file.toUri().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        v.setToDiskStream(out);
        assertTrue(v.saveToDisk(null, null, null, null, false));
        assertArrayEquals(BYTES, out.toByteArray());
        assertArrayEquals(BYTES, v.getBinaryStream().readAllBytes());
        Files.delete(file);
    }

    @Test
    public void savesNullWhenNothingIsPending() throws Exception {
        try (Connection conn = TestSupport.open("varbinary")) {
            TestSupport.exec(conn, "CREATE TABLE T (ID INT, B VARBINARY(8))", "INSERT INTO T VALUES (1, X'01'), (2, X'02')");
            String rowId = TestSupport.one(conn, "SELECT ROWID FROM T WHERE ID = 1");
            List<String> log = new ArrayList<>();
            assertTrue(new VarBinaryType(BYTES).saveToDb(conn, "ADMIN.T", "B", rowId, "ADMIN", false, log));
            assertEquals(List.of("UPDATE ADMIN.T SET B= null WHERE ROWID='" + rowId + "'"), log);
            assertEquals("1", TestSupport.one(conn, "SELECT SUM(ID) FROM T WHERE B IS NULL"));
        }
    }
}
