// Stand-in for the host IDE: the connection layer's messages.
package oracle.dbtools.raptor;

import java.util.ResourceBundle;

public final class ConnectionArb {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ConnectionArb.class.getName());

    private ConnectionArb() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
