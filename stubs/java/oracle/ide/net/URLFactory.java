// Stand-in for the host IDE: makes the URLs the IDE uses for files.
package oracle.ide.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class URLFactory {
    private URLFactory() {
    }

    /** A file: URL whose getFile() is the file's absolute path. */
    public static URL newFileURL(File file) {
        try {
            return new URL("file", "", file.getAbsolutePath());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
