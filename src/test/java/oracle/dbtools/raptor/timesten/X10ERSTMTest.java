/*
 * Tests the editable table grid model against an in-memory database. It checks the query and
 * columns the model builds for a table, then drives the grid updater's insert, update and delete.
 * The tests compare the returned failure counts, the errors on each row, the stored values and the
 * logged SQL. Rows are built the way the grid hands them over, either from cells the model fetched
 * or as new rows of empty cells, and they are edited directly before the updater runs.
 */
package oracle.dbtools.raptor.timesten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

import oracle.dbtools.raptor.ConnectionArb;
import oracle.dbtools.raptor.controls.grid.RaptorGridRowModel;
import oracle.dbtools.raptor.controls.grid.ResultSetGridCell;
import oracle.dbtools.raptor.controls.grid.ResultSetGridColumn;
import oracle.dbtools.raptor.timesten.extendedtype.VarBinaryType;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.DBObject;

public class X10ERSTMTest {
    private Connection conn;
    private X10ERSTM model;
    private X10ERSTM.X10DataTabGridUpdater updater;

    /**
     * Table T has a default on NAME, a DATE column and a VARBINARY column, and its second row has
     * a NULL date and NULL bytes.
     */
    private void open(String db) throws Exception {
        conn = TestSupport.open(db);
        TestSupport.exec(conn, "CREATE TABLE T (ID INT, NAME VARCHAR(9) DEFAULT 'dflt', D DATE, B VARBINARY(9))",
                "INSERT INTO T VALUES (1, 'a', DATE '-0044-03-15', X'0102'), (2, 'b', NULL, NULL)");
        use(db, "T");
    }

    /**
     * Fetches every row, so getValueAt can reach any of them; the updater is an inner instance
     * bound to this model.
     */
    private void use(String db, String table) throws Exception {
        model = new X10ERSTM();
        model.open(new DBObject(db, "ADMIN", "TABLE", table));
        model.fetchRows(Integer.MAX_VALUE);
        updater = model.new X10DataTabGridUpdater();
    }

    /** The model's own row r as the grid hands it over, or a new row of empty cells for -1. */
    private RaptorGridRowModel row(int r) {
        List<ResultSetGridCell> cells = new ArrayList<>();
        for (int c = 0; c < model.getColumnCount(); c++) {
            cells.add(r < 0 ? new ResultSetGridCell(null, null) : (ResultSetGridCell) model.getValueAt(r, c));
        }
        return new RaptorGridRowModel(cells, r < 0);
    }

    private String one(String sql) throws Exception {
        return TestSupport.one(conn, sql);
    }

    @Test
    public void browseTable() throws Exception {
        open("gridBrowse");
        // The model selects ROWID under an alias first, so cell 0 is the rowid and the table
        // columns start at 1, which is why the edits below use indices 1 to 4.
        assertEquals("SELECT ROWID rowid_alias, \"ID\", \"NAME\", \"D\", \"B\" FROM ADMIN.T", model.getModifiedSql());
        assertEquals(List.of("ID", "NAME", "D", "B"), model.getEditableColNames());
        List<ResultSetGridCell> first = row(0).getRow();
        // Pins the exact text shown for a date before year one, which differs from the literal
        // that was inserted.
        assertEquals("-0045-03-17 00:00:00.0", first.get(3).getCellData());
        assertArrayEquals(new byte[] {1, 2}, ((VarBinaryType) first.get(4).getCellData()).getValue());
    }

    @Test
    public void insertRowsSetsRowidAndDefaults() throws Exception {
        open("gridInsert");
        RaptorGridRowModel filled = row(-1);
        filled.getRow().get(1).setCellData("3");
        filled.getRow().get(2).setCellData("it's");
        // The second new row is untouched, is inserted with every column DEFAULT and counts as a
        // success, so its NAME gets 'dflt' and its ID is NULL. The first row lists only its set
        // columns and doubles the quote in it's.
        assertEquals(0, updater.insertRows("gridInsert", List.of(filled, row(-1)), null, new ArrayList<>()));
        assertEquals("it's", one("SELECT NAME FROM T WHERE ID = 3"));
        assertEquals(one("SELECT ROWID FROM T WHERE ID = 3"), model.getRowId(filled));
        assertEquals("dflt", one("SELECT NAME FROM T WHERE ID IS NULL"));
        assertEquals(List.of("INSERT INTO ADMIN.T (\"ID\", \"NAME\") VALUES ('3', 'it''s')",
                "INSERT INTO ADMIN.T VALUES (DEFAULT, DEFAULT, DEFAULT, DEFAULT)"), model.getLog());
    }

    @Test
    public void insertRowsGoesOnPastDeletedAndLobRows() throws Exception {
        // B's check allows fewer than two bytes, so loading the two-byte file into B is what
        // fails. The expected listing shows row 1 with A loaded and B empty, row 2 with no LOBs,
        // and nothing from the deleted entry.
        conn = TestSupport.open("gridInsertLob");
        TestSupport.exec(conn, "CREATE TABLE L (ID INT, A BLOB, B BLOB CHECK (OCTET_LENGTH(B) < 2))");
        use("gridInsertLob", "L");
        Path file = Files.write(Files.createTempFile("doc", ".bin"), new byte[] {5, 6});
        RaptorGridRowModel deleted = row(-1);
        deleted.setDeleted(true);
        RaptorGridRowModel lobs = row(-1);
        lobs.getRow().get(1).setCellData("1");
        for (int c = 2; c <= 3; c++) {
            VarBinaryType doc = new VarBinaryType();
            doc.setLoadFromURL(file.toUri().toURL());
            lobs.getRow().get(c).setCellData(doc);
        }
        RaptorGridRowModel plain = row(-1);
        plain.getRow().get(1).setCellData("2");
        assertEquals(1, updater.insertRows("gridInsertLob", List.of(deleted, lobs, plain), null, new ArrayList<>()));
        assertEquals("1:0506: 2::", one("SELECT LISTAGG(ID || ':' || RAWTOHEX(A) || ':' || RAWTOHEX(B), ' ')"
                + " WITHIN GROUP (ORDER BY ID) FROM L"));
        Files.delete(file);
    }

    @Test
    public void updateRowsSetsChangedCellsOnly() throws Exception {
        open("gridUpdate");
        RaptorGridRowModel kept = row(0);
        RaptorGridRowModel gone = row(1);
        // Changing the data after the rows were read leaves row 0 with a stale ID and removes row
        // 1. The update still reaches the first row and reports the vanished one with the update
        // error.
        TestSupport.exec(conn, "UPDATE T SET ID = 9 WHERE ID = 1", "DELETE FROM T WHERE ID = 2");
        kept.getRow().get(2).setCellData("new");
        kept.getRow().get(3).setCellData("");
        kept.getRow().get(4).setCellData(new VarBinaryType(new byte[] {7, 8, 9}));
        gone.getRow().get(2).setCellData("c");
        assertEquals(1, updater.updateRows("gridUpdate", List.of(kept, gone), null, new ArrayList<>()));
        // The ID stays 9 because only changed cells are written, not the stale 1 the grid still
        // holds; the empty string sets the date to NULL.
        assertEquals("9 new", one("SELECT ID || ' ' || NAME FROM T"));
        assertNull(one("SELECT D FROM T"));
        assertEquals("070809", one("SELECT RAWTOHEX(B) FROM T"));
        assertNull(kept.getError());
        assertEquals(ConnectionArb.getString("EDITRSM_UPDATE_ERR") + System.lineSeparator(), gone.getError());
    }

    @Test
    public void updateRowsNamesTheColumnOfABadNumber() throws Exception {
        open("gridUpdateNumber");
        // Setting column 1's type to NUMERIC makes the updater treat the text as a number, so the
        // malformed value fails with a format error that names the column.
        model.getGridColumns().set(1, new ResultSetGridColumn("ID", "ID", Types.NUMERIC, "NUMBER"));
        RaptorGridRowModel bad = row(0);
        bad.getRow().get(1).setCellData("1.2.3f");
        assertEquals(1, updater.updateRows("gridUpdateNumber", List.of(bad), null, new ArrayList<>()));
        assertEquals(MessageFormat.format(ConnectionArb.getString("EDITRSM_FORMAT_ERR"), "ID"), bad.getError());
    }

    @Test
    public void fetchOfMissingTableFailsKeepingTheCallersLock() throws Exception {
        TestSupport.open("gridMissing");
        // The test takes the connection's lock itself, as a caller would, and checks that the
        // failed fetch leaves the hold count at one.
        ReentrantLock lock = Connections.getInstance().getLock("gridMissing");
        lock.lock();
        try {
            model = new X10ERSTM();
            model.open(new DBObject("gridMissing", "ADMIN", "TABLE", "NOPE"));
            ExecutionException e = assertThrows(ExecutionException.class, () -> model.fetchRows(10));
            assertTrue(e.getMessage(), e.getMessage().contains("\"NOPE\" not found"));
            assertEquals(1, lock.getHoldCount());
        } finally {
            Connections.getInstance().unlock("gridMissing");
        }
    }

    @Test
    public void deleteRowsByRowidCountingFailures() throws Exception {
        open("gridDelete");
        RaptorGridRowModel referenced = row(0);
        RaptorGridRowModel gone = row(1);
        // A child row now references ID 1, so deleting row 0 fails on referential integrity, and
        // row 1 is already gone; both count as failures. Once the child is removed, the same
        // delete succeeds.
        TestSupport.exec(conn, "DELETE FROM T WHERE ID = 2", "ALTER TABLE T ADD UNIQUE (ID)",
                "CREATE TABLE C (P INT REFERENCES T (ID))", "INSERT INTO C VALUES (1)");
        assertEquals(2, updater.deleteRows("gridDelete", List.of(referenced, gone), null, new ArrayList<>()));
        assertEquals("1", one("SELECT COUNT(*) FROM T"));
        assertTrue(referenced.getError(), referenced.getError().contains("Referential integrity"));
        assertEquals(ConnectionArb.getString("EDITRSM_DELETE_ERR") + System.lineSeparator(), gone.getError());
        TestSupport.exec(conn, "DELETE FROM C");
        assertEquals(0, updater.deleteRows("gridDelete", List.of(row(0)), null, new ArrayList<>()));
        assertEquals("0", one("SELECT COUNT(*) FROM T"));
    }
}
