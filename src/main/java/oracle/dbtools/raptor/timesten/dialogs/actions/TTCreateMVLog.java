/*
 * Menu action that opens a TimesTen dialog holding an MVLogCreatePanel for the selected object,
 * titled and described from the mvlog create resource strings.
 */
package oracle.dbtools.raptor.timesten.dialogs.actions;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.timesten.dialogs.mvlog.MVLogCreatePanel;
import oracle.dbtools.raptor.utils.DBObject;

public class TTCreateMVLog extends AbstractMenuAction {

	@Override
	public void setArgs(String args) {		
	}

	@Override
	public void launch() {
		DBObject dbobject=getDBObject();
		// The panel receives the object and a false flag; the final null fills the dialog's last
		// argument.
		new TTDialog(dbobject,new MVLogCreatePanel(dbobject,false),Messages.getString("TimesTen.mvlog.create.title"),Messages.getString("TimesTen.mvlog.create.desc"),null);	
	}

}
