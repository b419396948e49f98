// Stand-in for the host IDE: the dialog that picks a file as a URL (a JFileChooser inside).
package oracle.ide.net;

import java.awt.Component;
import java.io.File;
import java.net.URL;

import javax.swing.JFileChooser;

public class URLChooser {
    private final JFileChooser chooser = new JFileChooser();

    public void setDefaultTitle(String title) {
        chooser.setDialogTitle(title);
    }

    /** 0 picks one URL, any other mode several. */
    public void setSelectionMode(int mode) {
        chooser.setMultiSelectionEnabled(mode != 0);
    }

    /** JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES. */
    public void setSelectionScope(int scope) {
        chooser.setFileSelectionMode(scope);
    }

    public void clearChooseableURLFilters() {
        chooser.resetChoosableFileFilters();
    }

    public void setSelectedURL(URL url) {
        chooser.setSelectedFile(new File(url.getFile()));
    }

    public URL getSelectedURL() {
        File file = chooser.getSelectedFile();
        return file == null ? null : URLFactory.newFileURL(file);
    }

    /** Shows the chooser; 0 when a file was approved. */
    public int showOpenDialog(Component parent) {
        return chooser.showOpenDialog(parent);
    }
}
