// Stand-in for the host IDE: the background task runner. A task runs at once in the calling
// thread, since callers may hold the connection's lock that the task needs.
package oracle.dbtools.raptor.backgroundTask;

public final class RaptorTaskManager {
    private static final RaptorTaskManager INSTANCE = new RaptorTaskManager();

    public static RaptorTaskManager getInstance() {
        return INSTANCE;
    }

    public void addTask(Runnable task) {
        task.run();
    }
}
