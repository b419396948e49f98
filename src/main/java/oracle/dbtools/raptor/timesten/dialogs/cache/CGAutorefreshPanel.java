/*
 * Loads the current autorefresh mode, interval, unit and state of the node's cache group from
 * SYS.CACHE_GROUP into the controls. getStatements then turns the choices into ALTER statements
 * that TTDialog runs in order. The interval controls and their row layout are shared with
 * CGCPanel.
 */
package oracle.dbtools.raptor.timesten.dialogs.cache;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JSpinner;

import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTPanel;
import oracle.dbtools.raptor.utils.DBObject;

/** The autorefresh mode, interval and state of a cache group: ALTER CACHE GROUP ... SET AUTOREFRESH. */
public class CGAutorefreshPanel extends TTPanel {
    private final String group;
    private final JComboBox<String> mode = new JComboBox<>(new String[] {"INCREMENTAL", "FULL"});
    private final JSpinner interval = CGCPanel.interval();
    private final JComboBox<String> unit = CGCPanel.units();
    private final JComboBox<String> state = new JComboBox<>(new String[] {"ON", "OFF", "PAUSED"});

    public CGAutorefreshPanel(DBObject node) {
        // The group name is quoted as "OWNER"."NAME" for use in the statements.
        group = quote(node.getSchemaName(), node.getObjectName());
        for (String[] r : query(node.getConnection(), "SELECT AUTOREFRESH_MODE, AUTOREFRESH_INTERVAL, AUTOREFRESH_UNIT,"
                + " AUTOREFRESH_STATE FROM SYS.CACHE_GROUP WHERE OWNER = ? AND NAME = ?",
                node.getSchemaName(), node.getObjectName())) {
            // A null mode keeps the control defaults. Integer.valueOf throws when the stored
            // interval is not numeric.
            if (r[0] != null) {
                mode.setSelectedItem(r[0]);
                interval.setValue(Integer.valueOf(r[1]));
                unit.setSelectedItem(r[2]);
                state.setSelectedItem(r[3]);
            }
        }
        addRow(Messages.getString("CGAutorefreshPanel.mode"), mode);
        addRow(Messages.getString("CGCPanel.interval"), CGCPanel.row(interval, unit));
        addRow(Messages.getString("CGAutorefreshPanel.state"), state);
    }

    @Override
    public List<String> getStatements() {
        String alter = "ALTER CACHE GROUP " + group + " SET AUTOREFRESH ";
        // Produces three separate statements, for example ALTER CACHE GROUP "A"."G" SET
        // AUTOREFRESH INTERVAL 5 MINUTES for the middle one.
        return List.of(alter + "MODE " + mode.getSelectedItem(),
                alter + "INTERVAL " + interval.getValue() + " " + unit.getSelectedItem(),
                alter + "STATE " + state.getSelectedItem());
    }
}
