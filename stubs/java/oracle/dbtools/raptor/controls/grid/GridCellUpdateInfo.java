// Stand-in for the host IDE: what a grid updater says about a cell edit (no content is read).
package oracle.dbtools.raptor.controls.grid;

public class GridCellUpdateInfo {
}
