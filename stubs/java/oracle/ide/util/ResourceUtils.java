// Stand-in for the host IDE: sets up buttons from message texts.
package oracle.ide.util;

import javax.swing.AbstractButton;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** Sets the button's text; an & marks the next character as the mnemonic. */
    public static void resButton(AbstractButton button, String text) {
        int i = text.indexOf('&');
        if (i < 0 || i == text.length() - 1) {
            button.setText(text);
            return;
        }
        button.setText(text.substring(0, i) + text.substring(i + 1));
        button.setMnemonic(text.charAt(i + 1));
        button.setDisplayedMnemonicIndex(i);
    }
}
