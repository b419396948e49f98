// Stand-in for the host IDE: a background task that runs one database query and keeps its result
// or its failure.
package oracle.dbtools.raptor.backgroundTask.utils;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.TaskException;

public abstract class DatabaseQueryTask<T> implements Runnable {
    private T result;
    private TaskException failure;

    /** The name, run mode and the two display flags only matter to the host's task view. */
    public DatabaseQueryTask(String name, IRaptorTaskRunMode mode, boolean indeterminate, boolean pausable) {
    }

    public abstract String getQuery();

    protected abstract T doWork() throws TaskException;

    @Override
    public void run() {
        getQuery();
        try {
            result = doWork();
        } catch (TaskException e) {
            failure = e;
        }
    }

    public T getResult() throws TaskException {
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
