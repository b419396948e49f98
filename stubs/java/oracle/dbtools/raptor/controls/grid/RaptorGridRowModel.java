// Stand-in for the host IDE: one grid row as the grid hands it to a grid updater.
package oracle.dbtools.raptor.controls.grid;

import java.util.List;

public class RaptorGridRowModel {
    private final List<ResultSetGridCell> row;
    private final boolean isNew;
    private boolean deleted;
    private String error;

    public RaptorGridRowModel(List<ResultSetGridCell> row, boolean isNew) {
        this.row = row;
        this.isNew = isNew;
    }

    public List<ResultSetGridCell> getRow() {
        return row;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
