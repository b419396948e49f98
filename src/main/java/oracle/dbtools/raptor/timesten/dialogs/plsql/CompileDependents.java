/*
 * Lists the distinct type, owner and name of objects in SYS.ALL_DEPENDENCIES that reference the
 * node's owner and name, filtered by PLSQL_TYPES and ordered by ORDER.
 */
package oracle.dbtools.raptor.timesten.dialogs.plsql;

import oracle.dbtools.raptor.utils.DBObject;

/** Compiles the PL/SQL objects that depend on the node. */
public class CompileDependents extends CompilePanel {
    public CompileDependents(DBObject node) {
        super(node, "SELECT DISTINCT TYPE, OWNER, NAME FROM SYS.ALL_DEPENDENCIES"
                + " WHERE REFERENCED_OWNER = ? AND REFERENCED_NAME = ? AND TYPE" + PLSQL_TYPES + ORDER,
                node.getSchemaName(), node.getObjectName());
    }
}
