// Stand-in for the host IDE: the progress shown for a running task (its message and age).
package oracle.dbtools.raptor.backgroundTask;

public class RaptorTaskDescriptor {
    private final long startTime = System.currentTimeMillis();
    private volatile String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Milliseconds since the task started. */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
