// Stand-in for the host IDE: what a task reports its progress to; checkCanProceed throws (an
// unchecked exception) once the task is cancelled.
package oracle.dbtools.raptor.backgroundTask;

public interface IRaptorTaskProgressUpdater {
    void checkCanProceed();

    RaptorTaskDescriptor getDescriptor();
}
