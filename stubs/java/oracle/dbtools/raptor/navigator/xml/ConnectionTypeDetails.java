// Stand-in for the host IDE: what the navigator knows about one type of connection.
package oracle.dbtools.raptor.navigator.xml;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import oracle.dbtools.raptor.navigator.model.DBItemInstance;

public class ConnectionTypeDetails {
    /** The host's default navigator icon. */
    public static final Icon DEFAULT_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    public Icon getIcon(DBItemInstance instance) {
        return DEFAULT_ICON;
    }
}
