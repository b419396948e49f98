// Stand-in for the host IDE: the registry of open connections by name, one lock a connection.
package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Connections {
    private static final Connections INSTANCE = new Connections();

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public static Connections getInstance() {
        return INSTANCE;
    }

    public void addConnection(String name, Connection conn) {
        connections.put(name, conn);
    }

    public Connection getConnection(String name) {
        return connections.get(name);
    }

    public String getConnectionName(Connection conn) {
        for (Map.Entry<String, Connection> e : connections.entrySet()) {
            if (e.getValue() == conn) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The connection's lock, not taken. */
    public ReentrantLock getLock(String name) {
        return locks.computeIfAbsent(name, n -> new ReentrantLock());
    }

    /** Takes the connection's lock. */
    public boolean getLock(Connection conn) {
        String name = getConnectionName(conn);
        if (name == null) {
            return false;
        }
        getLock(name).lock();
        return true;
    }

    public boolean lock(String name, boolean wait) {
        ReentrantLock lock = getLock(name);
        if (wait) {
            lock.lock();
            return true;
        }
        return lock.tryLock();
    }

    public void unlock(String name) {
        ReentrantLock lock = getLock(name);
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public void unlock(Connection conn) {
        String name = getConnectionName(conn);
        if (name != null) {
            unlock(name);
        }
    }

    public boolean isTimesTen(Connection conn) {
        return urlStartsWith(conn, "jdbc:timesten");
    }

    public boolean isOracle(Connection conn) {
        return urlStartsWith(conn, "jdbc:oracle");
    }

    private static boolean urlStartsWith(Connection conn, String prefix) {
        try {
            return conn != null && conn.getMetaData().getURL().startsWith(prefix);
        } catch (SQLException e) {
            return false;
        }
    }
}
