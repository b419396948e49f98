// Stand-in for the host IDE: one grid cell, its value and whether the user changed it.
package oracle.dbtools.raptor.controls.grid;

public class ResultSetGridCell {
    private final String connName;
    private Object data;
    private boolean updated;

    public ResultSetGridCell(Object data, String connName) {
        this.data = data;
        this.connName = connName;
    }

    public Object getCellData() {
        return data;
    }

    public void setCellData(Object data) {
        this.data = data;
        updated = true;
    }

    public boolean isUpdated() {
        return updated;
    }

    public String getDisplayValue(int maxLen) {
        String text = data == null ? "" : data.toString();
        return text.length() > maxLen ? text.substring(0, maxLen) : text;
    }
}
