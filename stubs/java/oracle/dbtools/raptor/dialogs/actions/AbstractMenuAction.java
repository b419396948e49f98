// Stand-in for the host IDE: a navigator menu action. The host sets the selected node, then calls
// setArgs and launch.
package oracle.dbtools.raptor.dialogs.actions;

import oracle.dbtools.raptor.utils.DBObject;

public abstract class AbstractMenuAction {
    private DBObject dbObject;

    public DBObject getDBObject() {
        return dbObject;
    }

    public void setDBObject(DBObject dbObject) {
        this.dbObject = dbObject;
    }

    public abstract void setArgs(String args);

    public abstract void launch();
}
