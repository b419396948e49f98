package oracle.dbtools.raptor.timesten.dialogs.plsql;

import oracle.dbtools.raptor.utils.DBObject;

/** Compiles every PL/SQL object of the node's schema. */
public class CompileAll extends CompilePanel {
    public CompileAll(DBObject node) {
        super(node, SCHEMA_OBJECTS + ORDER, node.getSchemaName());
    }
}
