// Stand-in for the host IDE: how the navigator filters the objects of a connection.
package oracle.dbtools.raptor.navigator.filter;

public class FilterDetails {
    public boolean isSupportsCaseInsensitiveFilters() {
        return true;
    }
}
