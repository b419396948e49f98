// Stand-in for the host IDE's libraries: a flat button that looks like a link.
package oracle.javatools.controls;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

public class HyperlinkButton extends JButton {
    public HyperlinkButton() {
        setBorderPainted(false);
        setContentAreaFilled(false);
        setForeground(Color.BLUE);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
