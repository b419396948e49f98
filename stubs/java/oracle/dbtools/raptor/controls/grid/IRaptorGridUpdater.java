// Stand-in for the host IDE: writes the grid's new, changed and deleted rows to the database.
package oracle.dbtools.raptor.controls.grid;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.javatools.db.DBException;

public interface IRaptorGridUpdater {
    GridCellUpdateInfo cellUpdated(String name, RaptorGridRowModel row, int rowNum, int colNum, Object value);

    int insertRows(String name, List<RaptorGridRowModel> rows, IRaptorTaskProgressUpdater updater,
            List<String> errMsgs) throws SQLException, DBException, ExecutionException;

    int updateRows(String name, List<RaptorGridRowModel> rows, IRaptorTaskProgressUpdater updater,
            List<String> errMsgs) throws SQLException, DBException, ExecutionException;

    int deleteRows(String name, List<RaptorGridRowModel> rows, IRaptorTaskProgressUpdater updater,
            List<String> errMsgs) throws SQLException, DBException, ExecutionException;
}
