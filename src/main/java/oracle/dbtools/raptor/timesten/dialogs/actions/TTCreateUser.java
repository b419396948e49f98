/*
 * Checks that the connected user holds the ADMIN privilege and is not on a client/server
 * connection before opening the user dialog. launch gets the connection from the selected object,
 * isAdminPriv runs a named query loaded from an XML resource of user queries and scans its rows,
 * and TimesTenUtil decides the connection type. A failed privilege lookup yields false, and
 * failures in launch are logged rather than thrown.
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
import oracle.dbtools.raptor.timesten.TimesTenUtil;
import oracle.dbtools.raptor.timesten.dialogs.TTDialog;
import oracle.dbtools.raptor.timesten.dialogs.user.TTUserDialog;

public class TTCreateUser extends AbstractMenuAction {
    
    /**
     * Loads the query set from the bundled XML resource and selects one entry by id for this
     * connection.
     */
    private final Query getQueryFromFile(Connection con, String queryid)
    {
        String xmlfile = "/oracle/dbtools/raptor/timesten/dialogs/user/UserQueries.xml";
        QueryXMLSupport support = QueryXMLSupport.getQueryXMLSupport(xmlfile);
        return support.getQuery(queryid, con);

    }
    
    /**
     * Returns just the SQL text of the named query; callers bind the parameters themselves.
     */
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
            // The bound parameter is the user name from the connection metadata, so the check is
            // about whoever is logged in.
            stmt.setString(1, con.getMetaData().getUserName());
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String priv = rs.getString(1);
                // Rows hold privilege names; the first case-insensitive ADMIN match ends the scan,
                // so no rows or no match leaves false.
                if(priv.equalsIgnoreCase("ADMIN"))
                {
                    isAdmin = Boolean.TRUE;
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a missing query, is printed and the method falls through to
            // return false.
            e.printStackTrace();      
        } finally {
            // Each close is guarded on its own because rs or stmt is still null if an earlier step
            // threw, and one failed close must not skip the other.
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
    
    public void launch() {
    	TTUserDialog userDialog = new TTUserDialog();
    	try {   	
          	Connection con = getDBObject().getConnection();

          	boolean isAdmin = isAdminPriv(con);
          	boolean isClientServer = TimesTenUtil.isClientServer(con);
          	
        	// Example: an admin on a client/server connection gets the client/server message; a
        	// non-admin gets the not-admin message whatever the connection type.
        	if (isClientServer || !isAdmin) {
          		String errorMsg = Messages.getString("TTCreateUser.clientServerConnectionError"); //$NON-NLS-1$
          		if (!isAdmin) {
          			errorMsg = Messages.getString("TTCreateUser.notAdminError"); //$NON-NLS-1$
          		}
          		// Fills any {0} placeholder in the chosen message with the word Error.
          		errorMsg = MessageFormat.format(errorMsg,"Error"); //$NON-NLS-1$
          		TTDialog.showError(errorMsg);
          	} else {            	
            	// No existing user name is passed here, unlike the edit action, which passes the
            	// selected schema name.
            	userDialog.showDialog(con, null, false);
          	}          	
        } catch (Exception e) {
        	Logger logger = Logger.getLogger(getClass().getName());
        	// The log message is the top stack frame of the exception, with the exception itself
        	// attached.
        	logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
	}

	public void setArgs(String args) {
	}
}
