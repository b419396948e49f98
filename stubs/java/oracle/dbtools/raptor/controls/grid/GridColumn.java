// Stand-in for the host IDE: a grid column; sorted columns order by the time their sort was set.
package oracle.dbtools.raptor.controls.grid;

public class GridColumn implements Comparable<GridColumn> {
    private static long sortCounter;

    private final String original;
    private final String alias;
    private GridColumnSortParameter sortParameter;
    private long sortSequence;

    public GridColumn(String original, String alias) {
        this.original = original;
        this.alias = alias;
    }

    public String getOriginal() {
        return original;
    }

    public String getAlias() {
        return alias;
    }

    public GridColumnSortParameter getSortParameter() {
        return sortParameter;
    }

    public void setSortParameter(GridColumnSortParameter sortParameter) {
        this.sortParameter = sortParameter;
        synchronized (GridColumn.class) {
            sortSequence = ++sortCounter;
        }
    }

    @Override
    public int compareTo(GridColumn other) {
        return Long.compare(sortSequence, other.sortSequence);
    }
}
