// Stand-in for the host IDE: the grid models' status messages.
package oracle.dbtools.raptor.controls.grid;

import java.util.ResourceBundle;

public final class RSTableMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RSTableMessages.class.getName());

    private RSTableMessages() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
