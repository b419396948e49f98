// Stand-in for the host IDE: the navigator node (connection, schema, type and name) that menu
// actions and editors work on.
package oracle.dbtools.raptor.utils;

import java.sql.Connection;

public class DBObject {
    private final String connectionName;
    private final String schemaName;
    private final String objectType;
    private final String objectName;

    public DBObject(String connectionName, String schemaName, String objectType, String objectName) {
        this.connectionName = connectionName;
        this.schemaName = schemaName;
        this.objectType = objectType;
        this.objectName = objectName;
    }

    public Connection getConnection() {
        return Connections.getInstance().getConnection(connectionName);
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectName() {
        return objectName;
    }
}
