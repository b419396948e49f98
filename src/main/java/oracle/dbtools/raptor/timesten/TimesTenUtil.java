package oracle.dbtools.raptor.timesten;

import java.sql.Connection;
import java.sql.SQLException;

public class TimesTenUtil {

    private TimesTenUtil() {
    }

    /**
     * True for a client/server connection, whose URL starts with jdbc:timesten:client:.
     */
    public static boolean isClientServer(Connection conn) throws SQLException {
        return conn.getMetaData().getURL().startsWith("jdbc:timesten:client:");
    }
}
