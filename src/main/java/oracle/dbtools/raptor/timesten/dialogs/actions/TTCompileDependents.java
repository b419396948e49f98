/*
 * Menu action that opens a TimesTen dialog around a CompileDependents panel built for the selected
 * object, using the compileall title and description strings.
 */
package oracle.dbtools.raptor.timesten.dialogs.actions;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.timesten.dialogs.plsql.CompileDependents;
import oracle.dbtools.raptor.utils.DBObject;

public class TTCompileDependents extends AbstractMenuAction {

	@Override
	public void setArgs(String args) {
	}

	@Override
	public void launch() {
		// The same DBObject is handed to both the panel and the dialog, so both act on one
		// selection.
		DBObject dbobject=getDBObject();
		new TTDialog(dbobject,new CompileDependents(dbobject),Messages.getString("TimesTen.compileall.title"),Messages.getString("TimesTen.compileall.desc"),null);		
	}

}
