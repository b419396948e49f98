/*
 * Tests the binary value edit panel through its modal dialog, changing the value once by loading a
 * file and once by running an external editor command. Each test checks that the panel returns the
 * new bytes while the original value object keeps its old ones. The dialog is shown from a
 * launched thread so the test can drive it, and every window is closed after each test.
 */
package oracle.dbtools.raptor.timesten.controls.celleditor.popups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import oracle.dbtools.raptor.timesten.TestSupport;
import oracle.dbtools.raptor.timesten.extendedtype.VarBinaryType;

public class TTVarBinaryEditPanelTest {
    private static final byte[] OLD = {1, 2, 3};
    private static final byte[] NEW = {9, 8};
    /**
     * The value is built from a copy of OLD, so the final check that it still holds OLD shows the
     * edit did not touch the original.
     */
    private final VarBinaryType value = new VarBinaryType(OLD.clone());
    private final TTVarBinaryEditPanel panel = new TTVarBinaryEditPanel(value);
    private final AtomicBoolean ok = new AtomicBoolean();
    private Thread shown;

    private JDialog show() throws Exception {
        shown = TestSupport.launch(() -> ok.set(panel.showDialog(null, "BIN")));
        return TestSupport.dialog("BIN");
    }

    private static Path file() throws Exception {
        Path file = Files.createTempFile("edited", ".bin");
        file.toFile().deleteOnExit();
        return Files.write(file, NEW);
    }

    private void closedWith(JDialog d, byte[] bytes) throws Exception {
        TestSupport.done(shown);
        assertFalse(d.isShowing());
        assertTrue(ok.get());
        assertArrayEquals(bytes, ((VarBinaryType) panel.getValue()).getValue());
        assertArrayEquals(OLD, value.getValue());
        // After the edit, marking the original value NULL makes getValue return null.
        value.setNULL(true);
        assertNull(panel.getValue());
    }

    @After
    public void closeWindows() throws Exception {
        System.clearProperty("blob.editor");
        TestSupport.closeWindows();
    }

    @Test
    public void loadsFile() throws Exception {
        JDialog d = show();
        assertEquals("3", TestSupport.find(d, JTable.class, null).getValueAt(0, 1));
        TestSupport.press(d, "Load...");
        JFileChooser chooser = TestSupport.find(TestSupport.dialog("Load from File"), JFileChooser.class, null);
        Path file = file();
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
        closedWith(d, NEW);
    }

    @Test
    public void editsWithExternalEditor() throws Exception {
        // The blob.editor property holds the editor command, here a copy from a file that holds
        // NEW, so the edited value comes out as NEW.
        System.setProperty("blob.editor", "cp " + file());
        JDialog d = show();
        TestSupport.press(d, "External Editor");
        TestSupport.press(d, "OK");
        closedWith(d, NEW);
    }
}
