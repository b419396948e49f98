// Stand-in for the host IDE: a listener told when a background task ends.
package oracle.dbtools.raptor.backgroundTask;

public class RaptorTaskAdapter {
    public void taskFinished(RaptorTaskEvent event) {
    }
}
