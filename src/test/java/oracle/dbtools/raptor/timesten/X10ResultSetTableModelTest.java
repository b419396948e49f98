/*
 * Tests the query result grid model on a three-row table whose second row has a NULL string. It
 * covers row counts, sorting, keeping a caller's connection lock, counting rows for CALL
 * statements, and how advancing a result set reacts to driver errors. A sort is applied by setting
 * a column's sort parameter, refreshing and fetching again.
 */
package oracle.dbtools.raptor.timesten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

import oracle.dbtools.raptor.controls.grid.AbstractResultSetTableModel.ResultSetCondition;
import oracle.dbtools.raptor.controls.grid.GridColumnSortParameter;
import oracle.dbtools.raptor.controls.grid.GridColumnSortParameter.NullsOption;
import oracle.dbtools.raptor.controls.grid.GridColumnSortParameter.SortDir;
import oracle.dbtools.raptor.controls.grid.ResultSetGridCell;
import oracle.dbtools.raptor.utils.Connections;

public class X10ResultSetTableModelTest {
    private static X10ResultSetTableModel query(String db, String sql) throws Exception {
        TestSupport.exec(TestSupport.open(db), "CREATE TABLE T (N INT, S VARCHAR(5))",
                "INSERT INTO T VALUES (1, 'x'), (2, NULL), (3, 'z')");
        X10ResultSetTableModel m = new X10ResultSetTableModel();
        m.open(db, sql, null, null);
        m.fetchRows(Integer.MAX_VALUE);
        return m;
    }

    /**
     * Reads column col of every row fetched after the refresh, so the list reflects the newly set
     * sort parameter.
     */
    private static List<Object> sorted(X10ResultSetTableModel m, int col, SortDir dir, NullsOption nulls)
            throws Exception {
        m.getGridColumns().get(col).setSortParameter(new GridColumnSortParameter(dir, nulls));
        m.refresh();
        m.fetchRows(Integer.MAX_VALUE);
        List<Object> values = new ArrayList<>();
        for (int r = 0; r < m.getRowCount(); r++) {
            values.add(((ResultSetGridCell) m.getValueAt(r, col)).getCellData());
        }
        return values;
    }

    @Test
    public void queryRowsSortedAndCounted() throws Exception {
        // The lower-case SQL with a trailing semicolon still runs and gives all three rows, and a
        // null nulls option is accepted.
        X10ResultSetTableModel m = query("gridQuery", "select n, s from t;");
        assertEquals(3, m.getRowCount());
        assertEquals(List.of(3, 2, 1), sorted(m, 0, SortDir.DESCENDING, null));
        assertEquals(3, m.getTotalRowCount());
    }

    @Test
    public void fetchKeepsTheCallersLock() throws Exception {
        ReentrantLock lock = Connections.getInstance().getLock("gridLock");
        lock.lock();
        try {
            assertEquals(3, query("gridLock", "select n from t").getRowCount());
            // The fetch neither releases a lock the caller already holds nor leaves an extra hold
            // on it.
            assertEquals(1, lock.getHoldCount());
        } finally {
            Connections.getInstance().unlock("gridLock");
        }
    }

    @Test
    public void nullRowsSortedWhereAsked() throws Exception {
        X10ResultSetTableModel m = query("gridNulls", "select n, s from t");
        // NULLS LAST holds in both directions, so the NULL string ends each list.
        assertEquals(Arrays.asList("z", "x", null), sorted(m, 1, SortDir.DESCENDING, NullsOption.LAST));
        assertEquals(Arrays.asList("x", "z", null), sorted(m, 1, SortDir.ASCENDING, NullsOption.LAST));
    }

    @Test
    public void callStatementsCountedByRunningThemInAnyCase() throws Exception {
        X10ResultSetTableModel m = query("gridCall", "call table(x int = (1, 2, 3))");
        // Reopening with a second CALL gives a fresh count of 2, so the total comes from running
        // that statement rather than the earlier one.
        assertEquals(3, m.getTotalRowCount());
        m.open("gridCall", "CALL TABLE(X INT = (4, 5))", null, null);
        assertEquals(2, m.getTotalRowCount());
    }

    private static ResultSet failingNext(SQLException e) {
        // The proxy throws the given exception from every ResultSet method, so the first call the
        // advance makes fails.
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (p, method, args) -> {
                    throw e;
                });
    }

    @Test
    public void advanceResetsOnS1010AndThrowsOtherErrors() throws Exception {
        // SQL state S1010 yields RESET instead of an exception, while any other state, such as
        // 42000, is rethrown as the very same object.
        assertEquals(ResultSetCondition.RESET,
                X10ResultSetTableModel.testAndAdvanceResultSet(failingNext(new SQLException("gone", "S1010"))));
        SQLException other = new SQLException("bad", "42000");
        assertSame(other, assertThrows(SQLException.class,
                () -> X10ResultSetTableModel.testAndAdvanceResultSet(failingNext(other))));
    }
}
