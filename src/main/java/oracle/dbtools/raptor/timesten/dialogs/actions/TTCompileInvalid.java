/*
 * Menu action that opens a TimesTen dialog around a CompileInvalid panel for the selected object,
 * titled and described from the compileinvalid resource strings.
 */
package oracle.dbtools.raptor.timesten.dialogs.actions;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.timesten.dialogs.plsql.CompileInvalid;
import oracle.dbtools.raptor.utils.DBObject;

public class TTCompileInvalid extends AbstractMenuAction {

	@Override
	public void setArgs(String args) {
	}

	@Override
	public void launch() {
		// The same DBObject is handed to both the panel and the dialog, so both act on one
		// selection.
		DBObject dbobject=getDBObject();
		new TTDialog(dbobject,new CompileInvalid(dbobject),Messages.getString("TimesTen.compileinvalid.title"),Messages.getString("TimesTen.compileinvalid.desc"),null);		
	}

}
