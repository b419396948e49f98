/*
 * Drives the plugin's menu actions end to end against an in-memory database. Each action is
 * launched on the event thread from its own thread. The test finds the dialog the action opens,
 * fills its controls on the event thread, presses buttons, and then checks the catalog tables or
 * users the statements changed. Input mistakes and server errors appear in an Error message box
 * whose text is checked, and the form stays open afterwards. Every window is disposed after each
 * test, so a leftover dialog cannot be matched by the next one.
 */
package oracle.dbtools.raptor.timesten.dialogs;

import static oracle.dbtools.raptor.timesten.TestSupport.dialog;
import static oracle.dbtools.raptor.timesten.TestSupport.done;
import static oracle.dbtools.raptor.timesten.TestSupport.exec;
import static oracle.dbtools.raptor.timesten.TestSupport.find;
import static oracle.dbtools.raptor.timesten.TestSupport.launch;
import static oracle.dbtools.raptor.timesten.TestSupport.one;
import static oracle.dbtools.raptor.timesten.TestSupport.open;
import static oracle.dbtools.raptor.timesten.TestSupport.press;
import static oracle.dbtools.raptor.timesten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.timesten.TestSupport;
import oracle.dbtools.raptor.timesten.dialogs.actions.TTCompileAll;
import oracle.dbtools.raptor.timesten.dialogs.actions.TTCompileDependents;
import oracle.dbtools.raptor.timesten.dialogs.actions.TTCompileInvalid;
import oracle.dbtools.raptor.timesten.dialogs.actions.TTCreateMVLog;
import oracle.dbtools.raptor.timesten.dialogs.actions.TTCreateUser;
import oracle.dbtools.raptor.timesten.dialogs.actions.TTEditUser;
import oracle.dbtools.raptor.timesten.dialogs.cache.CGAutorefresh;
import oracle.dbtools.raptor.timesten.dialogs.cache.CGC;
import oracle.dbtools.raptor.utils.DBObject;

public class MenuActionsTest {
    @After
    public void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    private static Thread act(AbstractMenuAction action, String conn, String schema, String name) {
        // The object carries the connection name, schema and object name with no type, and the
        // args are cleared before launch.
        action.setDBObject(new DBObject(conn, schema, null, name));
        action.setArgs(null);
        return launch(action::launch);
    }

    /** Presses OK on the message box, waits until it closes and the event thread is done with it; gives its text. */
    private static String ok(String words) throws Exception {
        JDialog box = dialog(words);
        String message = text(box);
        press(box, "OK");
        // Polls for up to ten seconds for the box to close. The empty invokeAndWait then lets the
        // event thread finish handling the click before the next step looks for dialogs.
        for (int i = 0; box.isShowing() && i < 200; i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
        return message;
    }

    private static List<JTextField> fields(Container d) {
        List<JTextField> fields = new ArrayList<>();
        // Collects the text fields that share a parent with the first one found, in their order
        // within that panel; password fields count too, since they are text fields.
        for (Component c : find(d, JTextField.class, null).getParent().getComponents()) {
            if (c instanceof JTextField) {
                fields.add((JTextField) c);
            }
        }
        return fields;
    }

    /** The listed objects, then the catalog's statuses after OK. */
    private static String compile(AbstractMenuAction action, String db, String name, String title) throws Exception {
        Connection c = open(db);
        // In ADMIN, P and K are invalid and F is valid, and there is also an invalid Q owned by
        // OTHER; P, F and Q depend on table T, and K depends on table U.
        exec(c, "INSERT INTO SYS.ALL_OBJECTS VALUES ('ADMIN', 'P', 'PROCEDURE', 'INVALID'),"
                + " ('ADMIN', 'F', 'FUNCTION', 'VALID'), ('ADMIN', 'K', 'PACKAGE', 'INVALID'),"
                + " ('OTHER', 'Q', 'PROCEDURE', 'INVALID')",
                "INSERT INTO SYS.ALL_DEPENDENCIES VALUES ('ADMIN', 'P', 'PROCEDURE', 'ADMIN', 'T', 'TABLE'),"
                + " ('ADMIN', 'F', 'FUNCTION', 'ADMIN', 'T', 'TABLE'), ('OTHER', 'Q', 'PROCEDURE', 'ADMIN', 'T', 'TABLE'),"
                + " ('ADMIN', 'K', 'PACKAGE', 'ADMIN', 'U', 'TABLE')");
        // Launched before the dialog is looked for, since the modal dialog blocks that thread
        // until it closes.
        Thread t = act(action, db, "ADMIN", name);
        JDialog d = dialog(title);
        ListModel<?> listed = find(d, JList.class, null).getModel();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < listed.getSize(); i++) {
            shown.add(listed.getElementAt(i));
        }
        press(d, "OK");
        done(t);
        // One string checks both which objects were offered and which statuses compiling changed.
        return shown + " " + one(c, "SELECT LISTAGG(OWNER || '.' || OBJECT_NAME || '=' || STATUS, ',')"
                + " WITHIN GROUP (ORDER BY OWNER, OBJECT_NAME) FROM SYS.ALL_OBJECTS");
    }

    @Test
    public void compileAllCompilesTheSchemasObjects() throws Exception {
        // Compile All lists ADMIN's objects sorted by name and leaves OTHER.Q invalid.
        assertEquals("[ADMIN.F (FUNCTION), ADMIN.K (PACKAGE), ADMIN.P (PROCEDURE)]"
                + " ADMIN.F=VALID,ADMIN.K=VALID,ADMIN.P=VALID,OTHER.Q=INVALID",
                compile(new TTCompileAll(), "compileAll", null, "Compile All"));
    }

    @Test
    public void compileInvalidCompilesOnlyTheInvalid() throws Exception {
        assertEquals("[ADMIN.K (PACKAGE), ADMIN.P (PROCEDURE)] ADMIN.F=VALID,ADMIN.K=VALID,ADMIN.P=VALID,OTHER.Q=INVALID",
                compile(new TTCompileInvalid(), "compileInvalid", null, "Compile Invalid"));
    }

    @Test
    public void compileDependentsCompilesOnlyTheDependents() throws Exception {
        // Dependents of T cross schemas, so OTHER.Q is compiled while K, which depends on U, stays
        // invalid; this dialog is also titled Compile All.
        assertEquals("[ADMIN.F (FUNCTION), ADMIN.P (PROCEDURE), OTHER.Q (PROCEDURE)]"
                + " ADMIN.F=VALID,ADMIN.K=INVALID,ADMIN.P=VALID,OTHER.Q=VALID",
                compile(new TTCompileDependents(), "compileDependents", "T", "Compile All"));
    }

    @Test
    public void createMVLogLogsTheChosenColumnsAndShowsTheServersError() throws Exception {
        Connection c = open("mvlog");
        exec(c, "CREATE TABLE T (A INT PRIMARY KEY, B INT, C INT)");
        Thread t = act(new TTCreateMVLog(), "mvlog", "ADMIN", "T");
        JDialog d = dialog("Create Materialized View Log");
        // Selecting indices 0 and 2 picks columns A and C, which then make up the log table
        // MLOG$_T.
        SwingUtilities.invokeAndWait(() -> find(d, JList.class, null).setSelectedIndices(new int[] {0, 2}));
        press(d, "OK");
        done(t);
        assertEquals("A,C", one(c, "SELECT LISTAGG(COLUMN_NAME, ',') WITHIN GROUP (ORDER BY COLUMN_ID)"
                + " FROM SYS.ALL_TAB_COLUMNS WHERE OWNER = 'ADMIN' AND TABLE_NAME = 'MLOG$_T'"));
        // A second log on the same table fails on the server; the server's message is shown, and
        // the form stays open until Cancel.
        t = act(new TTCreateMVLog(), "mvlog", "ADMIN", "T");
        JDialog again = dialog("Create Materialized View Log");
        press(again, "OK");
        String error = ok("Error");
        assertTrue(error, error.startsWith("Table \"MLOG$_T\" already exists"));
        // Dismissing the error leaves the form open for another try.
        assertTrue(again.isShowing());
        press(again, "Cancel");
        done(t);
    }

    @Test
    public void createCacheGroupNeedsANameThenCreatesTheGroup() throws Exception {
        Connection c = open("cgc");
        Thread t = act(new CGC(), "cgc", "ADMIN", null);
        JDialog d = dialog("Create Cache Group");
        SwingUtilities.invokeAndWait(() -> {
            // Fields 2 and 3 get the table and key column, but the name in field 0 is left empty,
            // so OK reports the missing name and nothing is created.
            fields(d).get(2).setText("t");
            fields(d).get(3).setText("id");
            find(d, JTextArea.class, null).setText("id int, name varchar(20)");
        });
        press(d, "OK");
        assertTrue(ok("Error").contains("Enter the cache group name."));
        assertTrue(d.isShowing());
        String created = "SELECT COUNT(*) FROM SYS.ALL_TAB_COLUMNS WHERE OWNER = 'ADMIN' AND TABLE_NAME = 'T'";
        assertEquals("0", one(c, created));
        assertEquals("0", one(c, "SELECT COUNT(*) FROM SYS.CACHE_GROUP"));
        SwingUtilities.invokeAndWait(() -> fields(d).get(0).setText("g"));
        press(d, "OK");
        done(t);
        // Once the group is named, it creates table T with its two columns. The expected row shows
        // the defaults the dialog applies: READONLY, incremental autorefresh every 5 minutes,
        // state ON.
        assertEquals("2", one(c, created));
        assertEquals("READONLY ADMIN.T INCREMENTAL 5 MINUTES ON", one(c, "SELECT TYPE || ' ' || ROOT_OWNER || '.' ||"
                + " ROOT_TABLE || ' ' || AUTOREFRESH_MODE || ' ' || AUTOREFRESH_INTERVAL || ' ' || AUTOREFRESH_UNIT"
                + " || ' ' || AUTOREFRESH_STATE FROM SYS.CACHE_GROUP WHERE OWNER = 'ADMIN' AND NAME = 'G'"));
    }

    @Test
    public void autorefreshSetsTheNewValuesAndNamesTheGroup() throws Exception {
        Connection c = open("autorefresh");
        exec(c, "CREATE READONLY CACHE GROUP G AUTOREFRESH INTERVAL 7 SECONDS FROM T (ID INT, PRIMARY KEY (ID))");
        Thread t = act(new CGAutorefresh(), "autorefresh", "ADMIN", "G");
        JDialog d = dialog("Autorefresh");
        SwingUtilities.invokeAndWait(() -> {
            JComboBox<?> mode = find(d, JComboBox.class, null);
            mode.setSelectedItem("FULL");
            find(d, JSpinner.class, null).setValue(30);
            // The state combo box is taken to be the last component in the mode combo box's panel.
            Container panel = mode.getParent();
            ((JComboBox<?>) panel.getComponent(panel.getComponentCount() - 1)).setSelectedItem("PAUSED");
        });
        press(d, "OK");
        // The success message names the group before the action's thread ends.
        assertTrue(ok("has been updated").contains("Cache group G has been updated."));
        done(t);
        assertEquals("FULL 30 SECONDS PAUSED", one(c, "SELECT AUTOREFRESH_MODE || ' ' || AUTOREFRESH_INTERVAL"
                + " || ' ' || AUTOREFRESH_UNIT || ' ' || AUTOREFRESH_STATE FROM SYS.CACHE_GROUP"));
    }

    @Test
    public void createUserNeedsAnAdminOnADirectConnection() throws Exception {
        Connection c = open("createUser");
        Thread t = act(new TTCreateUser(), "createUser", "ADMIN", null);
        JDialog d = dialog("Create User");
        SwingUtilities.invokeAndWait(() -> {
            for (JTextField f : fields(d)) {
                f.setText(f instanceof JPasswordField ? "pw" : "bob");
            }
        });
        press(d, "OK");
        done(t);
        // The typed name bob was used unquoted, so the catalog holds BOB with password
        // authentication.
        assertEquals("PASSWORD", one(c, "SELECT AUTHENTICATION_TYPE FROM SYS.DBA_USERS WHERE USERNAME = 'BOB'"));
        // A second connection as BOB lacks ADMIN, and a client connection as ADMIN is not direct;
        // each gets an error box, and the action ends once it is dismissed.
        open("createUserBob", "jdbc:timesten:direct:mem:createUser", "BOB", "pw");
        t = act(new TTCreateUser(), "createUserBob", "BOB", null);
        assertTrue(ok("Error").contains("Error: the connected user needs the ADMIN privilege."));
        done(t);
        open("createUserClient", "jdbc:timesten:client:mem:createUser", "ADMIN", "admin");
        t = act(new TTCreateUser(), "createUserClient", "ADMIN", null);
        assertTrue(ok("Error").contains("Error: users can only be created on a direct connection."));
        done(t);
    }

    @Test
    public void editUserChangesThePasswordAsAdminOnly() throws Exception {
        Connection c = open("editUser");
        exec(c, "CREATE USER BOB IDENTIFIED BY old", "CREATE USER EXT IDENTIFIED EXTERNALLY");
        Thread t = act(new TTEditUser(), "editUser", "BOB", null);
        JDialog d = dialog("Edit User");
        SwingUtilities.invokeAndWait(() -> {
            // On the edit form the fields are name, password and confirmation, so 1 and 2 are the
            // passwords; connecting as BOB with new proves the change.
            fields(d).get(1).setText("new");
            fields(d).get(2).setText("new");
        });
        press(d, "OK");
        done(t);
        DriverManager.getConnection("jdbc:timesten:direct:mem:editUser", "BOB", "new").close();
        t = act(new TTEditUser(), "editUser", "EXT", null);
        JDialog ext = dialog("Edit User");
        // An externally identified user opens with the checkbox already ticked.
        assertTrue(find(ext, JCheckBox.class, "Identified externally").isSelected());
        press(ext, "Cancel");
        done(t);
        open("editUserBob", "jdbc:timesten:direct:mem:editUser", "BOB", "new");
        t = act(new TTEditUser(), "editUserBob", "EXT", null);
        assertTrue(ok("Error").contains("Error: the connected user needs the ADMIN privilege."));
        done(t);
    }

    @Test
    public void userDialogRefusesInputMistakes() throws Exception {
        Connection c = open("userMistakes");
        Thread t = act(new TTCreateUser(), "userMistakes", "ADMIN", null);
        JDialog d = dialog("Create User");
        // Each step sets name, password and confirmation, then gives the expected error: empty
        // name, empty password, mismatched passwords.
        String[][] steps = {{"", "pw", "pw", "Enter the user name."}, {"AL", "", "", "Enter the password."},
            {"AL", "a", "b", "The passwords do not match."}};
        for (String[] s : steps) {
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < 3; i++) {
                    fields(d).get(i).setText(s[i]);
                }
            });
            press(d, "OK");
            assertTrue(ok("Error").contains(s[3]));
            assertTrue(d.isShowing());
        }
        // No failed attempt created AL; ticking the checkbox then lets OK succeed without a
        // password, giving external authentication.
        assertEquals("0", one(c, "SELECT COUNT(*) FROM SYS.DBA_USERS WHERE USERNAME = 'AL'"));
        SwingUtilities.invokeAndWait(() -> find(d, JCheckBox.class, "Identified externally").setSelected(true));
        press(d, "OK");
        done(t);
        assertEquals("EXTERNAL", one(c, "SELECT AUTHENTICATION_TYPE FROM SYS.DBA_USERS WHERE USERNAME = 'AL'"));
    }
}
