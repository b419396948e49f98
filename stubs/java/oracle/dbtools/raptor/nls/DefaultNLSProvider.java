// Stand-in for the host IDE: the NLS (date, number and character set) settings of a connection.
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

public class DefaultNLSProvider {
    protected final Connection connection;

    public DefaultNLSProvider(Connection connection) {
        this.connection = connection;
    }
}
