/*
 * Menu action that opens a TimesTen dialog with a CGAutorefreshPanel for the selected cache group
 * object, titled and described from the CGAutorefresh resource strings.
 */
package oracle.dbtools.raptor.timesten.dialogs.cache;

import java.text.MessageFormat;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.utils.DBObject;

public final class CGAutorefresh extends AbstractMenuAction {

    @Override
    public final void setArgs(String args) {
    }

    @Override
    public void launch() {
        DBObject dbobject = getDBObject();
        // The last argument fills the updated message's {0} placeholder with the literal token
        // #OBJECT_NAME#, which stays in the text as written; the other actions pass null in this
        // position.
        new TTDialog(dbobject,
                new CGAutorefreshPanel(dbobject),
                Messages.getString("CGAutorefresh.autoRefresh"),
                Messages.getString("CGAutorefresh.changesTheAutorefreshAttributesOfCacheGroup"),MessageFormat.format(
                        Messages.getString("CGAutorefresh.cacheGroupHasBeenUpdated"),"#OBJECT_NAME#"));
    }
}
