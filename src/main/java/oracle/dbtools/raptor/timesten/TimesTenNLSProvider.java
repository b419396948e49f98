package oracle.dbtools.raptor.timesten;

import java.sql.Connection;

import oracle.dbtools.raptor.nls.DefaultNLSProvider;

/**
 * The NLS provider of TimesTen connections.
 */
public class TimesTenNLSProvider extends DefaultNLSProvider {

    public TimesTenNLSProvider(Connection conn) {
        super(conn);
    }
}
