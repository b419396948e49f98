/*
 * Supplies TimesTen-specific connection behaviour to the navigator. It reports the connection as
 * Oracle, disables case-insensitive navigator filters, gives a preferred fetch size of zero,
 * claims autocommit support and limits sorting to a fixed set of JDBC column types. It builds an
 * NLS provider only for connections that Connections identifies as TimesTen, and returns null for
 * all others. Tables that belong to a cache group get their own icon.
 */
package oracle.dbtools.raptor.timesten.connection;

import java.net.URL;
import java.sql.Connection;
import java.sql.Types;

import javax.swing.Icon;

import oracle.dbtools.raptor.LazyIcon;
import oracle.dbtools.raptor.navigator.filter.FilterDetails;
import oracle.dbtools.raptor.navigator.model.DBItemInstance;
import oracle.dbtools.raptor.navigator.xml.ConnectionTypeDetails;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.timesten.TimesTenNLSProvider;
import oracle.dbtools.raptor.utils.Connections;

public class TimesTenConnectionTypeDetails extends ConnectionTypeDetails {

	public FilterDetails getFilterDetails() {	
		// A new filter details object is created on every call; no instance is shared between
		// callers.
		return MyFilterDetails.getInstance();
	}
	public boolean isOracle() {
	    return true;
	}
	public Integer getPreferredFetchSize() {
		return 0;
	}

	private static class MyFilterDetails extends FilterDetails {
		
		private static MyFilterDetails getInstance() { return new MyFilterDetails();}
		
		public boolean isSupportsCaseInsensitiveFilters() {
        	return false;        	
        }	
	};

  public DefaultNLSProvider getNLSProvider(Connection conn) {
    if (Connections.getInstance().isTimesTen(conn)) {
      return new TimesTenNLSProvider(conn);
    }
    return null;
  }

  public boolean isSupportsAutocommit()
	{
		return true;
	}
  /**
   * Only the listed scalar java.sql.Types codes count as sortable; a code such as Types.BLOB or
   * Types.CLOB reaches default and returns false.
   */
  public boolean isColumnTypeSortable(final int type) {
    switch (type) {
    case Types.TINYINT:
    case Types.BIGINT:
    case Types.VARBINARY:
    case Types.BINARY:
    case Types.CHAR:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.INTEGER:
    case Types.SMALLINT:
    case Types.FLOAT:
    case Types.REAL:
    case Types.DOUBLE:
    case Types.VARCHAR:
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP: return true;  
    default:
      return false;
    }
  }
  
  @Override
  public Icon getIcon(DBItemInstance instance) {
  	// The superclass icon is used unless the item has ConnectionType TimesTen (any case), its
  	// descriptor type is TABLE and it carries a CACHEGROUP property.
  	String connectionType = (String) instance.getProperty("ConnectionType");
  	if(connectionType == null)
  	{
  	    return super.getIcon(instance);	
  	}
  	else if(!connectionType.equalsIgnoreCase("TimesTen"))
  	{
  	    return super.getIcon(instance);	
  	}
  	if (!instance.getDescriptor().getType().equalsIgnoreCase("TABLE")){
  	    return super.getIcon(instance);
  	}
  	// cached tables get their own icon
  	Object cacheGroup = instance.getProperty("CACHEGROUP");
	if(cacheGroup == null)
	{
	    return super.getIcon(instance);	
	}
	
	// CACHEGROUP is compared as text: "0" keeps the default table icon, while any other value, for
	// example "3", selects the cached-table icon.
	if(!cacheGroup.toString().equals("0")){
		Icon cachedIcon = null;
		try {
			URL url = this.getClass().getResource("/oracle/dbtools/raptor/timesten/images/cached_table.png");
			cachedIcon = new LazyIcon(url);
		} catch (Exception e){
			// If looking up the image resource or building the icon throws, the default icon is
			// used instead.
			return super.getIcon(instance);
		}	
		return cachedIcon;	
	} 	
  	// cachegroup==0	
    return super.getIcon(instance);
  	
  }
}
