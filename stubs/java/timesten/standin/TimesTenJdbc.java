// Stand-in for the TimesTen JDBC driver's objects: proxies around H2's that rewrite SQL, wrap errors and give the URL.
package timesten.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;

final class TimesTenJdbc implements InvocationHandler {
    private static final List<Class<?>> WRAPPED = List.of(Statement.class, PreparedStatement.class,
        CallableStatement.class, ResultSet.class, DatabaseMetaData.class);

    private final Object target;
    private final TimesTenJdbc conn;
    private final String url;
    private Connection self;
    private Matcher command;
    private String insertTable;
    private String rowid;

    private TimesTenJdbc(Object target, TimesTenJdbc conn, String url) {
        this.target = target;
        this.conn = conn == null ? this : conn;
        this.url = url;
    }

    static Connection connection(Connection h2, String url) {
        TimesTenJdbc handler = new TimesTenJdbc(h2, null, url);
        handler.self = (Connection) handler.proxy(Connection.class, handler);
        return handler.self;
    }

    private Object proxy(Class<?> type, TimesTenJdbc handler) {
        return Proxy.newProxyInstance(TimesTenJdbc.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private TimesTenJdbc child(Object target) {
        return new TimesTenJdbc(target, conn, url);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return call(proxy, method, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof SQLException ? TimesTenDriver.wrap((SQLException) cause) : cause;
        } catch (SQLException e) {
            throw TimesTenDriver.wrap(e);
        }
    }

    private Object call(Object proxy, Method method, Object[] args) throws Exception {
        String name = method.getName();
        Object arg = args == null || args.length == 0 ? null : args[0];
        String sql = arg instanceof String ? (String) arg : null;
        Connection h2 = (Connection) conn.target;
        boolean run = name.equals("execute") || name.equals("executeUpdate");
        Matcher matched = sql == null ? command : run || name.startsWith("prepare") ? TimesTenSql.command(sql) : null;
        if (name.equals("equals")) {
            return proxy == arg;
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (name.equals("getConnection")) {
            return conn.self;
        } else if (name.equals("getURL") && target instanceof DatabaseMetaData) {
            return url;
        } else if (insertTable != null && name.equals("registerOutParameter")) {
            return null;
        } else if (insertTable != null && name.equals("getString")) {
            return rowid;
        } else if (insertTable != null && run) {
            PreparedStatement insert = (PreparedStatement) target;
            int count = insert.executeUpdate();
            rowid = TimesTenSql.newRowid(h2, insert, insertTable);
            return name.equals("execute") ? (Object) false : (Object) count;
        } else if (run && matched != null) {
            TimesTenSql.run(h2, matched);
            return name.equals("execute") ? (Object) false : (Object) 0;
        } else if (sql != null && target instanceof Statement
                && (name.startsWith("execute") || name.equals("addBatch"))) {
            args[0] = TimesTenSql.rewrite(sql);
        } else if (sql != null && (name.equals("prepareStatement") || name.equals("prepareCall"))) {
            // Only a PL/SQL block holding one INSERT ... RETURNING ROWID INTO is emulated.
            // registerOutParameter is ignored, and getString returns the new rowid for any index,
            // while TimesTen runs any PL/SQL block.
            Matcher insert = TimesTenSql.INSERT_CALL.matcher(sql);
            if (name.equals("prepareCall") && insert.matches()) {
                TimesTenJdbc handler = child(h2.prepareStatement(TimesTenSql.rewrite(insert.group(1)),
                    Statement.RETURN_GENERATED_KEYS));
                handler.insertTable = insert.group(2);
                return proxy(CallableStatement.class, handler);
            } else if (matched != null) {
                TimesTenJdbc handler = child(h2.createStatement());
                handler.command = matched;
                return proxy(method.getReturnType(), handler);
            }
            args[0] = TimesTenSql.rewrite(sql);
        }
        Object result = method.invoke(target, args);
        Class<?> type = method.getReturnType();
        return result != null && WRAPPED.contains(type) ? proxy(type, child(result)) : result;
    }
}
