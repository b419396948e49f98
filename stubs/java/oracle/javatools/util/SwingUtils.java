// Stand-in for the host IDE's libraries: Swing helpers.
package oracle.javatools.util;

import javax.swing.SwingUtilities;

public final class SwingUtils {
    private SwingUtils() {
    }

    /** Runs the task on the event thread after the events (repaints among them) queued now. */
    public static void invokeAfterRepaint(Runnable task) {
        SwingUtilities.invokeLater(task);
    }
}
