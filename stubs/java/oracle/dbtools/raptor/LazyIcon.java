// Stand-in for the host IDE: an icon whose image is read when it is first painted or measured.
package oracle.dbtools.raptor;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class LazyIcon implements Icon {
    private final URL url;
    private ImageIcon icon;

    public LazyIcon(URL url) {
        this.url = url;
    }

    private synchronized ImageIcon icon() {
        if (icon == null) {
            icon = new ImageIcon(url);
        }
        return icon;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon().paintIcon(c, g, x, y);
    }

    public int getIconWidth() {
        return icon().getIconWidth();
    }

    public int getIconHeight() {
        return icon().getIconHeight();
    }
}
