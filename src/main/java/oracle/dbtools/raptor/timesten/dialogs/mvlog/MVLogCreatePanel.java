/*
 * Lists the table's columns in column order from SYS.ALL_TAB_COLUMNS and offers WITH PRIMARY KEY
 * or WITH ROWID. getStatements builds a single CREATE MATERIALIZED VIEW LOG statement from the
 * choices.
 */
package oracle.dbtools.raptor.timesten.dialogs.mvlog;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;

import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTPanel;
import oracle.dbtools.raptor.utils.DBObject;

/** WITH PRIMARY KEY or WITH ROWID and the columns to log: CREATE MATERIALIZED VIEW LOG. */
public class MVLogCreatePanel extends TTPanel {
    private static final String PRIMARY_KEY = "WITH PRIMARY KEY";
    private static final String ROWID = "WITH ROWID";

    private final String table;
    private final JComboBox<String> with;
    private final JList<String> columns;

    public MVLogCreatePanel(DBObject table, boolean withRowid) {
        this.table = quote(table.getSchemaName(), table.getObjectName());
        // The combo box selects its first item, so withRowid decides which option is preselected.
        with = new JComboBox<>(withRowid ? new String[] {ROWID, PRIMARY_KEY} : new String[] {PRIMARY_KEY, ROWID});
        // If the column query fails, the error is shown and the list is left empty.
        columns = new JList<>(query(table.getConnection(),
                "SELECT COLUMN_NAME FROM SYS.ALL_TAB_COLUMNS WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID",
                table.getSchemaName(), table.getObjectName()).stream().map(r -> r[0]).toArray(String[]::new));
        addRow(Messages.getString("MVLogCreatePanel.with"), with);
        addRow(Messages.getString("MVLogCreatePanel.columns"), new JScrollPane(columns));
    }

    @Override
    public List<String> getStatements() {
        String sql = "CREATE MATERIALIZED VIEW LOG ON " + table + " " + with.getSelectedItem();
        List<String> chosen = columns.getSelectedValuesList();
        // With no columns selected the column list is left out; otherwise, for example, ON "A"."T"
        // WITH ROWID ("C1", "C2").
        if (!chosen.isEmpty()) {
            sql += " (" + quoteAll(chosen) + ")";
        }
        return List.of(sql);
    }
}
