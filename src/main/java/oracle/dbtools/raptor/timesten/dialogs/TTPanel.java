package oracle.dbtools.raptor.timesten.dialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.TTSQLExceptionScrubber;

/** The panel a TTDialog shows: it gives the statements that OK runs. */
public abstract class TTPanel extends JPanel {
    private int nextRow;

    protected TTPanel() {
        super(new GridBagLayout());
    }

    /** The statements to run in order; an input mistake is an SQLException carrying its message. */
    public abstract List<String> getStatements() throws SQLException;

    /** Adds a labelled row; a scroll pane takes the spare height. */
    protected void addRow(String label, JComponent field) {
        boolean grow = field instanceof JScrollPane;
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = nextRow++;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.NORTHWEST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.weighty = grow ? 1 : 0;
        c.fill = grow ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        add(field, c);
    }

    protected static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    protected static String quote(String owner, String name) {
        return quote(owner) + "." + quote(name);
    }

    protected static String quoteAll(List<String> names) {
        return names.stream().map(TTPanel::quote).collect(Collectors.joining(", "));
    }

    protected static SQLException mistake(String key) {
        return new SQLException(Messages.getString(key));
    }

    /** The trimmed text, or the input mistake under the key when it is empty. */
    protected static String required(String text, String key) throws SQLException {
        String t = text.trim();
        if (t.isEmpty()) {
            throw mistake(key);
        }
        return t;
    }

    /** The rows of the query with the parameters bound, as text; a failure is shown and gives no rows. */
    protected static List<String[]> query(Connection conn, String sql, String... params) {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            TTDialog.showError(TTSQLExceptionScrubber.getMessage(e.getMessage()));
            rows.clear();
        }
        return rows;
    }
}
