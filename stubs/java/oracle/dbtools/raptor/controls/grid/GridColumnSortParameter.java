// Stand-in for the host IDE: how one grid column is sorted.
package oracle.dbtools.raptor.controls.grid;

public class GridColumnSortParameter {
    public enum SortDir {
        ASCENDING, DESCENDING;

        @Override
        public String toString() {
            return this == ASCENDING ? "ASC" : "DESC";
        }
    }

    public enum NullsOption {
        FIRST, LAST
    }

    private final SortDir sortDir;
    private final NullsOption nullsOption;

    public GridColumnSortParameter(SortDir sortDir, NullsOption nullsOption) {
        this.sortDir = sortDir;
        this.nullsOption = nullsOption;
    }

    public SortDir getSortDir() {
        return sortDir;
    }

    public NullsOption getNullsOption() {
        return nullsOption;
    }
}
