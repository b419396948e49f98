// Stand-in for the host IDE: how a background task shows itself.
package oracle.dbtools.raptor.backgroundTask;

public enum IRaptorTaskRunMode {
    NO_GUI
}
