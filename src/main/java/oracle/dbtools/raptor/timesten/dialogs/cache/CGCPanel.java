/*
 * Collects the settings for a new cache group, with the owner fixed to the node's schema. The
 * interval controls are enabled only while the READONLY type is selected. getStatements validates
 * the required fields and builds a single CREATE statement. The static helpers interval, units and
 * row are shared with CGAutorefreshPanel.
 */
package oracle.dbtools.raptor.timesten.dialogs.cache;

import java.awt.FlowLayout;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTPanel;
import oracle.dbtools.raptor.utils.DBObject;

/** Name, type, autorefresh and root table of a new cache group: CREATE CACHE GROUP. */
public class CGCPanel extends TTPanel {
    private static final String READONLY = "READONLY";

    private final JTextField name = new JTextField(20);
    private final JTextField owner = new JTextField(20);
    private final JComboBox<String> type = new JComboBox<>(
            new String[] {READONLY, "ASYNCHRONOUS WRITETHROUGH", "SYNCHRONOUS WRITETHROUGH", "USERMANAGED"});
    private final JCheckBox dynamic = new JCheckBox(Messages.getString("CGCPanel.dynamic"));
    private final JSpinner interval = interval();
    private final JComboBox<String> unit = units();
    private final JTextField table = new JTextField(20);
    private final JTextArea columns = new JTextArea(8, 40);
    private final JTextField key = new JTextField(20);

    public CGCPanel(DBObject node, String rootTable) {
        owner.setText(node.getSchemaName());
        owner.setEditable(false);
        table.setText(rootTable);
        // The listener runs only when the selection changes; READONLY is the first item, so the
        // interval controls start out enabled.
        type.addActionListener(e -> {
            interval.setEnabled(READONLY.equals(type.getSelectedItem()));
            unit.setEnabled(READONLY.equals(type.getSelectedItem()));
        });
        addRow(Messages.getString("CGCPanel.name"), name);
        addRow(Messages.getString("CGCPanel.owner"), owner);
        addRow(Messages.getString("CGCPanel.type"), type);
        addRow("", dynamic);
        addRow(Messages.getString("CGCPanel.interval"), row(interval, unit));
        addRow(Messages.getString("CGCPanel.table"), table);
        addRow(Messages.getString("CGCPanel.columns"), new JScrollPane(columns));
        addRow(Messages.getString("CGCPanel.key"), key);
    }

    static JSpinner interval() {
        // Starts at 5 with a minimum of 1 and a step of 1.
        return new JSpinner(new SpinnerNumberModel(5, 1, Integer.MAX_VALUE, 1));
    }

    static JComboBox<String> units() {
        JComboBox<String> units = new JComboBox<>(new String[] {"MILLISECONDS", "SECONDS", "MINUTES"});
        units.setSelectedItem("MINUTES");
        return units;
    }

    static JPanel row(JSpinner interval, JComboBox<String> unit) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.add(interval);
        row.add(unit);
        return row;
    }

    @Override
    public List<String> getStatements() throws SQLException {
        // Only the owner is quoted. The group name, table name and column definitions go in as
        // typed (trimmed), so their case and quoting are up to the user.
        String group = quote(owner.getText()) + "." + required(name.getText(), "CGCPanel.nameRequired");
        String root = quote(owner.getText()) + "." + required(table.getText(), "CGCPanel.tableRequired");
        String definitions = required(columns.getText(), "CGCPanel.columnsRequired");
        List<String> keys = new ArrayList<>();
        // Keys are split on commas and blanks are dropped, so " ID, ,CODE" gives ID and CODE; if
        // no key remains, the input is rejected.
        for (String k : key.getText().split(",")) {
            if (!k.trim().isEmpty()) {
                keys.add(k.trim());
            }
        }
        if (keys.isEmpty()) {
            throw mistake("CGCPanel.keyRequired");
        }
        // For example, a dynamic READONLY group G on table T gives CREATE DYNAMIC READONLY CACHE
        // GROUP "ADMIN".G AUTOREFRESH INTERVAL 5 MINUTES FROM "ADMIN".T (defs, PRIMARY KEY (ID)).
        String sql = "CREATE " + (dynamic.isSelected() ? "DYNAMIC " : "") + type.getSelectedItem()
                + " CACHE GROUP " + group;
        // The autorefresh clause is added only for READONLY groups.
        if (READONLY.equals(type.getSelectedItem())) {
            sql += " AUTOREFRESH INTERVAL " + interval.getValue() + " " + unit.getSelectedItem();
        }
        return List.of(sql + " FROM " + root + " (" + definitions + ", PRIMARY KEY (" + String.join(", ", keys) + "))");
    }
}
