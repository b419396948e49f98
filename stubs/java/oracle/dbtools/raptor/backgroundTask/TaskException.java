// Stand-in for the host IDE: the failure of a background task.
package oracle.dbtools.raptor.backgroundTask;

public class TaskException extends Exception {
    public TaskException(Throwable cause) {
        super(cause);
    }
}
