// Stand-in for the host IDE: the event a background task hands its listeners.
package oracle.dbtools.raptor.backgroundTask;

import java.util.EventObject;

public class RaptorTaskEvent extends EventObject {
    public RaptorTaskEvent(Object source) {
        super(source);
    }
}
