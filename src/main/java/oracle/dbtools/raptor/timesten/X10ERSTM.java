/*
 * Provides an editable grid model for one table: it reads rows together with their ROWID and
 * writes inserts, updates and deletes back keyed on that ROWID. getModifiedSql builds the row
 * query from the table's column names, which a background task reads once with an empty "where 1 =
 * 0" query. prepareStatement and fetchNext run that query under the connection's lock, and
 * fetchNext adds records to _data in batches, with cacheObjectInARow wrapping binary values and
 * marking BC-era dates. When the result set reports a reset, fetchNext sets an invalid flag and
 * notifies a weakly held change listener; refresh then closes the result set and drops the cached
 * rows so the next fetch reopens it. The inner X10DataTabGridUpdater turns grid rows into SQL,
 * appends each statement's text to _log and returns how many rows failed.
 */
package oracle.dbtools.raptor.timesten;

import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.ConnectionArb;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.backgroundTask.utils.DatabaseQueryTask;
import oracle.dbtools.raptor.controls.grid.EditableResultSetTableModel;
import oracle.dbtools.raptor.controls.grid.GridCellUpdateInfo;
import oracle.dbtools.raptor.controls.grid.IRaptorGridUpdater;
import oracle.dbtools.raptor.controls.grid.RSTMSql;
import oracle.dbtools.raptor.controls.grid.RSTableMessages;
import oracle.dbtools.raptor.controls.grid.RaptorGridRowModel;
import oracle.dbtools.raptor.controls.grid.ResultSetGridCell;
import oracle.dbtools.raptor.controls.grid.ResultSetGridColumn;
import oracle.dbtools.raptor.extendedtype.ExtendedType;
import oracle.dbtools.raptor.timesten.extendedtype.VarBinaryType;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.DBObject;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.javatools.db.DBException;
import oracle.javatools.util.ModelUtil;

public class X10ERSTM extends EditableResultSetTableModel {
   
    private static Logger theLogger = Logger.getLogger(X10ERSTM.class.getPackage().getName());

    
    /**
     * Column names of the table, filled by getColumnNames the first time getModifiedSql expands
     * the query and cleared by closeModel; it stays null after a failed lookup, so the next call
     * tries again.
     */
    private List<String> theColumnNames = null;
    /**
     * Shared by both isEraBC overloads, which clear it and load the value's time on every call
     * instead of allocating a calendar per value.
     */
    protected java.util.Calendar _calendar = Calendar.getInstance();
    
    /**
     * Set by fetchNext when the result set reports a reset; while it is set, fetchNext adds no
     * more rows, and refresh clears it after closing the result set. Reads and writes go through
     * the synchronized accessors below.
     */
    protected boolean _resultSetInvalidFlag;
    /**
     * @return the _resultSetInvalidFlag
     */
    public synchronized boolean is_resultSetInvalidFlag() {
        return _resultSetInvalidFlag;
    }

    /**
     * @param resultSetInvalidFlag the _resultSetInvalidFlag to set
     */
    protected synchronized void set_resultSetInvalidFlag(boolean resultSetInvalidFlag) {
        this._resultSetInvalidFlag = resultSetInvalidFlag;
    }
    
    
    /**
     * Rows are identified by ROWID alone, so no row SCN column is added; ROWID_ALIAS is the alias
     * that getModifiedSql gives ROWID in its select list.
     */
    public X10ERSTM() { 
    	_addRowScnColumn = false;
        _skipCols.add("ROWID_ALIAS");
    }
    
    /**
     * Returns the superclass list unchanged; the loop only echoes each name to standard output.
     */
    @Override
    public List<String> getEditableColNames() {
    	List<String> rc = super.getEditableColNames();
    	for (String str : rc) {
    		System.out.println("Editable column: " + str);
    	}
    	return rc;
    }
    
    /**
     * Builds the row query. The first call expands the table into an explicit select list led by
     * ROWID and caches the text in _expandedSql; later calls pass that cached text to _rstmsql.
     * Example: schema HR and table EMP with columns ID and NAME give SELECT ROWID rowid_alias,
     * "ID", "NAME" FROM HR.EMP. Returns null when no base SQL is set.
     */
    public String getModifiedSql() {
        if (_sql == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        if (_expandedSql == null) {
            sb.append("SELECT ROWID rowid_alias");
            if(theColumnNames == null) {
                theColumnNames = getColumnNames();
            }
            // A failed lookup lists no column and keeps no expansion: the server then reports the
            // failure, and the next call looks the names up again.
            for (String colName: theColumnNames == null ? Collections.<String>emptyList() : theColumnNames) {
                // Each column name is double quoted so mixed-case or reserved names are taken
                // literally; the schema and table names are appended as they are held.
                sb.append(", "); sb.append("\""); sb.append(colName); sb.append("\"");
            }
            sb.append(" FROM " + _schemaName + "." + _tablename);
            _expandedSql = theColumnNames == null ? null : sb.toString();
        } else if (_expandedSql != null) {
            sb.append(_rstmsql.getModifiedSql(_expandedSql));
        } else {
            sb.append(_rstmsql.getModifiedSql());
        }
        // A non-blank sort order wraps the whole query as a subquery: with order ID the text
        // becomes select * from (\n...\n ) sub1 order by ID.
        String orderBy = getOrderBy();
        if(orderBy != null && orderBy.trim().length()>0) {
            sb.insert(0, "select * from (\n");
            sb.append("\n ) sub1 order by ");
            sb.append(orderBy);
        }
        return RSTMSql.sanitizeSql(sb.toString());
    }

    
    /**
     * Create the prepeared statement used to fetch rows from the DB.
     * @return prepeared statement used in fetching EditableResultSet.
     * @throws SQLException
     * @throws DBException
     */
    protected PreparedStatement prepareStatement() throws SQLException, DBException {
        PreparedStatement pstmt = null;
        Connection conn = null;
        DBUtil dbu = null;
        Connections connections = null;
        String trueSql = null;
        
        // The bind list is the default; when a bind map is present it replaces the list with binds
        // derived from the final SQL text.
        List binds = getBindList();
        Map bindMap = getBindMap();
        try {
            // The SQL text is built before the binds are handled, because prepareNonOracleSql
            // parses this exact text to place the values from the bind map.
            trueSql = getModifiedSql();
            assert( ModelUtil.hasLength(trueSql));
            conn = getConnection();
            dbu = DBUtil.getInstance(conn);

            // need to explicitely filter and prepare any bind variables for non-oracle...
            if( getBindMap() != null ) { // if we have a bind map and are non-oracle we turn it into a bind list (final form)
                binds = dbu.prepareNonOracleSql(trueSql,  bindMap).getBinds();
            } else
            if( binds == null ) { // if it was not set by a bind map then set it to empty in case tables parsed sql for binds
                binds = Collections.EMPTY_LIST;
            }
            
            // lock the connection before preparing the statement
            connections = Connections.getInstance();
            // The connection lock is taken just before the statement is prepared, and the finally
            // block releases it whether preparation succeeds or throws, so the lock is no longer
            // held when the statement is returned.
            connections.getLock(conn);
            // at this point we should have all the binds we need and the sql text
            pstmt = conn.prepareStatement(trueSql);
            // With escape processing off, JDBC escape syntax in braces goes to the server as
            // written instead of being rewritten by the driver.
            pstmt.setEscapeProcessing(false);

            DBUtil.bind(pstmt, binds);

        } catch (SQLException e) {
            // A statement that fails during binding is closed before the exception is rethrown.
            if (pstmt != null) {
                pstmt.close();
            }
            throw e;
        } catch (DBException e) {
            throw e;
        } finally {
            if (connections != null) {
                connections.unlock(conn);
            }
        }
        return pstmt;
    }
   
    protected void init(String tablename, String where, List<?> colnames,
            Map<String, ?> binds, DBObject dbo) {
        super.init(tablename, where, colnames, binds, dbo);
        // Both init overloads end here after the superclass init, so either way the data integrity
        // columns are ROWID and ROWID_ALIAS.
        initHelper();
    }
    
    protected void init(String tablename, String where, List<?> colnames,
            Map<String, ?> binds) {
        super.init(tablename, where, colnames, binds);
        initHelper();
    }

    /**
     * Set the DataIntegrityColumnNames to the ROWID and ROWID_ALIAS
     */
    private void initHelper() {
        // Both names are listed: ROWID as the server names the column and ROWID_ALIAS as
        // getModifiedSql aliases it.
        List<String> dataIntegrityCols = new ArrayList<String>();
        dataIntegrityCols.add("ROWID");
        dataIntegrityCols.add("ROWID_ALIAS");
        setDataIntegrityColumnNames(dataIntegrityCols);
    }
    
    /**
     * Reads the table's column names through a background DatabaseQueryTask. Any failure while
     * queuing the task or getting its result is published as a status message and yields null,
     * which getModifiedSql treats as no expansion.
     */
    private List<String> getColumnNames() {
        DatabaseQueryTask<List<String>> bgGridColumns = new DatabaseQueryTask<List<String>>("getGridColumnNames", IRaptorTaskRunMode.NO_GUI, false, true) {
            private String theQuery;
            
            public String getConnectionName() {
            	return X10ERSTM.this.getConnectionName();
            }
            
            @Override
            public String getQuery() {
                // Quotes already in the names are removed and then added back around each part, so
                // "HR" and HR both give select * from "HR"."EMP" where 1 = 0, which returns column
                // metadata but no rows.
                String schemaName = _schemaName.replaceAll("\"", "");
                String tableName = _tablename.replaceAll("\"", "");
                theQuery = "select * from \"" + schemaName + "\".\"" + tableName + "\" where 1 = 0";
                return theQuery;
            }

            @Override
            protected List<String> doWork() throws TaskException {
                Statement s = null;
                Connection conn = null;
                ReentrantLock connLock = null;
                
                // An open result set already carries the metadata, so in that case no query is
                // run.
                if( _rs != null ) {
                    try {
                        return X10ERSTM.getColumnNames(_rs);
                    } catch (SQLException e) {
                        throw new TaskException(e);
                    }
                }
                Connections connections = Connections.getInstance();
                
                // The named connection lock is taken only if this thread does not already hold it.
                connLock = Connections.getInstance().getLock(getConnectionName());
                if (!connLock.isHeldByCurrentThread()) {
                    connLock.lock();
                }
                try {
                	conn = X10ERSTM.this.getConnection();
                    connections.getLock(conn);
					s = conn.createStatement();
					// theQuery is set only by getQuery, so this relies on getQuery having run
					// before doWork.
					ResultSet rs = s.executeQuery(theQuery);
					return X10ERSTM.getColumnNames(rs);
				} catch (Exception e) {
					throw new TaskException(e);
				} finally {
					// Closing the statement also closes its result set; any error from closing is
					// ignored so it does not replace the task's result or exception.
					try{
						if(s!=null){
							s.close();
						}
					}catch(Exception e){
					
					}
					 if (connLock.isHeldByCurrentThread()) {
	                        connLock.unlock();
	                 }
				}
            }
        };
        try {
            RaptorTaskManager.getInstance().addTask(bgGridColumns);
            return bgGridColumns.getResult();
        } catch (Exception e) {
            publishStatusMessage(e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Reads names from the metadata only, so the cursor position of rs is unchanged. JDBC numbers
     * columns from 1, hence ii + 1: for three columns the names come from indices 1, 2 and 3, in
     * select order.
     */
    private static List<String> getColumnNames(ResultSet rs) throws SQLException {
        List<String> colNames = new ArrayList<String>();
        ResultSetMetaData rsmd = rs.getMetaData();
        for (int ii = 0; ii < rsmd.getColumnCount(); ii++) {
            colNames.add(rsmd.getColumnName(ii + 1));
        }
        return colNames;
    }
    
    /**
     * Every cell reports an editable editor, whatever its row or column.
     */
    public boolean isCellEditorEditable(int rowIndex, int columnIndex) {
        return true;
    }
    
    /**
     * Dropping the cached names makes the next expansion in getModifiedSql read them again.
     */
    public void closeModel() {
    	super.closeModel();
        _addRowScnColumn = false;
        theColumnNames = null;
    }

    /**
     * Delegates to X10ResultSetTableModel with the current grid columns; a null or blank result
     * leaves the query unsorted in getModifiedSql.
     */
    public String getOrderBy()
    {
        return X10ResultSetTableModel.getOrderBy(getGridColumns());
    }

    /**
     * Adds up to count result-set records to _data while holding the named connection lock,
     * opening the result set on first use. Before each record it checks for cancellation and for
     * the invalid flag. Listener notification and the final progress messages come after the lock
     * is released.
     */
    @SuppressWarnings("null")
	@Override
    protected void fetchNext(final int count, final IRaptorTaskProgressUpdater updater) throws ExecutionException{
    	if (allRowsFetched()) { // if we got all of them then we are done.
				return;
			}
        //lock against any one else using this connection
		ReentrantLock connLock = Connections.getInstance().getLock(getConnectionName());
		// lockedHere records whether this call took the lock, so the finally block releases only a
		// lock this call acquired and leaves an outer hold in place.
		boolean lockedHere = !connLock.isHeldByCurrentThread();
		if (lockedHere) {
			connLock.lock();
		}
		ResultSetCondition fetchCondition = null;
		// Created on first use so the first fetch has a list to add to.
		if (_data == null) {
			_data = new ArrayList<>();
		}
		try {

			if (updater != null) {
				updater.checkCanProceed();
			}
			// The result set is opened once and reused across calls; refresh closes and nulls it
			// when it is invalid, which makes this branch open a fresh one.
			if (_rs == null) {
				if (updater != null) {
					updater.getDescriptor().setMessage("Executing: " + getModifiedSql());
				}
				_rs = openResultSet();
			}

			int fetched = 0;
			// Starts as NO_MORE_ROWS, so a call with count 0 ends with a condition that triggers
			// no reset handling.
			fetchCondition = ResultSetCondition.NO_MORE_ROWS;
			List<ResultSetGridCell> row = null;

			while (fetched < count) {
				if (updater != null) {
					updater.checkCanProceed();
				}
				if (is_resultSetInvalidFlag()) {
					break;
				}
				// testAndAdvanceResultSet moves to the next record and classifies it; only
				// NO_MORE_ROWS and RESET change the flow here, and any other value means a record
				// is ready to read.
				fetchCondition = X10ResultSetTableModel.testAndAdvanceResultSet(_rs);
				if (fetchCondition == ResultSetCondition.NO_MORE_ROWS) {
					_alRowsFetched = true;
					break;
				} else if (fetchCondition == ResultSetCondition.RESET) {
					// A reset marks the result set invalid and ends the batch; the listener is
					// told only after the lock is released.
					publishStatusMessage(RSTableMessages.getString("ResultSetTableModel.4") + fetchCondition, null);
					set_resultSetInvalidFlag(true);
					if (row != null) {
						row.clear();
					}
					break;
				}
				// In vertical display each record becomes one grid row per column, holding the
				// column name and then its value. Example: a record of 3 columns adds 3 grid rows,
				// yet fetched rises by 1, so count limits records, not grid rows.
				if (isVerticalDisplay()) {
					for (int i = 1; i <= _rs.getMetaData().getColumnCount(); i++) {
						row = new ArrayList<ResultSetGridCell>();
						row.add(new ResultSetGridCell(_rs.getMetaData().getColumnName(i), getConnectionName()));
						cacheObjectInARow(row, i, _rs);
						addRow(row);
					}
				} else {
					addRow(fetchRowFromResultSet());
				}
				fetched++;
				if (updater != null) {
					updater.getDescriptor().setMessage(MessageFormat
							.format(RSTableMessages.getString("ResultSetTableModel.10"), fetched));
				}
			}
		} catch (SQLException e) {
			// A fresh RSTMSql built from _sql replaces the current one before the database error
			// is rethrown as an ExecutionException.
			_rstmsql = new RSTMSql(_sql);
			throw new ExecutionException(e);
		} catch (DBException e) {
			throw new ExecutionException(e);
		} finally {
			if (lockedHere) {
				connLock.unlock();
			}
		}

		// Runs outside the lock: the listener receives a ResultSetInvalidEvent and the table is
		// redrawn; the invalid state lasts until refresh.
		if (fetchCondition == ResultSetCondition.RESET) {
			publishStatusMessage(RSTableMessages.getString("ResultSetTableModel.5"), null);
			fireStateChanged();
		}

		if (allRowsFetched() && updater != null) {
			updater.getDescriptor().setMessage(RSTableMessages.getString("ResultSetTableModel.6") + getLoadedRowCount());
		} else if (updater != null) {
			updater.getDescriptor().setMessage(MessageFormat.format(RSTableMessages.getString("ResultSetTableModel.10"),
					getLoadedRowCount()));
		}

		if (updater != null) {
			// On each call that has an updater, the descriptor's elapsed time divided by 1000 is
			// added to the running _fetchTime.
			_fetchTime += updater.getDescriptor().getElapsedTime() / 1000f;
		}
    }
    
    /**
     * Only empties the cached rows and redraws the table; _rs is left as it is, and any exception
     * is ignored.
     */
    protected void reopenResultSet()
    {
        try {
            _data.clear();
            fireTableDataChanged();
        } catch (Exception e) {}
    }
    
    /**
     * Held weakly so this model does not keep the listener reachable; only one listener is kept,
     * and adding another replaces it.
     */
    private WeakReference<ChangeListener> theChangeListener;
    
    public void addChangeListener(final ChangeListener listener) {
        theChangeListener = new WeakReference<ChangeListener>(listener);
    }
    
    /**
     * Takes no argument and drops whichever listener is held.
     */
    public void removeChangeListener() {
        theChangeListener = null;
    }
    
    /**
     * Tells the listener that the change came from an invalidated result set.
     */
    private class ResultSetInvalidEvent extends ChangeEvent {
        public ResultSetInvalidEvent(Object source) {
            super(source);
        }
    }
    
    
    /**
     * Does nothing when no listener was added or it has been garbage collected; otherwise it
     * notifies the listener and then fires a full table data change.
     */
    private void fireStateChanged() {
        if (theChangeListener == null) {
            return;
        }
        ChangeListener listener = theChangeListener.get();
        if(listener == null) {
            return;
        }
        listener.stateChanged(new ResultSetInvalidEvent(this));
        
        fireTableDataChanged();
    }

    
    /**
     * Runs the superclass refresh first; then, if a fetch saw a reset, it closes and drops the
     * result set and the cached rows so the next fetchNext reopens the query. If closing throws,
     * _rs and the flag stay as they were and the error is rethrown wrapped.
     */
    @Override
    public void refresh() throws ExecutionException {
        super.refresh();
        if( is_resultSetInvalidFlag() ) {
            if (_rs != null) {
                try {
                    _rs.close();
                    _rs = null;
                    _data.clear();
                } catch (SQLException e) {
                    throw new ExecutionException(e);
                }
            }
            set_resultSetInvalidFlag(false);
        }
    }
    
   
    
    /**
     * Add a <code>ResultSetGridCell</code> for the given result set column to the row.
     * VARBINARY and BINARY values are wrapped in a <code>VarBinaryType</code>, dates and
     * timestamps of the BC era get a leading minus sign, and all other values are handled
     * by the superclass.
     *
     * @throws SQLException
     */
    protected void cacheObjectInARow(List<ResultSetGridCell> row, int i,
            ResultSet rs) throws SQLException {

        Object object = null;
        try {
             // Only binary, date and timestamp values are handled here; every other value goes to
             // the superclass with the same row, index and result set.
             object  = rs.getObject(i);
             // A byte array from a column that is not VARBINARY or BINARY falls to the superclass.
             if (object instanceof byte[]) {
	        	ResultSetMetaData rsmd = rs.getMetaData();
	        	if (rsmd.getColumnType(i) ==  Types.VARBINARY || rsmd.getColumnType(i) ==   Types.BINARY) {         		 
	        		row.add(new ResultSetGridCell(new VarBinaryType((byte[]) object),_connName));
	        	} else {
	        		super.cacheObjectInARow(row,i,rs);
	        	}
	         } else if (object instanceof java.sql.Date){
	            		// A BC-era date is stored as its text with a leading minus sign, so the
	            		// cell then holds a String instead of a Date.
	            		if (isEraBC((java.sql.Date)object)) {
	            			row.add(new ResultSetGridCell("-" + object,_connName));
	            		} else {
	            			row.add(new ResultSetGridCell(object,_connName));
	            		}

	        }
	        else if (object instanceof java.sql.Timestamp){
		    		// Handled like dates; Timestamp needs its own isEraBC overload because it is
		    		// not a java.sql.Date.
		    		if (isEraBC((java.sql.Timestamp)object)) {
		    			row.add(new ResultSetGridCell("-" + object,_connName));
		    		} else {
		    			row.add(new ResultSetGridCell(object,_connName));
		    		}
	
	        	}
	        else {
		        super.cacheObjectInARow(row,i,rs);
	   	        	
	        }
        } catch (SQLException e) {
       		// If reading the value or its metadata fails, the superclass handles the column
       		// instead, and any error it throws propagates.
       		super.cacheObjectInARow(row,i,rs);
        }
             }

    
    /**
     * Loads the value's milliseconds into the shared calendar and checks its era; clear first
     * resets fields left from the previous call. The Timestamp overload below works the same way.
     */
    private boolean isEraBC(Date o) {
		_calendar.clear();
		_calendar.setTimeInMillis(o.getTime());
        if (_calendar.get(Calendar.ERA) == GregorianCalendar.BC) {
        	return true;
        }
		return false;
        
    }
    
    private boolean isEraBC(Timestamp o) {
		_calendar.clear();
		_calendar.setTimeInMillis(o.getTime());
        if (_calendar.get(Calendar.ERA) == GregorianCalendar.BC) {
        	return true;
        }
		return false;
        
    }
    
    /**
     * An inner class, so each updater works on its enclosing model's schema, table, result set,
     * grid columns and _log. Each write method returns the number of rows that failed.
     */
    public class X10DataTabGridUpdater implements IRaptorGridUpdater {

		/**
		 * Returns null whatever the cell and value.
		 */
		@Override
		public GridCellUpdateInfo cellUpdated(String name, RaptorGridRowModel raptorGridModel, int rowNum, int colNum,
				Object value) {
			return null;
		}

		/**
		 * Builds and runs one anonymous block per row that is not marked deleted, in three passes
		 * over the columns: names, then values, then binds, which must stay in step. With ID = 1
		 * and NAME empty the block is BEGIN INSERT INTO HR.EMP (ID) VALUES (:ID) RETURNING ROWID
		 * INTO :rowid; END;, where the column list uses the addDbQuotes form of each name. The
		 * returned ROWID is stored on the row, and extended-type values are then saved against it.
		 */
		@Override
		public int insertRows(String name, List<RaptorGridRowModel> raptorGridModels, IRaptorTaskProgressUpdater updater,
				List<String> errMsgs) throws SQLException, DBException, ExecutionException {
			int errCount = 0;
			  for (RaptorGridRowModel row: raptorGridModels) {
		            if ( updater != null ) {
		                updater.checkCanProceed();
		            }

		            if ( row.isDeleted() ) {
		                continue;
		            }

		            StringBuffer sb = new StringBuffer();
		            Map<String, ExtendedType> extendedValues = new HashMap<String, ExtendedType>();
		            String tblName = _schemaName + "." +   _tablename;
		            sb.append("BEGIN INSERT INTO ");
		            sb.append(tblName);

		            boolean first = true;

		            //Emptycols have no value set to them and should not be included in the
		            //sql statement
		            int emptyCols = 0;
		            boolean allEmptyCols=false;
		            String colName;
		            Object colObj;
		            String display;

		            int colCount = getGridColumns().size();
		            // Counts the columns the name pass can list: the grid count less the ROWID and
		            // SCN columns. When every one of them is empty, the statement gets no column
		            // list and all values come from the allEmptyCols branch below.
		            int colCountWithoutRowid = colCount - ((_addRowIdColumn) ? 1 : 0) - ((_addRowScnColumn) ? 1 : 0);
		            int sqlType = -1;
		            ResultSetMetaData tabrsmd = _rs.getMetaData();

		            for (int ii=0; ii<colCount; ii++) {
		                colName = getColumnName(ii);
		                if (!DATA_INTEGRITY_COLS.contains(colName)) {
		                    colName = DBUtil.getInstance(getConnection()).addDbQuotes(colName, false);
		                    colObj = row.getRow().get(ii).getCellData();
		                    display = row.getRow().get(ii).getDisplayValue(Integer.MAX_VALUE);
		                    sqlType   = getColumnSqlType(ii);
		                    // Non-binary extended values are collected and saved through saveToDb
		                    // after the insert; binary ones are bound directly as streams.
		                    if (colObj instanceof ExtendedType && sqlType != java.sql.Types.VARBINARY && sqlType != java.sql.Types.BINARY) {
		                        extendedValues.put(colName, (ExtendedType)colObj);
		                    }
		                    if( display != null && display.length() > 0) {
		                        if (!first) {
		                            sb.append(", ");
		                        } else {
		                            first = false;
		                            sb.append(" (");
		                        }
		                        sb.append(colName);
		                    } else {
		                        emptyCols++;
		                    }
		                }
		            }
		            if( emptyCols == colCountWithoutRowid) { //we had no values
		                allEmptyCols = true;
		                sb.append(" VALUES (");
		            } else {
		                sb.append(") VALUES (");
		            }


		            //build the log entry string
		            StringBuffer valuesLog = new StringBuffer(sb.substring(6));
		            // valuesLog, built just above from sb.substring(6), drops the leading BEGIN
		            // and its space, so the logged text starts at INSERT INTO; the values are
		            // logged as literals instead of placeholders.
		            boolean cont=false;
		            int valueCount = 1;
		            
		            String dbType = null;
		            
		            int ii;
		            for (ii=0; ii<colCount; ii++) {
		                colName = getColumnName(ii);
		                if (!DATA_INTEGRITY_COLS.contains(colName)) { //no need to include ROWID as it is auto-generated
		                    colObj = row.getRow().get(ii).getCellData();
		                    display = row.getRow().get(ii).getDisplayValue(Integer.MAX_VALUE);
		                    if (cont) {
		                        sb.append(", ");
		                        valuesLog.append(", ");
		                    }
		                    sqlType   = getColumnSqlType(ii);
		                    // An extended value is inserted as the empty literal from
		                    // getEmptyExtendedType, with no placeholder, and its real content is
		                    // written by saveToDb once the ROWID is known.
		                    if( display != null && display.length() > 0 && DataTypesUtil.isExtendedType(colObj, sqlType)
		                    		&& (sqlType != java.sql.Types.VARBINARY && sqlType != java.sql.Types.BINARY)
		                    		) {// we must set empty extended types
		                        sb.append(DataTypesUtil.getEmptyExtendedType(colObj, sqlType));
		                        valuesLog.append(DataTypesUtil.getEmptyExtendedType(colObj, sqlType));
		                        valueCount++;
		                        cont = true;
		                    } else if( display != null && display.length() > 0) {
		                        sb.append(":" + colName );
		                        // The log shows the display text as a quoted literal with single
		                        // quotes doubled, so O'Brien is logged as 'O''Brien'.
		                        valuesLog.append("'" + display.replaceAll("'", "''") + "'");
		                        valueCount++;
		                        cont = true;
		                    } else {  // column without a value
		                        // When no column has a value, each one gets DEFAULT for a TABLE
		                        // object and NULL for any other object type: two columns of a
		                        // table give VALUES (DEFAULT, DEFAULT).
		                        if (allEmptyCols) { //no values were chosen, use default values (if they exist)
		                            if (_dbObject.getObjectType().equals("TABLE")) {
		                                sb.append("DEFAULT");
		                                valuesLog.append("DEFAULT");
		                            } else {
		                                sb.append("NULL");
		                                valuesLog.append("NULL");
		                            }
		                            valueCount++;
		                            cont = true;
		                        } else {
		                             cont = false;
		                        }
		                    }
		                }
		            }

		            // A final column without a value can leave a separator appended for it with
		            // nothing after it; that separator is cut from both the statement and the log.
		            if (sb.toString().endsWith(", ")) {
		                sb.replace(sb.lastIndexOf(","), sb.length(), ""); //remove trailing comma
		                valuesLog.replace(valuesLog.lastIndexOf(","), valuesLog.length(), "");
		            }
		            sb.append(")");
		            valuesLog.append(")");
		            // The INSERT text is logged before the block runs, so rows that fail are
		            // logged as well.
		            _log.add(valuesLog.toString());  // log string to be used for batch update
		            //append a returning clause to get the ROWID of the new row
		            sb.append(" RETURNING ROWID INTO :rowid; END;");

		            CallableStatement cstmt = null;
		            boolean ok = false;
		            try {
		                // Placeholders are bound by position, in the same column order and under
		                // the same conditions as the value pass, so bindex advances exactly once
		                // per placeholder.
		                cstmt = getConnection().prepareCall(sb.toString());
		                int bindex = 1;
		                for (ii=0; ii<colCount; ii++) {
		                    colName = getColumnName(ii);
		                    if (!DATA_INTEGRITY_COLS.contains(colName)) { //no need to include ROWID as it is auto-generated
		                        colObj = row.getRow().get(ii).getCellData();
		                        display = row.getRow().get(ii).getDisplayValue(Integer.MAX_VALUE);
		                        sqlType   = getColumnSqlType(ii);

		                        // Binary cells are cast to VarBinaryType and streamed, with
		                        // available() giving the length.
		                        if( !allEmptyCols && display != null && display.length() > 0 && (sqlType == java.sql.Types.VARBINARY || sqlType == java.sql.Types.BINARY)) {
		                        	VarBinaryType vb = (VarBinaryType) colObj;
		                        	java.io.InputStream val = vb.getBinaryStream(); // mmm assumes good data.
		                        	int alen = val.available();
		                        	cstmt.setBinaryStream(bindex, val, alen);                         
		                        	bindex++;
		                        } else if( !allEmptyCols && display != null && display.length() > 0
			                    		&& !( colObj instanceof ExtendedType) ) {
		                        	
	                                try {
	                                	dbType = getColumnSqlTypeName(ii);
	                                	if (dbType == null) {
	                                		dbType = "unknown";
	                                	}
	                                } catch (Exception e) {
	                                	dbType = "unknown";
	                                }
			                        
	                                // Text such as 1.5f in a BINARY_FLOAT or NUMBER column is
	                                // bound with setFloat; Float.parseFloat accepts the trailing f
	                                // and gives 1.5. Text such as abcf throws
	                                // NumberFormatException, and its handler names the column
	                                // through ii.
	                                if (display != null && (dbType.equals("BINARY_FLOAT")|| dbType.equals("NUMBER")) &&
	                                		   display.toLowerCase().endsWith("f") ) {
	                                	cstmt.setFloat(bindex, (Float.parseFloat(display))); 
			                        } else {
		                            cstmt.setString(bindex, display);
			                        }
		                            bindex++;
		                        } 
		                        
		                    }
		                }

		                // The out parameter takes the position after the last value bind and
		                // returns the new row's ROWID as text; setRowId stores it for the saveToDb
		                // calls below.
		                cstmt.registerOutParameter(bindex, java.sql.Types.VARCHAR);
		                ok = cstmt.execute();
		                setRowId(row, cstmt.getString(bindex));
		               // Now deal with extended datatypes
                        boolean saveResult = true;
		                // Every extended value is saved even after one fails, because &= still
		                // evaluates each call.
		                for (Map.Entry<String, ExtendedType> me: extendedValues.entrySet()) {
		                    colName = me.getKey();
		                    saveResult &= me.getValue().saveToDb(getConnection(), tblName, colName,
		                                                getRowId(row), getRowScn(row), _addRowScnColumn, _log);
		                }
		                // with extended values the row counts as an error when any of its saves fails
		                if (extendedValues.size() > 0) {
		                    ok = saveResult;
		                    if (!ok) {
		                        ++errCount;
		                    }
		                }
		            } catch (NumberFormatException nfe) {
		                // ii still holds the column being bound when a parse fails, so the message
		                // names that column.
		                row.setError(MessageFormat.format(ConnectionArb.getString("EDITRSM_FORMAT_ERR"),
		                                                  getColumnName(ii)));
		                ++errCount;
		            } catch (IllegalArgumentException iae) {
		                row.setError(MessageFormat.format(ConnectionArb.getString("EDITRSM_FORMAT_ERR"),
		                                                  getColumnName(ii)));
		                ++errCount;
		            } catch(SQLException e) {
		            	 // The message passes through TTSQLExceptionScrubber, and the same text
		            	 // goes to the log and to the row.
		            	 String scrubbed = TTSQLExceptionScrubber.getMessage(e.getLocalizedMessage());
		                _log.add(scrubbed);
		                row.setError(scrubbed);
		                ++errCount;
		            } catch (Exception e) {
		                // Other failures are logged at SEVERE, with the first stack frame as the
		                // message.
		                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
		                row.setError(e.getLocalizedMessage());
		                ++errCount;
		            } finally {
		                try {
		                    if (cstmt != null) {
		                        cstmt.close();
		                    }
		                } catch(SQLException e)  {}
		            }
		        }
		        return errCount;
		}

		/**
		 * Builds UPDATE schema.table SET col = ?, ... WHERE ROWID = ? from the cells that are
		 * marked updated and hold non-null data. Example: a changed NAME gives UPDATE HR.EMP SET
		 * NAME = ? WHERE ROWID = ?, with the ROWID bound last. Non-binary extended values never
		 * enter the SET list; they are saved through saveToDb after the update.
		 */
		@Override
		public int updateRows(String name, List<RaptorGridRowModel> raptorGridModels, IRaptorTaskProgressUpdater updater,
				List<String> errMsgs) throws SQLException, DBException, ExecutionException {
			 int errCount = 0;
		        for (RaptorGridRowModel row: raptorGridModels) {
		            if ( updater != null ) {
		                updater.checkCanProceed();
		            }
		            StringBuffer sb = new StringBuffer();
		            List<ResultSetGridCell> updateCols = new ArrayList<ResultSetGridCell>();

		            String tblName = _schemaName + "." + _tablename;
		            sb.append("UPDATE ");
		            sb.append(tblName + " SET ");

		            //build a log entry to add in the UI front end to be used for batch entry
		            StringBuffer logEntry = new StringBuffer(sb.toString());
		            boolean first = true;
		            String colName;
		            
		            ResultSetMetaData meta = _rs.getMetaData();

		            int colCount = getGridColumns().size();
		            int colCountWithoutRowid = colCount - ((_addRowIdColumn) ? 1 : 0) - ((_addRowScnColumn) ? 1 : 0);
		            int sqlType = -1;
		            int ii;
		            for (ii=0; ii<colCount; ii++) {
		                colName = getColumnName(ii);
		                if (!DATA_INTEGRITY_COLS.contains(colName)) {//no need to include ROWID, we already know it
		                    ResultSetGridCell c = row.getRow().get(ii);
		                    Object o = c.getCellData();
		                    String display = c.getDisplayValue(Integer.MAX_VALUE);
		                    boolean update = c.isUpdated();
		                    sqlType   = getColumnSqlType(ii);

		                    // Non-binary extended values are left out of the SET list; binary ones
		                    // stay in it and are bound as streams.
		                    if (o != null && (( o instanceof ExtendedType) && !(sqlType == java.sql.Types.VARBINARY || sqlType == java.sql.Types.BINARY) ))  {
		                        continue;
		                    }
		                    if (o != null && update) {
		                        updateCols.add(c);
		                        if (!first) {
		                            sb.append(", ");
		                            logEntry.append(", ");
		                        } else {
		                            first = false;
		                        }
		                        colName = DBUtil.getInstance(getConnection()).addDbQuotes(colName, false);
		                        sb.append(colName + " = ?");
		                        // The log shows quoted values, and empty display text is logged
		                        // through quote(null).
		                        logEntry.append(colName + " = " + quote((display.length() == 0) ? null : display));
		                    }
		                }
		            }

		            sb.append(" WHERE ROWID = ?");
		            logEntry.append(" WHERE ROWID = " + quote(getRowId(row)));
		            // As with inserts, the log entry is added before the statement runs.
		            _log.add(logEntry.toString());

		            PreparedStatement preparedStatement = null;
		            try {
		                preparedStatement = getConnection().prepareStatement(sb.toString());
		                int cc = 1;
		                for (ResultSetGridCell c: updateCols) {
		                	String display;
		                    Object o = c.getCellData();
		                    // The bind pass looks up each cell's column again to learn its type;
		                    // ii is set to that column's index so a parse failure names it.
		                    ResultSetGridColumn col = getGridColumnForCell(c);
		                    if( o == null || col == null) {
		                        continue;
		                    }
		                    ii = getGridColumns().indexOf(col);
		                    
		                    String tabDataType = col.getSqlTypeName();
		                  	 sqlType = col.getSqlType();
		                    try {
		                      	if (tabDataType == null) {
		                      		tabDataType = "unknown";
		                      	}
		                    } catch (Exception e) {
		                    	tabDataType = "unknown";
		                    }
		                    
		                    // DATE and TIMESTAMP values are bound as the text of the cell data for
		                    // the server to convert; empty text binds NULL of the column's SQL
		                    // type.
		                    if( tabDataType.equals("DATE") || tabDataType.equals("TIMESTAMP")) {
		                    	display = o.toString();
                                if (display.length() == 0) { // an empty value is bound as NULL
                                	preparedStatement.setNull(cc, sqlType);
                                } else {
		                            preparedStatement.setString(cc, display);
                                }
                                cc++;
		                    } else if (o != null &&  (tabDataType.equals("BINARY_FLOAT")|| tabDataType.equals("NUMBER")) &&
                			o.toString().toLowerCase().endsWith("f") ) {
		                        	// Uses the same trailing-f rule as inserts: 2.5F in a NUMBER
		                        	// column is bound as the float 2.5.
		                        	preparedStatement.setFloat(cc, (Float.parseFloat(o.toString()))); 
                                   cc++;	
		                       	
	                                
		                    }
		                    
		                    else if (!tabDataType.equals("CLOB")) {
	                                // Empty text binds NULL; for types that DataTypesUtil treats
	                                // as extended, the type name is passed to setNull as well.
	                                if( o.toString().length() == 0) {
	                                	if (DataTypesUtil.isExtendedType(null, sqlType) ) {
	                                		preparedStatement.setNull(cc, sqlType, tabDataType);							
	                                	} else {
	                                		preparedStatement.setNull(cc, sqlType);							
	                                		
	                                	}	                            
		                            cc++;
		                        } else if( sqlType == java.sql.Types.VARBINARY || sqlType == java.sql.Types.BINARY) {
		                        	VarBinaryType vb = (VarBinaryType) o;
		                        	java.io.InputStream v = vb.getBinaryStream(); // mmm assumes good data.
		                        	int alen = v.available();
		                        	preparedStatement.setBinaryStream(cc, v, alen);	       
		                        	
		                        	 cc++;
		                        
		                        } else {
		                            preparedStatement.setString(cc, o.toString());
		                            cc++;
		                        }
		                    } else {
		                        // CLOB values are not bound here but still take a parameter position
		                        cc++;
		                    }
		                }
		                // The ROWID takes the final position, after the positions used by the
		                // updated cells.
		                preparedStatement.setString(cc, getRowId(row));
		                ++cc;
		                int ret;
		                Object o1;
		                boolean ok;
		                // No UPDATE runs unless at least one plain column changed.
		                if (updateCols.size() > 0) {
		                    ret = preparedStatement.executeUpdate();
		                    // A count of one means the ROWID matched, and only then are the row's
		                    // extended values saved; zero means no row matched, and the row is
		                    // marked with an update error.
		                    if (ret == 1) { // returns number of rows updated
		                        for (ii=0; ii<colCount; ii++) {
		                            colName = getColumnName(ii);
		                            if (!DATA_INTEGRITY_COLS.contains(colName)) {//no need to include ROWID, we already know it
		                                o1 = row.getRow().get(ii).getCellData();
		                                sqlType   = getColumnSqlType(ii);
		                                if ((sqlType == java.sql.Types.VARBINARY || sqlType == java.sql.Types.BINARY)) {
		                                    // no work
		                                } else  if( o1 != null && o1 instanceof ExtendedType) {
		                                    ok = ((ExtendedType)o1).saveToDb(getConnection(),
		                                                                     tblName,
		                                                                     getColumnName(ii), getRowId(row), getRowScn(row), _addRowScnColumn, _log);
		                                    if (!ok) {
		                                        ++errCount;
		                                    }
		                                } 
		                            }
		                        }
		                    } else if (ret == 0) {
		                        row.setError(ConnectionArb.getString("EDITRSM_UPDATE_ERR") + System.getProperty("line.separator"));
		                        ++errCount;
		                    }
		                } else {
		                    // With no plain column changed, no UPDATE runs. The row counts as
		                    // saved only if it has extended-type values and every save of them
		                    // returned true.
		                    boolean saved = false;
		                    boolean failed = false;

		                    for (ii=0; ii<colCount; ii++) {
		                        colName = getColumnName(ii);
		                        if (!DATA_INTEGRITY_COLS.contains(colName)) {//no need to include ROWID, we already know it
		                            o1 = row.getRow().get(ii).getCellData();
		                            sqlType   = getColumnSqlType(ii);
		                            if ((sqlType == java.sql.Types.VARBINARY || sqlType == java.sql.Types.BINARY)) {
		                                // no work
		                            } else  if( o1 != null && o1 instanceof ExtendedType) {
		                                saved = ((ExtendedType)o1).saveToDb(getConnection(),
		                                                                    tblName,
		                                                                    getColumnName(ii),
		                                                                    getRowId(row), getRowScn(row), _addRowScnColumn, _log);
		                                failed |= !saved;
		                            }
		                        }
		                    }
		                    // Example: two extended columns whose saves return false and then true
		                    // leave saved true and failed true, so the row still counts as an
		                    // error.
		                    if (!saved || failed) {
		                        ++errCount;
		                    }
		                }
		            } catch (NumberFormatException nfe) {
		                row.setError(MessageFormat.format(ConnectionArb.getString("EDITRSM_FORMAT_ERR"),
		                                                  getColumnName(ii)));
		                ++errCount;
		            } catch (IllegalArgumentException iae) {
		                row.setError(MessageFormat.format(ConnectionArb.getString("EDITRSM_FORMAT_ERR"),
		                                                  getColumnName(ii)));
		                ++errCount;
		            }catch(SQLException e) {
		                // Unlike inserts, the server message is logged and shown unchanged.
		                _log.add(e.getLocalizedMessage());
		                row.setError(e.getLocalizedMessage());
		                ++errCount;
		            } catch (Exception e) {
		                // Here the row gets no error text; the failure is only logged and counted.
		                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
		                ++errCount;
		            } finally {
		                try {
		                    if (preparedStatement != null) {
		                        preparedStatement.close();
		                    }
		                } catch(SQLException e)  {}
		            }
		        }
		        return errCount;
		}

		/**
		 * Deletes each posted row by ROWID; the log entry is added before the statement runs. A
		 * row that matches nothing gets a delete error, and a row whose delete fails gets the
		 * server's message; both count toward the result.
		 */
		@Override
		public int deleteRows(String name, List<RaptorGridRowModel> raptorGridModels, IRaptorTaskProgressUpdater updater,
				List<String> errMsgs) throws SQLException, DBException, ExecutionException {
			int errCount = 0;

	        String rowId;
	        for (RaptorGridRowModel row: raptorGridModels) {
	            if ( updater != null ) {
	                updater.checkCanProceed();
	            }
	            if ( row.isNew() ) {
	                continue; //can't delete from DB a row that isn't posted to DB.
	            }
	            StringBuffer sb = new StringBuffer();
	            String tblName = _schemaName + "." +   _tablename;

	            sb.append("DELETE FROM ");
	            sb.append(tblName + " WHERE ROWID = ");

	            //build log entry to add in UI for batch
	            StringBuffer logEntry = new StringBuffer(sb.toString());

	            // The statement binds the ROWID as a parameter, while the log shows it as a quoted
	            // literal.
	            sb.append("?");
	            logEntry.append(quote(getRowId(row)));

	            //add to batch that will be read back into the controller
	            _log.add(logEntry.toString());

	            PreparedStatement ps = null;

	            try {
	                ps = getConnection().prepareStatement(sb.toString());
	                rowId = getRowId(row);
	                ps.setString(1, rowId);
	                
	                // Zero rows means the ROWID no longer matches any row in the table.
	                int ret = ps.executeUpdate();
	                if (ret == 1) {
	                    // ok;
	                } else if (ret == 0) {
	                    row.setError(ConnectionArb.getString("EDITRSM_DELETE_ERR") + System.getProperty("line.separator"));
	                    ++errCount;
	                }
	            }
	            catch(SQLException e) {
	                _log.add(e.getLocalizedMessage());
	                row.setError(e.getLocalizedMessage());
	                ++errCount;
	            } catch (Exception e) {
	                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
	                row.setError(e.getLocalizedMessage());
	                ++errCount;

	            } finally {
	                try {
	                    if (ps != null) {
	                        ps.close();
	                    }
	                }
	                catch(SQLException e) {
	                }
	            }
	        }
	        return errCount;
		}
    }

	
	
}
