/*
 * Wraps a TTPanel in a dialog that the constructors build, size and show. OK asks the panel for
 * its statements and runs them in order on one Statement. On failure it shows the scrubbed error
 * and stays open; on success it closes and shows the success text. Panels also call showError when
 * their own queries fail.
 */
package oracle.dbtools.raptor.timesten.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.TTSQLExceptionScrubber;
import oracle.dbtools.raptor.utils.DBObject;

/** Shows a panel with OK and Cancel; OK runs the panel's statements on the object's connection. */
public class TTDialog extends JDialog {

    /**
     * Uses the defaults: not resizable, modal and packed.
     */
    public TTDialog(DBObject dbObject, TTPanel panel, String title, String description, String successMessage) {
        this(dbObject, panel, title, description, successMessage, false, true, null);
    }

    public TTDialog(DBObject dbObject, TTPanel panel, String title, String description, String successMessage,
            boolean resizable, boolean modal, Dimension size) {
        // The connection and the object name used in the success text both come from the node.
        this(dbObject.getConnection(), dbObject.getObjectName(), panel, title, description, successMessage,
                resizable, modal, size);
    }

    /** Builds and shows the dialog; a null size packs it. */
    public TTDialog(Connection conn, String objectName, TTPanel panel, String title, String description,
            String successMessage, boolean resizable, boolean modal, Dimension size) {
        // The dialog has no owner frame; when it is modal, the setVisible call at the end blocks,
        // so the constructor returns only after the dialog has closed.
        super((Frame) null, title, modal);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> run(conn, objectName, panel, successMessage));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JLabel(description), BorderLayout.NORTH);
        content.add(panel, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(resizable);
        if (size == null) {
            pack();
        } else {
            setSize(size);
        }
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Statements run one after another, and the first failure stops the rest while earlier ones
     * have already executed. An input mistake thrown by getStatements is also an SQLException, so
     * it is shown the same way and the dialog stays open.
     */
    private void run(Connection conn, String objectName, TTPanel panel, String successMessage) {
        try (Statement st = conn.createStatement()) {
            for (String sql : panel.getStatements()) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            showError(TTSQLExceptionScrubber.getMessage(e.getMessage()));
            return;
        }
        // The dialog is disposed before the success message appears; #OBJECT_NAME# in that message
        // is replaced by the object name, and the dialog title is reused.
        dispose();
        if (successMessage != null) {
            show(successMessage.replace("#OBJECT_NAME#", objectName), getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static void showError(String message) {
        show(message, Messages.getString("TTDialog.error"), JOptionPane.ERROR_MESSAGE);
    }

    private static void show(String message, String title, int type) {
        JOptionPane.showMessageDialog(null, message, title, type);
    }
}
