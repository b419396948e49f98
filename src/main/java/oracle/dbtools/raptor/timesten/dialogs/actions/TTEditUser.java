/*
 * Opens the user dialog for the schema of the selected object, but only when the connected user
 * holds the ADMIN privilege. launch reads the connection and schema name, then runs two named
 * queries from the XML user-query resource: one for the connected user's privileges and one for
 * whether the target user is external. The external flag is passed on to the dialog, while a
 * non-admin gets an error dialog instead. Query failures are swallowed and read as false.
 */
package oracle.dbtools.raptor.timesten.dialogs.actions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.dialogs.actions.AbstractMenuAction;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.timesten.dialogs.user.TTUserDialog;

public class TTEditUser extends AbstractMenuAction {
    
    /**
     * Loads the bundled user-query XML and picks the query with the given id for this connection.
     */
    private final Query getQueryFromFile(Connection con, String queryid)
    {
        String xmlfile = "/oracle/dbtools/raptor/timesten/dialogs/user/UserQueries.xml";
        QueryXMLSupport support = QueryXMLSupport.getQueryXMLSupport(xmlfile);
        return support.getQuery(queryid, con);

    }
    
    protected final String getQuery(Connection con, String queryid)
    {
        return getQueryFromFile(con, queryid).getSql();
    }

    /**
     *  Return true if the user is defined as admin priv *else return false
     */
    public boolean isAdminPriv(Connection con)
    {
        boolean isAdmin = Boolean.FALSE;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
        try {
            //Look up the privileges of the connected user
            String querystr = getQuery(con,"get_admin_priv");
            stmt = con.prepareCall(querystr);
            // Binds the connection's own user name, not the user being edited.
            stmt.setString(1, con.getMetaData().getUserName());
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String priv = rs.getString(1);
                // Stops at the first row whose first column equals ADMIN ignoring case; an empty
                // result keeps false.
                if(priv.equalsIgnoreCase("ADMIN"))
                {
                    isAdmin = Boolean.TRUE;
                    break;
                }
            }
        }
        catch (Exception e) {
        } finally {
            // Closes are guarded one by one since either object may still be null after an early
            // exception.
            try {
                rs.close();
            }
            catch (Exception e) {
            }
            try {
                stmt.close();
            }
            catch (Exception e) {
            }
        }

        return isAdmin;
    }
    
    /**
     *  Return true if the user is defined as external *else return false
     */
    public boolean isExternalUser(Connection con, String user)
    {
        boolean isExternalUser = Boolean.FALSE;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
        try {
            //Look up the external flag of the user
            String querystr = getQuery(con,"get_external_user");
            stmt = con.prepareCall(querystr);
            // Binds the user being edited, which is the schema name taken from the selected
            // object.
            stmt.setString(1, user);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                int externalUser = rs.getInt(1);
                // Only the value 1 in the first column marks the user as external; a SQL NULL read
                // by getInt gives 0, so it counts as not external.
                if (externalUser == 1) {
                    isExternalUser = Boolean.TRUE;
                    break;
                }
            }
        }
        catch (Exception e) {
        } finally {
            try {
                rs.close();
            }
            catch (Exception e) {
            }
            try {
                stmt.close();
            }
            catch (Exception e) {
            }
        }

        // Any exception leaves false, so a failed lookup treats the user as not external.
        return isExternalUser;
    }
    
    public void launch() {
    	TTUserDialog userDialog = new TTUserDialog(); 	
    	try {   	
          	Connection con = getDBObject().getConnection();
          	String userName = getDBObject().getSchemaName();
          	boolean isAdmin = isAdminPriv(con);
          	// Both checks run before the admin test, so the external lookup runs even for
          	// non-admins.
          	boolean isExternalUser = isExternalUser(con, userName);
          	
          	if (isAdmin) {    		
          		userDialog.showDialog(con, userName, isExternalUser);          		
          	} else {
          		String errorMsg = Messages.getString("TTCreateUser.notAdminError"); //$NON-NLS-1$
          		// Fills any {0} placeholder with the word Error, as the create action does.
          		errorMsg = MessageFormat.format(errorMsg,"Error"); //$NON-NLS-1$
          		TTDialog.showError(errorMsg);
          	}
        } catch (Exception e) {
        	Logger logger = Logger.getLogger(getClass().getName());
        	// Logs the top stack frame as the message with the exception attached; nothing is
        	// rethrown to the menu.
        	logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
	}

	public void setArgs(String args) {
	}
}
