package oracle.dbtools.raptor.timesten;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import oracle.dbtools.raptor.utils.Connections;

/** Databases through the server stand-in, and the Swing steps that the dialog tests share. */
public final class TestSupport {
    private TestSupport() {
    }

    /** A new in-memory database, opened by the admin user and registered under its name. */
    public static Connection open(String name) throws SQLException {
        return open(name, "jdbc:timesten:direct:mem:" + name, "ADMIN", "admin");
    }

    public static Connection open(String name, String url, String user, String password) throws SQLException {
        Connection conn = DriverManager.getConnection(url, user, password);
        Connections.getInstance().addConnection(name, conn);
        return conn;
    }

    public static void exec(Connection conn, String... sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    /** The first column of the first row as text, or null when there is no row. */
    public static String one(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Runs the step on the event thread, as the host runs actions and cell editors, from a thread of
     * its own that ends with the step, since a modal dialog blocks until it closes. A dialog shown
     * there runs its event loop at once, so every event that the test posts goes to that loop.
     */
    public static Thread launch(Runnable step) {
        Thread t = new Thread(() -> {
            try {
                SwingUtilities.invokeAndWait(step);
            } catch (InterruptedException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Waits up to ten seconds for the launched thread to end. */
    public static void done(Thread t) throws InterruptedException {
        t.join(10000);
        if (t.isAlive()) {
            throw new AssertionError("still running: " + t);
        }
    }

    /** Disposes every window on the event thread. */
    public static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Waits up to ten seconds for a showing dialog whose title or text holds the given words. */
    public static JDialog dialog(String words) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JDialog d = (JDialog) w;
                    if ((d.getTitle() != null && d.getTitle().contains(words)) || text(d).contains(words)) {
                        return d;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showing " + words);
    }

    /** The text of every label, text component and option pane message in the container. */
    public static String text(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                sb.append(((JLabel) child).getText()).append('\n');
            } else if (child instanceof JTextComponent) {
                sb.append(((JTextComponent) child).getText()).append('\n');
            } else if (child instanceof JOptionPane) {
                sb.append(((JOptionPane) child).getMessage()).append('\n');
            }
            if (child instanceof Container) {
                sb.append(text((Container) child));
            }
        }
        return sb.toString();
    }

    /** Clicks the first button with this text, on the event thread, without waiting for what it opens. */
    public static void press(Container c, String buttonText) {
        AbstractButton b = find(c, AbstractButton.class, buttonText);
        if (b == null) {
            throw new AssertionError("no button " + buttonText);
        }
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The first component of the type, with this text where one is given. */
    public static <T extends Component> T find(Container c, Class<T> type, String buttonText) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (buttonText == null
                    || (child instanceof AbstractButton && buttonText.equals(((AbstractButton) child).getText())))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, buttonText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
