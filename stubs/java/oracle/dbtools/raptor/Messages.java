// Stand-in for the host IDE: the host's own messages (popup editors and the like).
package oracle.dbtools.raptor;

import java.util.ResourceBundle;

public final class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.class.getName());

    private Messages() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
