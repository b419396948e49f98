/*
 * Shows a modal dialog that either creates a database user or changes how an existing one
 * authenticates, choosing create or edit by whether a user name is given. The inner panel holds
 * the form. When the dialog asks, it checks the input and turns it into a single CREATE USER or
 * ALTER USER statement, identified externally or by the typed password.
 */
package oracle.dbtools.raptor.timesten.dialogs.user;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.timesten.dialogs.TTPanel;

/** Creates a user, or changes how an existing one is identified. */
public class TTUserDialog {

    /** A modal dialog: a null name creates a user, else it edits that user. */
    public void showDialog(Connection conn, String userName, boolean isExternalUser) {
        // The mode selects both message keys, for example TTUserDialog.createTitle or
        // TTUserDialog.editDesc.
        String mode = userName == null ? "create" : "edit";
        new TTDialog(conn, userName, new UserPanel(userName, isExternalUser),
                Messages.getString("TTUserDialog." + mode + "Title"), Messages.getString("TTUserDialog." + mode + "Desc"),
                null, false, true, null);
    }

    private static final class UserPanel extends TTPanel {
        private final boolean create;
        private final JTextField name = new JTextField(20);
        private final JCheckBox external = new JCheckBox(Messages.getString("TTUserDialog.external"));
        private final JPasswordField password = new JPasswordField(20);
        private final JPasswordField confirm = new JPasswordField(20);

        UserPanel(String userName, boolean isExternalUser) {
            create = userName == null;
            name.setText(userName);
            name.setEditable(create);
            // The listener is added before the checkbox is set, so opening the form for an
            // external user ticks the box and disables both password fields at once.
            external.addItemListener(e -> {
                password.setEnabled(!external.isSelected());
                confirm.setEnabled(!external.isSelected());
            });
            external.setSelected(isExternalUser);
            addRow(Messages.getString("TTUserDialog.name"), name);
            addRow("", external);
            addRow(Messages.getString("TTUserDialog.password"), password);
            addRow(Messages.getString("TTUserDialog.confirm"), confirm);
        }

        @Override
        public List<String> getStatements() throws SQLException {
            String typed = required(name.getText(), "TTUserDialog.nameRequired");
            // A new user's name goes in unquoted, so a typed bob becomes BOB in the catalog; an
            // existing user's name is passed through quote.
            String user = create ? typed : quote(typed);
            String how = "IDENTIFIED EXTERNALLY";
            if (!external.isSelected()) {
                // The checks run in order: an empty password is refused before the confirmation is
                // compared, and each failure throws, so no statement is returned.
                String pw = new String(password.getPassword());
                if (pw.isEmpty()) {
                    throw mistake("TTUserDialog.passwordRequired");
                }
                if (!pw.equals(new String(confirm.getPassword()))) {
                    throw mistake("TTUserDialog.passwordMismatch");
                }
                how = "IDENTIFIED BY " + quote(pw);
            }
            return List.of((create ? "CREATE USER " : "ALTER USER ") + user + " " + how);
        }
    }
}
