// Stand-in for the host IDE: the popup editor of a LOB or binary cell, shown in a modal OK/Cancel
// dialog.
package oracle.dbtools.raptor.controls.celleditor.popups;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import oracle.dbtools.raptor.Messages;
import oracle.dbtools.raptor.extendedtype.ExtendedType;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.controls.HyperlinkButton;

public abstract class ExtendedTypeEditPanel extends JPanel {
    private static final Logger LOGGER = Logger.getLogger(ExtendedTypeEditPanel.class.getName());

    protected ExtendedType extendedType;
    protected HeaderPanel savedInfoHeaderPanel;
    protected HyperlinkButton extEditorButton = new HyperlinkButton();
    protected HyperlinkButton saveButton = button("ExtendedTypeEditPanel.Save");
    protected HyperlinkButton savedViewAsImageBtn = button("ExtendedTypeEditPanel.ViewAsImage");
    protected HyperlinkButton savedViewAsTextBtn = button("ExtendedTypeEditPanel.ViewAsText");
    protected HyperlinkButton localViewAsImageBtn = button("ExtendedTypeEditPanel.ViewAsImage");
    protected HyperlinkButton localViewAsTextBtn = button("ExtendedTypeEditPanel.ViewAsText");
    protected EditDialog _dialog;
    private final DefaultTableModel tableModel = new DefaultTableModel();
    private File saveFile;
    private boolean fileEdited;

    public ExtendedTypeEditPanel(ExtendedType extendedType) {
        super(new BorderLayout());
        this.extendedType = extendedType;
        createGUI();
        reload();
    }

    protected abstract void createGUI();

    protected abstract String[][] getTableData();

    protected abstract void load();

    public abstract Object getValue();

    public abstract void setValue(Object value);

    /** Shows the panel in a modal OK/Cancel dialog; true when closed with OK. */
    public boolean showDialog(Component parent, String title) {
        _dialog = new EditDialog(parent, title);
        _dialog.setVisible(true);
        boolean ok = _dialog.ok;
        _dialog = null;
        return ok;
    }

    /** The header with the saved value's buttons, the info table, and Load with the view buttons. */
    protected void createDefaultGUI() {
        savedInfoHeaderPanel = new HeaderPanel(Messages.getString("ExtendedTypeEditPanel.SavedValue"));
        addSavedInfoHeaderComps();
        saveButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                saveFile = chooser.getSelectedFile();
            }
        });
        savedViewAsTextBtn.addActionListener(e -> view(true, false));
        savedViewAsImageBtn.addActionListener(e -> view(true, true));
        localViewAsTextBtn.addActionListener(e -> view(false, false));
        localViewAsImageBtn.addActionListener(e -> view(false, true));
        JTable table = new JTable(tableModel);
        table.setDefaultEditor(Object.class, null);
        JScrollPane tablePane = new JScrollPane(table);
        tablePane.setPreferredSize(new Dimension(360, 80));
        JButton loadButton = new JButton();
        ResourceUtils.resButton(loadButton, Messages.getString("ExtendedTypeEditPanel.Load"));
        loadButton.addActionListener(e -> load());
        JPanel localPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        localPanel.add(loadButton);
        localPanel.add(localViewAsTextBtn);
        localPanel.add(localViewAsImageBtn);
        add(savedInfoHeaderPanel, BorderLayout.NORTH);
        add(tablePane, BorderLayout.CENTER);
        add(localPanel, BorderLayout.SOUTH);
    }

    protected void addSavedInfoHeaderComps() {
        savedInfoHeaderPanel.addActionControl(saveButton);
        savedInfoHeaderPanel.addActionControl(savedViewAsTextBtn);
        savedInfoHeaderPanel.addActionControl(savedViewAsImageBtn);
    }

    /** Shows the value's current data in the info table. */
    protected void reload() {
        tableModel.setDataVector(getTableData(), new Object[] { Messages.getString("ExtendedTypeEditPanel.Property"),
                Messages.getString("ExtendedTypeEditPanel.Value") });
    }

    /** Writes the value to the file picked with the Save button, if any. */
    protected void saveToDisk() {
        if (saveFile == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(saveFile)) {
            extendedType.setToDiskStream(out);
            extendedType.saveToDisk(null, null, null, null, false);
        } catch (IOException | SQLException e) {
            LOGGER.log(Level.SEVERE, "Cannot save to " + saveFile, e);
        }
    }

    /** The name of the file picked with the Save button, else empty. */
    protected String getFileName() {
        return saveFile == null ? "" : saveFile.getName();
    }

    public boolean isFileEdited() {
        return fileEdited;
    }

    public void setFileEdited(boolean fileEdited) {
        this.fileEdited = fileEdited;
    }

    /** Shows the saved value, or the file it is to be loaded from, as text or as an image. */
    private void view(boolean saved, boolean asImage) {
        byte[] bytes;
        try {
            if (saved) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                extendedType.setToDiskStream(out);
                extendedType.saveToDisk(null, null, null, null, false);
                bytes = out.toByteArray();
            } else {
                try (InputStream in = extendedType.getLoadFromURL().openStream()) {
                    bytes = in.readAllBytes();
                }
            }
        } catch (IOException | SQLException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
            return;
        }
        JComponent view;
        if (asImage) {
            BufferedImage image = null;
            try {
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Not an image", e);
            }
            view = image == null ? new JLabel(Messages.getString("ExtendedTypeEditPanel.NoImage"))
                    : new JLabel(new ImageIcon(image));
        } else {
            JTextArea text = new JTextArea(new String(bytes, StandardCharsets.UTF_8), 20, 60);
            text.setEditable(false);
            view = new JScrollPane(text);
        }
        JOptionPane.showMessageDialog(this, view, null, JOptionPane.PLAIN_MESSAGE);
    }

    private static HyperlinkButton button(String key) {
        HyperlinkButton button = new HyperlinkButton();
        ResourceUtils.resButton(button, Messages.getString(key));
        return button;
    }

    /** A titled row of action controls; it is its own header. */
    public static class HeaderPanel extends JPanel {
        public HeaderPanel(String title) {
            super(new FlowLayout(FlowLayout.LEFT));
            add(new JLabel(title));
        }

        public HeaderPanel getHeader() {
            return this;
        }

        public void addActionControl(AbstractButton control) {
            add(control);
        }
    }

    /** The modal OK/Cancel dialog that shows the panel. */
    public class EditDialog extends JDialog {
        private boolean ok;

        EditDialog(Component parent, String title) {
            super(JOptionPane.getFrameForComponent(parent), title, true);
            JButton okButton = new JButton(Messages.getString("ExtendedTypeEditPanel.OK"));
            okButton.addActionListener(e -> closeDialog(false));
            JButton cancelButton = new JButton(Messages.getString("ExtendedTypeEditPanel.Cancel"));
            cancelButton.addActionListener(e -> closeDialog(true));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(okButton);
            buttons.add(cancelButton);
            add(ExtendedTypeEditPanel.this, BorderLayout.CENTER);
            add(buttons, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(okButton);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            setLocationRelativeTo(parent);
        }

        public void closeDialog(boolean cancelled) {
            ok = !cancelled;
            dispose();
        }
    }
}
