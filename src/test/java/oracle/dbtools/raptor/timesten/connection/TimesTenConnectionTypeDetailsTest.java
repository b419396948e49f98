/*
 * Tests the connection type details. A TABLE item on a TimesTen connection with CACHEGROUP "1"
 * gets a 16-pixel lazy icon, and the default icon is returned when the type, connection type or
 * flag differs. The tests also check that TimesTen connections get the TimesTen NLS provider, and
 * which column types are sortable.
 */
package oracle.dbtools.raptor.timesten.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import javax.swing.Icon;

import org.junit.Test;

import oracle.dbtools.raptor.LazyIcon;
import oracle.dbtools.raptor.navigator.model.DBItemInstance;
import oracle.dbtools.raptor.navigator.xml.ConnectionTypeDetails;
import oracle.dbtools.raptor.timesten.TestSupport;
import oracle.dbtools.raptor.timesten.TimesTenNLSProvider;

public class TimesTenConnectionTypeDetailsTest {
    private final TimesTenConnectionTypeDetails details = new TimesTenConnectionTypeDetails();

    /**
     * Builds a navigator item of the given type, carrying the two properties the icon choice
     * reads.
     */
    private Icon icon(String type, String connectionType, String cacheGroup) {
        DBItemInstance item = new DBItemInstance(type);
        item.setProperty("ConnectionType", connectionType);
        item.setProperty("CACHEGROUP", cacheGroup);
        return details.getIcon(item);
    }

    @Test
    public void cachedTablesGetTheirOwnIcon() {
        Icon cached = icon("TABLE", "TimesTen", "1");
        assertTrue(cached instanceof LazyIcon);
        assertEquals(16, cached.getIconWidth());
        assertSame(ConnectionTypeDetails.DEFAULT_ICON, icon("TABLE", "TimesTen", "0"));
        assertSame(ConnectionTypeDetails.DEFAULT_ICON, icon("TABLE", "Oracle", "1"));
        assertSame(ConnectionTypeDetails.DEFAULT_ICON, icon("VIEW", "TimesTen", "1"));
    }

    @Test
    public void timesTenConnectionsGetTheTimesTenNLSProvider() throws Exception {
        // A plain H2 in-memory connection gets no NLS provider, so the choice depends on the kind
        // of connection.
        try (Connection tt = TestSupport.open("details"); Connection h2 = DriverManager.getConnection("jdbc:h2:mem:")) {
            assertTrue(details.getNLSProvider(tt) instanceof TimesTenNLSProvider);
            assertNull(details.getNLSProvider(h2));
        }
    }

    @Test
    public void sortsScalarTypesOnly() {
        assertTrue(details.isColumnTypeSortable(Types.VARCHAR));
        // Of the two types tried, VARCHAR is sortable and BLOB is not.
        assertFalse(details.isColumnTypeSortable(Types.BLOB));
    }
}
