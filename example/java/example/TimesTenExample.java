/*
 * Runs one command against a TimesTen database the way the host application would. main reads
 * option pairs and a command name, opens a single JDBC connection and registers it under NAME,
 * then dispatches to a helper. The grid commands (query, table, insert, update, delete, blob) open
 * result-set models by that name, fetch every row and hand rows to the model's inner updater, then
 * print the error count and the model's log. The export, details and action commands call the
 * formatter, the connection-type details and the menu actions directly. Every helper relies on
 * conn having been set by main first.
 */
package example;

import java.awt.Window;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import oracle.dbtools.raptor.controls.grid.AbstractResultSetTableModel;
import oracle.dbtools.raptor.controls.grid.GridColumnSortParameter;
import oracle.dbtools.raptor.controls.grid.GridColumnSortParameter.NullsOption;
import oracle.dbtools.raptor.controls.grid.GridColumnSortParameter.SortDir;
import oracle.dbtools.raptor.controls.grid.RaptorGridRowModel;
import oracle.dbtools.raptor.controls.grid.ResultSetGridCell;
import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.LazyIcon;
import oracle.dbtools.raptor.navigator.model.DBItemInstance;
import oracle.dbtools.raptor.timesten.X10ERSTM;
import oracle.dbtools.raptor.timesten.X10ResultSetTableModel;
import oracle.dbtools.raptor.timesten.connection.TimesTenConnectionTypeDetails;
import oracle.dbtools.raptor.timesten.controls.celleditor.popups.TTVarBinaryEditPanel;
import oracle.dbtools.raptor.timesten.extendedtype.VarBinaryType;
import oracle.dbtools.raptor.timesten.format.TimesTenLoaderFormatter;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.DBObject;

/**
 * The start: does the host's part. It connects through the TimesTen server stand-in, registers the
 * connection, creates the extension's classes the way the host does and runs one command.
 */
public final class TimesTenExample {
    /**
     * The connection name that is registered with Connections and passed to every model, cell,
     * updater and DBObject, so all of them resolve to the same connection.
     */
    private static final String NAME = "example";

    /**
     * Set once in main before any command runs; every helper reads it, and main closes it after
     * the command returns.
     */
    private static Connection conn;

    private TimesTenExample() {
    }

    /**
     * Options must come in pairs before the command, and the loop stops at the first argument that
     * does not start with "--" or has no value after it. For example, "--user X sql select 1"
     * leaves i = 2, so the command is "sql" and a is [select, 1]. A lone "--url" is not consumed
     * as an option and is then rejected as an unknown command.
     */
    public static void main(String[] args) throws Exception {
        String url = "jdbc:timesten:direct:demo";
        String user = "ADMIN";
        String password = "admin";
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            switch (args[i]) {
                case "--url" -> url = args[i + 1];
                case "--user" -> user = args[i + 1];
                case "--password" -> password = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        // When no command is left, only the usage is printed and no connection is opened.
        if (i >= args.length) {
            System.out.println("usage: [--url URL] [--user USER] [--password PASSWORD] COMMAND ARGS...");
            System.out.println("commands: sql, query, table, insert, update, delete, export, details, blob, action");
            return;
        }
        conn = DriverManager.getConnection(url, user, password);
        // Registration must happen before any model is opened, because the models receive only
        // NAME and find the connection through it.
        Connections.getInstance().addConnection(NAME, conn);
        List<String> a = Arrays.asList(args).subList(i + 1, args.length);
        switch (args[i]) {
            case "sql" -> sql(String.join(" ", a));
            case "query" -> query(a.get(0), a.subList(1, a.size()));
            case "table" -> printRows(table(a.get(0), a.subList(1, a.size())));
            case "insert" -> insert(a.get(0), a.subList(1, a.size()));
            case "update" -> update(a.get(0), a.get(1), a.subList(2, a.size()));
            case "delete" -> delete(a.get(0), a.get(1));
            case "export" -> export(a.get(0), Path.of(a.get(1)));
            case "details" -> details(a.get(0));
            case "blob" -> blob(a.get(0), a.get(1), a.get(2));
            // type and object are passed only when there are at least four arguments; with three,
            // both are null.
            case "action" -> action(a.get(0), a.get(1), a.size() > 3 ? a.get(2) : null, a.size() > 3 ? a.get(3) : null);
            default -> throw new IllegalArgumentException("unknown command " + args[i]);
        }
        // This is reached only when the command returns normally; System.exit then ends the
        // process even if Swing threads started by action or blob are still alive.
        conn.close();
        System.exit(0);
    }

    /** A statement, as the host's worksheet runs it. */
    private static void sql(String sql) throws Exception {
        // execute returns true when the statement produced a result set, which is printed with
        // every column read by getString and joined by " | "; otherwise only the update count is
        // printed.
        try (Statement st = conn.createStatement()) {
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.add(rs.getString(c));
                    }
                    System.out.println(String.join(" | ", row));
                }
            } else {
                System.out.println(st.getUpdateCount() + " row(s)");
            }
        }
    }

    /**
     * The model is opened by connection name with the raw SQL, then sorted, printed, and followed
     * by the total row count that the model reports.
     */
    private static void query(String sql, List<String> sorts) throws Exception {
        X10ResultSetTableModel model = new X10ResultSetTableModel();
        model.open(NAME, sql, null, null);
        printRows(sort(model, sorts));
        System.out.println("total rows: " + model.getTotalRowCount());
    }

    /**
     * The table model is opened from a TABLE node built by node(), so the argument must be
     * OWNER.NAME.
     */
    private static X10ERSTM table(String table, List<String> sorts) throws Exception {
        X10ERSTM model = new X10ERSTM();
        model.open(node(table, "TABLE"));
        return sort(model, sorts);
    }

    /** Fetches every row; with sorts (N:ASC|DESC[:FIRST|LAST], N from 1) sets them and fetches again. */
    private static <M extends AbstractResultSetTableModel> M sort(M model, List<String> sorts) throws Exception {
        // All rows are fetched first; when sorts are given, they are set on the columns and the
        // model is refreshed and fetched again. For example, "2:DESC:LAST" sets column index 1 to
        // DESCENDING with NullsOption.LAST. Any direction not starting with "D" means ascending,
        // and an unknown nulls name makes valueOf throw IllegalArgumentException.
        model.fetchRows(Integer.MAX_VALUE);
        if (!sorts.isEmpty()) {
            for (String s : sorts) {
                String[] p = s.split(":");
                model.getGridColumns().get(Integer.parseInt(p[0]) - 1).setSortParameter(new GridColumnSortParameter(
                        p[1].startsWith("D") ? SortDir.DESCENDING : SortDir.ASCENDING,
                        p.length > 2 ? NullsOption.valueOf(p[2]) : null));
            }
            model.refresh();
            model.fetchRows(Integer.MAX_VALUE);
        }
        return model;
    }

    /**
     * Prints a header of column names, then one line per row. Every cell is cast to
     * ResultSetGridCell, so the model must hold cells of that type.
     */
    private static void printRows(AbstractResultSetTableModel model) {
        List<String> names = new ArrayList<>();
        for (int c = 0; c < model.getColumnCount(); c++) {
            names.add(model.getColumnName(c));
        }
        System.out.println(String.join(" | ", names));
        for (int r = 0; r < model.getRowCount(); r++) {
            List<String> row = new ArrayList<>();
            for (int c = 0; c < model.getColumnCount(); c++) {
                row.add(((ResultSetGridCell) model.getValueAt(r, c)).getDisplayValue(Integer.MAX_VALUE));
            }
            System.out.println(String.join(" | ", row));
        }
    }

    /** A new row as the host's grid builds it: one cell a column, the given COL=VALUE texts set. */
    private static void insert(String table, List<String> values) throws Exception {
        // Every cell starts with null data; set then fills only the named columns. The row is
        // built with the flag true here, whereas row() passes false for rows that already exist.
        X10ERSTM model = table(table, List.of());
        List<ResultSetGridCell> cells = new ArrayList<>();
        for (int c = 0; c < model.getColumnCount(); c++) {
            cells.add(new ResultSetGridCell(null, NAME));
        }
        RaptorGridRowModel row = new RaptorGridRowModel(cells, true);
        set(model, row, values);
        // The updater is an inner class of the model, so it is created through model.new. It
        // returns an error count, and the ROWID is read back from the same row afterwards.
        int errors = model.new X10DataTabGridUpdater().insertRows(NAME, List.of(row), null, new ArrayList<>());
        report(model, row, errors);
        System.out.println("new ROWID: " + model.getRowId(row));
    }

    private static void update(String table, String rowId, List<String> values) throws Exception {
        X10ERSTM model = table(table, List.of());
        // The found row wraps the model's own cells, so set changes the data the updater then
        // writes.
        RaptorGridRowModel row = row(model, rowId);
        set(model, row, values);
        report(model, row, model.new X10DataTabGridUpdater().updateRows(NAME, List.of(row), null, new ArrayList<>()));
    }

    private static void delete(String table, String rowId) throws Exception {
        X10ERSTM model = table(table, List.of());
        RaptorGridRowModel row = row(model, rowId);
        report(model, row, model.new X10DataTabGridUpdater().deleteRows(NAME, List.of(row), null, new ArrayList<>()));
    }

    /** The model's own row with that ROWID, as the grid hands it to the updater. */
    private static RaptorGridRowModel row(X10ERSTM model, String rowId) {
        // Scans every row in order, wrapping that row's cells and comparing its ROWID; it throws
        // when no row matches.
        for (int r = 0; r < model.getRowCount(); r++) {
            List<ResultSetGridCell> cells = new ArrayList<>();
            for (int c = 0; c < model.getColumnCount(); c++) {
                cells.add((ResultSetGridCell) model.getValueAt(r, c));
            }
            RaptorGridRowModel row = new RaptorGridRowModel(cells, false);
            if (rowId.equals(model.getRowId(row))) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row with ROWID " + rowId);
    }

    /**
     * Each value has the form COL=VALUE and is split at the first '='. For example, "name=a=b"
     * sets column NAME to "a=b". A text with no '=' makes substring(0, -1) throw. The value is
     * always stored as text.
     */
    private static void set(X10ERSTM model, RaptorGridRowModel row, List<String> values) {
        for (String v : values) {
            int eq = v.indexOf('=');
            int column = model.findColumn(v.substring(0, eq).toUpperCase());
            if (column < 0) {
                throw new IllegalArgumentException("no column " + v.substring(0, eq));
            }
            row.getRow().get(column).setCellData(v.substring(eq + 1));
        }
    }

    /**
     * Prints the error count, plus the row's trimmed error when there is one, then every line of
     * the model's log.
     */
    private static void report(X10ERSTM model, RaptorGridRowModel row, int errors) {
        System.out.println("errors: " + errors + (row.getError() == null ? "" : " (" + row.getError().trim() + ")"));
        model.getLog().forEach(System.out::println);
    }

    /**
     * The node gives the formatter its table name. The writer is closed when the try block ends,
     * so the file is complete before it is read back and printed.
     */
    private static void export(String table, Path file) throws Exception {
        DBObject node = node(table, "TABLE");
        TimesTenLoaderFormatter formatter = new TimesTenLoaderFormatter();
        formatter.setTableName(node.getObjectName());
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + table);
                Writer out = new OutputStreamWriter(Files.newOutputStream(file), StandardCharsets.UTF_8)) {
            formatter.export(rs, node, out, "UTF-8");
        }
        System.out.print(Files.readString(file));
    }

    /**
     * CACHEGROUP is set to the number of cache groups rooted at the table, as text, and the icon
     * check that follows reads this property.
     */
    private static void details(String table) throws Exception {
        DBObject node = node(table, "TABLE");
        TimesTenConnectionTypeDetails details = new TimesTenConnectionTypeDetails();
        DBItemInstance item = new DBItemInstance("TABLE");
        item.setProperty("ConnectionType", "TimesTen");
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM SYS.CACHE_GROUP WHERE ROOT_OWNER = ? AND ROOT_TABLE = ?")) {
            ps.setString(1, node.getSchemaName());
            ps.setString(2, node.getObjectName());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                item.setProperty("CACHEGROUP", rs.getString(1));
            }
        }
        System.out.println("icon: " + (details.getIcon(item) instanceof LazyIcon ? "cached table" : "default"));
        System.out.println("NLS provider: " + details.getNLSProvider(conn).getClass().getSimpleName());
        System.out.println("case-insensitive filters: " + details.getFilterDetails().isSupportsCaseInsensitiveFilters());
        System.out.println("preferred fetch size: " + details.getPreferredFetchSize());
        System.out.println("autocommit: " + details.isSupportsAutocommit());
        // WHERE 1 = 0 returns no rows but still yields the column metadata that the loop prints.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int c = 1; c <= md.getColumnCount(); c++) {
                System.out.println(md.getColumnName(c) + " " + md.getColumnTypeName(c) + " sortable: "
                        + details.isColumnTypeSortable(md.getColumnType(c)));
            }
        }
    }

    /** The popup editor on a VARBINARY cell; on OK the value goes back through the grid updater. */
    private static void blob(String table, String rowId, String column) throws Exception {
        // An existing VarBinaryType value is edited in place of a new one; any other cell content
        // starts an empty value.
        X10ERSTM model = table(table, List.of());
        RaptorGridRowModel row = row(model, rowId);
        ResultSetGridCell cell = row.getRow().get(model.findColumn(column.toUpperCase()));
        VarBinaryType value = cell.getCellData() instanceof VarBinaryType ? (VarBinaryType) cell.getCellData()
                : new VarBinaryType();
        TTVarBinaryEditPanel panel = new TTVarBinaryEditPanel(value);
        if (!panel.showDialog(null, column)) {
            System.out.println("cancelled");
            return;
        }
        Object edited = panel.getValue();
        // A null result from the panel is stored as an empty string. The update then goes through
        // the updater, and LENGTH is queried by ROWID to show what was stored.
        cell.setCellData(edited == null ? "" : edited);
        report(model, row, model.new X10DataTabGridUpdater().updateRows(NAME, List.of(row), null, new ArrayList<>()));
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT LENGTH(\"" + column.toUpperCase() + "\") FROM " + table + " WHERE ROWID = ?")) {
            ps.setString(1, rowId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                System.out.println("new length: " + rs.getString(1));
            }
        }
    }

    /** A menu action of the extension on the node, as the host launches it; ends when none of its windows shows. */
    private static void action(String name, String owner, String type, String object) throws Exception {
        // The class is looked up first in the actions package and then in the cache package. It
        // needs a no-argument constructor and must extend AbstractMenuAction.
        Class<?> actionClass;
        try {
            actionClass = Class.forName("oracle.dbtools.raptor.timesten.dialogs.actions." + name);
        } catch (ClassNotFoundException e) {
            actionClass = Class.forName("oracle.dbtools.raptor.timesten.dialogs.cache." + name);
        }
        AbstractMenuAction action = (AbstractMenuAction) actionClass.getDeclaredConstructor().newInstance();
        action.setDBObject(new DBObject(NAME, owner.toUpperCase(), type, object == null ? null : object.toUpperCase()));
        action.setArgs(null);
        action.launch();
        // Checks every 100 ms, on the Swing event thread through invokeAndWait, whether any window
        // is showing. If launch shows no window, the loop ends after its first check.
        AtomicBoolean showing = new AtomicBoolean(true);
        while (showing.get()) {
            SwingUtilities.invokeAndWait(() -> showing.set(Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing)));
            Thread.sleep(100);
        }
    }

    /** The navigator node of OWNER.NAME. */
    private static DBObject node(String qualified, String type) {
        // "admin.emp" gives owner ADMIN and name EMP; a name with no dot makes p[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] p = qualified.toUpperCase().split("\\.");
        return new DBObject(NAME, p[0], type, p[1]);
    }
}
