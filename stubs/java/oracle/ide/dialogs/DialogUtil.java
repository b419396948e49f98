// Stand-in for the host IDE: makes the IDE's standard dialogs.
package oracle.ide.dialogs;

import oracle.ide.net.URLChooser;

public final class DialogUtil {
    private DialogUtil() {
    }

    public static URLChooser newURLChooser() {
        return new URLChooser();
    }
}
