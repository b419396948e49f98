/*
 * Menu action that opens a TimesTen dialog around a CGCPanel built from the selected object,
 * titled and described from the CGC resource strings.
 */
package oracle.dbtools.raptor.timesten.dialogs.cache;

import java.awt.Dimension;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.utils.DBObject;

public final class CGC extends AbstractMenuAction {

    @Override
    public final void setArgs(String args) {
    }

    @Override
    public void launch() {
        DBObject dbobject = getDBObject();
        // Uses the longer TTDialog form: the panel gets a null second argument, and the dialog
        // gets null, two true flags and a 930 by 600 Dimension.
        new TTDialog(dbobject,
                new CGCPanel(dbobject, null),
                Messages.getString("CGC.createCacheGroup"),
                Messages.getString("CGC.createsACacheGroup"),
                null,
                true,
                true,new Dimension(930, 600));
    }
}
