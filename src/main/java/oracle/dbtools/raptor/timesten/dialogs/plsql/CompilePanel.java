/*
 * Builds a dialog panel that runs a query for PL/SQL objects, shows each row as OWNER.NAME (TYPE)
 * in a scrolling list, and turns the same rows into one ALTER ... COMPILE statement per object
 * when the dialog asks for its statements. Subclasses supply the SQL and its bind parameters. Each
 * row array keeps the select order type, owner, name, and both the list text and the statements
 * index by that order.
 */
package oracle.dbtools.raptor.timesten.dialogs.plsql;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;

import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTPanel;
import oracle.dbtools.raptor.utils.DBObject;

/** Lists the PL/SQL objects (type, owner, name) that a query gives and compiles each. */
abstract class CompilePanel extends TTPanel {
    static final String PLSQL_TYPES = " IN ('PROCEDURE', 'FUNCTION', 'PACKAGE')";
    static final String SCHEMA_OBJECTS = "SELECT OBJECT_TYPE, OWNER, OBJECT_NAME FROM SYS.ALL_OBJECTS"
            + " WHERE OWNER = ? AND OBJECT_TYPE" + PLSQL_TYPES;
    /**
     * Sorts by owner, then name, then type, which are select columns 2, 3 and 1.
     */
    static final String ORDER = " ORDER BY 2, 3, 1";

    private final List<String[]> objects;

    CompilePanel(DBObject node, String sql, String... params) {
        objects = query(node.getConnection(), sql, params);
        String[] shown = new String[objects.size()];
        for (int i = 0; i < shown.length; i++) {
            String[] o = objects.get(i);
            shown[i] = o[1] + "." + o[2] + " (" + o[0] + ")";
        }
        addRow(Messages.getString("CompilePanel.objects"), new JScrollPane(new JList<>(shown)));
    }

    @Override
    public List<String> getStatements() {
        List<String> sql = new ArrayList<>();
        for (String[] o : objects) {
            sql.add("ALTER " + o[0] + " " + quote(o[1], o[2]) + " COMPILE");
        }
        return sql;
    }
}
