/*
 * Popup cell editor for TimesTen VARBINARY values. It keeps two values: extendedType, the value
 * being shown, and newValue, a clone of it that receives a file URL picked in load() or changes
 * made in an external editor. getValue returns null when the shown value is set NULL. It returns
 * newValue when processExtendedType succeeds or the file was edited externally, and extendedType
 * otherwise. setValue replaces extendedType, clones it again into newValue and calls reload, which
 * enables buttons based on whether a value and a load URL exist.
 */
package oracle.dbtools.raptor.timesten.controls.celleditor.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;

import oracle.dbtools.raptor.Messages;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.controls.celleditor.popups.ExtendedTypeEditPanel;
import oracle.dbtools.raptor.extendedtype.ExtendedType;
import oracle.dbtools.raptor.mimeeditor.ExternalBlobEditor;
import oracle.dbtools.raptor.timesten.extendedtype.VarBinaryType;
import oracle.ide.dialogs.DialogUtil;
import oracle.ide.net.URLChooser;
import oracle.ide.net.URLFactory;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.controls.HyperlinkButton;

public class TTVarBinaryEditPanel extends ExtendedTypeEditPanel {
    /**
     * URL picked during the current load; load, setValue and reload all reset it to null.
     */
    protected URL loadFromURL = null;
    /**
     * Static, so the last picked file location is shared by every instance and becomes the
     * starting point of the next chooser.
     */
    protected static URL _lastLoadUrl;
    /**
     * Clone of the edited value; load URLs and external edits go here, leaving extendedType as it
     * was.
     */
    protected VarBinaryType newValue;

    private static final Logger theLogger =
        Logger.getLogger(TTVarBinaryEditPanel.class.getPackage().getName());

    public TTVarBinaryEditPanel() {
        super(new VarBinaryType());
    }

    public TTVarBinaryEditPanel(ExtendedType bt) {
        super(bt);
        loadFromURL = null;
        try {
            newValue = (VarBinaryType) ((VarBinaryType) bt).clone();
        } catch (CloneNotSupportedException e) {
            theLogger.log(Level.SEVERE, "Unexpected internal error: " +
                                        e.getLocalizedMessage(), e);
        }
    }

    protected void createGUI() {
        createDefaultGUI();
    }

    @Override
    protected void addSavedInfoHeaderComps() {
        savedInfoHeaderPanel.getHeader().addActionControl(getExtEditorButton());
        super.addSavedInfoHeaderComps();
    }

    /**
     * Builds one table row: the length label and the value's length as text, or an empty string if
     * length() throws.
     */
    protected String[][] getTableData() {
        String len = "";
        try {
            len = Long.toString(((VarBinaryType) extendedType).length());
        } catch (Exception e) {
        }
        return new String[][] { { Messages.getString("BLOBEditPanel.8"), len } };
    }

    protected void load() {
        loadFromURL = null;
        URLChooser chooser = DialogUtil.newURLChooser();
        chooser.setDefaultTitle(Messages.getString("BLOBEditPanel.9"));
        chooser.setSelectionMode(0);
        chooser.setSelectionScope(javax.swing.JFileChooser.FILES_ONLY);
        chooser.clearChooseableURLFilters();
        // On the first load the chooser starts at the user's home directory; after that it starts
        // at the last chosen URL.
        if (_lastLoadUrl == null) {
            String userHome = System.getProperty("user.home");
            chooser.setSelectedURL(URLFactory.newFileURL(new File(userHome)));
        } else {
            chooser.setSelectedURL(_lastLoadUrl);
        }
        File dir = new File(chooser.getSelectedURL().getFile());
        // When the start location is a directory, getFileName() is appended to it so that a file
        // name is already filled in.
        if (dir.isDirectory()) {
            try {
                chooser.setSelectedURL(new URL(chooser.getSelectedURL() +
                                               File.separator + getFileName()));
            } catch (MalformedURLException e) {
            }
        }
        int returnVal = chooser.showOpenDialog(TTVarBinaryEditPanel.this);
        // On approval the shown value stops being NULL, the URL is stored on the clone and in the
        // shared last-URL field, and the dialog closes.
        if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
            if (extendedType != null) {
                extendedType.setNULL(false);
            }
            loadFromURL = chooser.getSelectedURL();
            if (newValue != null) {
                newValue.setLoadFromURL(loadFromURL);
            }
            _lastLoadUrl = loadFromURL;
            if (_dialog != null)
                _dialog.closeDialog(false);
        }
    }

    public URL getLoadFromURL() {
        return loadFromURL;
    }

    /**
     * Calls saveToDisk first. With a load URL, the result is true only if newValue exists to
     * receive it. Without one, it returns false when extendedType is null, or when it is not set
     * NULL and has no load URL of its own; otherwise it returns true.
     */
    public boolean processExtendedType() {
        saveToDisk();
        URL loadFrom = getLoadFromURL();
        if (loadFrom != null) {
            if (newValue != null) {
                newValue.setLoadFromURL(loadFrom);
            } else {
                return false;
            }
        } else if (extendedType == null || (!extendedType.isSetNULL()) &&
                   extendedType.getLoadFromURL() == null) {
            return false;
        }
        return true;
    }

    public JComponent getDefaultComponent() {
        return this;
    }

    public String getHelpTopicId() {
        return "f1_BLOBpopupeditor_html";
    }

    public Object getValue() {
        if (extendedType != null && extendedType.isSetNULL())
            return null;
        if (processExtendedType()) {
            // A severe message is logged when newValue and extendedType are the same object, but
            // newValue is returned anyway.
            if (newValue == extendedType) {
                theLogger.log(Level.SEVERE, "blob " + newValue.hashCode() +
                              " extendedType " +
                              extendedType.hashCode());
            }
            return newValue;
        } else if (isFileEdited()) {
            return newValue;
        }
        return extendedType;
    }

    public void setValue(Object val) {
        loadFromURL = null;
        newValue = null;
        // An empty string clears the current value to null; any other string is only logged and
        // leaves extendedType as it was.
        if (val instanceof String) {
            if (((String) val).length() == 0) {
                ((VarBinaryType) extendedType).setValue(null);
            } else {
                theLogger.log(Level.SEVERE,
                              "Unexpected internal error: value " + val);
            }
        } else if (val instanceof VarBinaryType) {
            this.extendedType = (VarBinaryType) val;
        }
        // newValue is cloned again from whichever extendedType is now current, so the clone tracks
        // the value just set.
        try {
            newValue = (VarBinaryType) ((VarBinaryType) extendedType).clone();
        } catch (CloneNotSupportedException e) {
            theLogger.log(Level.SEVERE, "Unexpected internal error: " +
                                        e.getLocalizedMessage(), e);
        }
        reload();
    }

    @Override
    protected void reload() {
        loadFromURL = null;
        boolean disabled = false;
        
        // The save, saved-view and external-editor buttons need existing content, so they are
        // disabled when the current value is null.
        if (extendedType instanceof VarBinaryType) {
            if (((VarBinaryType) extendedType).getValue() == null)
                disabled = true;
        }
        if (disabled) {
            saveButton.setEnabled(false);
            savedViewAsImageBtn.setEnabled(false);
            savedViewAsTextBtn.setEnabled(false);
            extEditorButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
            savedViewAsImageBtn.setEnabled(true);
            savedViewAsTextBtn.setEnabled(true);
            extEditorButton.setEnabled(true);
        }
        // The local view buttons stay disabled only when extendedType exists and has no load URL;
        // they are enabled when it is null or has a URL.
        if (extendedType != null && extendedType.getLoadFromURL() == null) {
            localViewAsImageBtn.setEnabled(false);
            localViewAsTextBtn.setEnabled(false);
        } else {
            localViewAsImageBtn.setEnabled(true);
            localViewAsTextBtn.setEnabled(true);
        }        
        super.reload();
    }

    protected HyperlinkButton getExtEditorButton() {
        ResourceUtils.resButton(extEditorButton,
                                Messages.getString("ExtendedTypeEditPanel.19"));

        // Clicking the button opens the external editor on the clone.
        extEditorButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    externalEditor();
                }
            });

        return extEditorButton;
    }

    protected JPanel getButtonPanel() {
        return null;
    };

    /**
     * The external editor works on newValue. When its task ends, the file-edited flag records
     * whether the file changed, and getValue uses that flag to return newValue.
     */
    protected void externalEditor() {
        if (extendedType != null) {
            final ExternalBlobEditor blobReader = new ExternalBlobEditor();

            RaptorTaskAdapter taskAdapter = new RaptorTaskAdapter() {
                public void taskFinished(RaptorTaskEvent event) {
                    if (blobReader.isFileModified())
                        TTVarBinaryEditPanel.this.setFileEdited(true);
                    else
                        TTVarBinaryEditPanel.this.setFileEdited(false);
                }
            };

            blobReader.startExternalBlobEditor(newValue, taskAdapter);
        }
    }
    
    protected static boolean showImage = false;
}
