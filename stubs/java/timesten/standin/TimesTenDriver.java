// Stand-in for the TimesTen server and its JDBC driver: jdbc:timesten:direct|client:DSN over an H2 database.
package timesten.standin;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class TimesTenDriver implements Driver {
    /**
     * Errors keep H2's message, SQL state and error code behind this prefix, where TimesTen
     * reports its own TT error numbers.
     */
    static final String PREFIX = "[TimesTen][TimesTen ODBC Driver]";

    /**
     * Here USER_SYS_PRIVS lists every user. ALL_OBJECTS, ALL_DEPENDENCIES and CACHE_GROUP are
     * plain tables that ordinary DDL leaves untouched, unlike TimesTen's catalog.
     */
    private static final String[] SYS_OBJECTS = {
        "CREATE SCHEMA SYS",
        "CREATE DOMAIN SYS.ROWID AS VARCHAR(18)",
        "CREATE VIEW SYS.USER_SYS_PRIVS AS SELECT USER_NAME USERNAME, 'ADMIN' PRIVILEGE"
            + " FROM INFORMATION_SCHEMA.USERS WHERE IS_ADMIN"
            + " UNION ALL SELECT USER_NAME, 'CREATE SESSION' FROM INFORMATION_SCHEMA.USERS",
        "CREATE VIEW SYS.DBA_USERS AS SELECT USER_NAME USERNAME, CASE WHEN REMARKS = 'EXTERNAL'"
            + " THEN 'EXTERNAL' ELSE 'PASSWORD' END AUTHENTICATION_TYPE FROM INFORMATION_SCHEMA.USERS",
        "CREATE VIEW SYS.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME,"
            + " CASE WHEN DOMAIN_SCHEMA = 'SYS' AND DOMAIN_NAME = 'ROWID' THEN 'ROWID' ELSE DATA_TYPE END DATA_TYPE,"
            + " ORDINAL_POSITION COLUMN_ID FROM INFORMATION_SCHEMA.COLUMNS",
        "CREATE TABLE SYS.ALL_OBJECTS (OWNER VARCHAR, OBJECT_NAME VARCHAR, OBJECT_TYPE VARCHAR,"
            + " STATUS VARCHAR)",
        "CREATE TABLE SYS.ALL_DEPENDENCIES (OWNER VARCHAR, NAME VARCHAR, TYPE VARCHAR,"
            + " REFERENCED_OWNER VARCHAR, REFERENCED_NAME VARCHAR, REFERENCED_TYPE VARCHAR)",
        "CREATE TABLE SYS.CACHE_GROUP (OWNER VARCHAR, NAME VARCHAR, TYPE VARCHAR,"
            + " ROOT_OWNER VARCHAR, ROOT_TABLE VARCHAR, AUTOREFRESH_MODE VARCHAR,"
            + " AUTOREFRESH_INTERVAL INT, AUTOREFRESH_UNIT VARCHAR, AUTOREFRESH_STATE VARCHAR)",
        "GRANT SELECT ON SYS.USER_SYS_PRIVS, SYS.DBA_USERS, SYS.ALL_TAB_COLUMNS, SYS.ALL_OBJECTS,"
            + " SYS.ALL_DEPENDENCIES, SYS.CACHE_GROUP TO PUBLIC"
    };

    static {
        try {
            DriverManager.registerDriver(new TimesTenDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static SQLException wrap(SQLException e) {
        return new SQLException(PREFIX + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith("jdbc:timesten:direct:") || url.startsWith("jdbc:timesten:client:"));
    }

    @Override
    public synchronized Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // The text after direct: or client: names an H2 database file under timesten.standin.dir,
        // or an in-memory one for mem:, where TimesTen reads a DSN=name;attribute=value string.
        String dsn = url.substring(url.indexOf(':', "jdbc:timesten:".length()) + 1);
        String db = dsn.startsWith("mem:") ? dsn
            : new File(System.getProperty("timesten.standin.dir", "target/timesten"), dsn).getAbsolutePath();
        Properties props = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info != null && info.getProperty(key) != null) {
                props.setProperty(key, info.getProperty(key));
            }
        }
        try {
            Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + db + ";MODE=Oracle;DATABASE_TO_UPPER=TRUE;DEFAULT_NULL_ORDERING=HIGH",
                props);
            String user = h2.getMetaData().getUserName();
            try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery(
                    "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'SYS'")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    for (String sql : SYS_OBJECTS) {
                        st.execute(sql);
                    }
                    st.execute(TimesTenSql.createSchema(user));
                }
            }
            // Like TimesTen, unqualified names belong to the user's own schema.
            h2.setSchema(user);
            return TimesTenJdbc.connection(h2, url);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
