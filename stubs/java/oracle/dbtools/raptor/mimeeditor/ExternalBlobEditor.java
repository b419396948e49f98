// Stand-in for the host IDE: edits a binary value with the external program named by the
// system property blob.editor.
package oracle.dbtools.raptor.mimeeditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.extendedtype.ExtendedType;

public class ExternalBlobEditor {
    private static final Logger LOGGER = Logger.getLogger(ExternalBlobEditor.class.getName());

    private boolean fileModified;

    /**
     * Writes the value to a temporary file, runs the editor command (split at blanks) with the
     * file's path as its last argument and waits for it in the calling thread. When the file's
     * content changed, it is loaded into the value. The adapter is told in any case.
     */
    public void startExternalBlobEditor(ExtendedType value, RaptorTaskAdapter adapter) {
        fileModified = false;
        try {
            File file = File.createTempFile("blob", ".bin");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                value.setToDiskStream(out);
                value.saveToDisk(null, null, null, null, false);
            }
            byte[] before = Files.readAllBytes(file.toPath());
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("blob.editor", "").trim().split("\\s+")));
            command.add(file.getPath());
            new ProcessBuilder(command).inheritIO().start().waitFor();
            fileModified = !Arrays.equals(before, Files.readAllBytes(file.toPath()));
            if (fileModified) {
                value.setLoadFromURL(file.toURI().toURL());
            }
        } catch (IOException | SQLException e) {
            LOGGER.log(Level.SEVERE, "External editor failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        adapter.taskFinished(new RaptorTaskEvent(this));
    }

    public boolean isFileModified() {
        return fileModified;
    }
}
