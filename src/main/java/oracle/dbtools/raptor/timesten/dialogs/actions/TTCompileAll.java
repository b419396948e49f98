/*
 * Menu action that opens a TimesTen dialog wrapping a CompileAll panel for the selected database
 * object, titled and described from the compile-all resource strings.
 */
package oracle.dbtools.raptor.timesten.dialogs.actions;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.timesten.dialogs.plsql.CompileAll;
import oracle.dbtools.raptor.utils.DBObject;

public class TTCompileAll extends AbstractMenuAction {

	/**
	 * Menu arguments are ignored; launch works only from the object returned by getDBObject.
	 */
	@Override
	public void setArgs(String args) {
	}

	@Override
	public void launch() {
		DBObject dbobject=getDBObject();
		new TTDialog(dbobject,new CompileAll(dbobject),Messages.getString("TimesTen.compileall.title"),Messages.getString("TimesTen.compileall.desc"),null);		
	}

}
