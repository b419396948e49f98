package oracle.dbtools.raptor.timesten.dialogs.plsql;

import oracle.dbtools.raptor.utils.DBObject;

/** Compiles the invalid PL/SQL objects of the node's schema. */
public class CompileInvalid extends CompilePanel {
    public CompileInvalid(DBObject node) {
        super(node, SCHEMA_OBJECTS + " AND STATUS = 'INVALID'" + ORDER, node.getSchemaName());
    }
}
