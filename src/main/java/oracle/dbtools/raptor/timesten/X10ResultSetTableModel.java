/*
 * A TimesTen grid table model that builds the query text the grid runs, loads rows from it in
 * pages, and counts its total rows. getModifiedSql wraps the base SQL in a sort wrapper built by
 * getOrderBy and trims a trailing semicolon. fetchNext keeps one open result set in _rs across
 * calls and appends up to a requested number of records to _data while holding the connection
 * lock. When the driver reports a reset, fetchNext sets _resultSetInvalidFlag, drops the result
 * set and clears the cache. cacheObjectInARow stores BC dates as minus-prefixed text, using the
 * shared _calendar.
 */
package oracle.dbtools.raptor.timesten;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.controls.grid.GridColumn;
import oracle.dbtools.raptor.controls.grid.GridColumnSortParameter;
import oracle.dbtools.raptor.controls.grid.RSTMSql;
import oracle.dbtools.raptor.controls.grid.RSTableMessages;
import oracle.dbtools.raptor.controls.grid.ResultSetGridCell;
import oracle.dbtools.raptor.controls.grid.ResultSetTableModel;
import oracle.dbtools.raptor.utils.Connections;
import oracle.javatools.db.DBException;
import oracle.javatools.util.ModelUtil;
import oracle.javatools.util.SwingUtils;

public class X10ResultSetTableModel  extends ResultSetTableModel{

    /**
     * Set when a fetch hits a driver reset. Its getter and setter are synchronized, so a read on
     * one thread sees the latest write made on another.
     */
    protected boolean _resultSetInvalidFlag;
    
    /**
     * One calendar instance shared by both isEraBC overloads. Each call clears it and loads a new
     * instant before reading the era.
     */
    protected Calendar _calendar = Calendar.getInstance();
    
    public synchronized boolean is_resultSetInvalidFlag() {
        return _resultSetInvalidFlag;
    }

    protected synchronized void set_resultSetInvalidFlag(boolean invalidFlag) {
        this._resultSetInvalidFlag = invalidFlag;
    }
    
    @Override
    protected void init(String tablename, String schemaName, List<String> initialFilters,
            Map<String, String> initialFiltersDisplay) {
        super.init(tablename, schemaName, initialFilters, initialFiltersDisplay);
    }
    
    /**
     * Returns null when no base SQL is set. When a sort order exists, the text becomes "select *
     * from (\n<sql>\n ) sub1 order by 2 <dir>", for example. The outer select * keeps the inner
     * column positions, so ordinals from getOrderBy still match.
     */
    public String getModifiedSql() {
        if( _sql == null ) {
            return null;
        }
        StringBuilder sql = new StringBuilder(_rstmsql.getModifiedSql());
        String orderby = getOrderBy();
        if (orderby != null && orderby.trim().length() > 0) {
            sql.insert(0, "select * from (\n");
            sql.append("\n ) sub1 order by ");
            sql.append(orderby);
        }
        return sanitizeOracleSQL(sql.toString());
    }
    
    @SuppressWarnings("unchecked")
    protected PreparedStatement prepareStatement() throws SQLException, DBException {
        PreparedStatement ps = null;
        Connection conn = null;
        Connections connections = null;
        String sql = null;
        
		// When a bind map exists, the positional list is rebuilt from the named binds parsed out
		// of the SQL. With neither a map nor a list, an empty list is used, so DBUtil.bind always
		// gets a non-null list.
		List bindList = getBindList();
		Map bindMap = getBindMap();
        try {
            sql = getModifiedSql();
            assert ModelUtil.hasLength(sql);
            conn= getConnection();
			DBUtil db = DBUtil.getInstance(conn);
			if (getBindMap() != null) { // prepare the named bind variables	
				bindList = db.prepareNonOracleSql(sql, bindMap).getBinds();
			} else if (bindList == null) {
				bindList = Collections.EMPTY_LIST;
			}
			connections = Connections.getInstance();
			// The connection lock is held only while preparing and binding, and the finally block
			// releases it even on failure. The returned statement stays open for the caller to run
			// and close.
			connections.getLock(conn);
			ps = conn.prepareStatement(sql);
			// Turns off JDBC escape processing, so brace escape sequences reach the database
			// unchanged instead of being translated by the driver.
			ps.setEscapeProcessing(false);
			DBUtil.bind(ps, bindList);
		} catch (SQLException ex) {
			// On a SQL failure, a statement that was already prepared is closed before a scrubbed
			// copy of the exception is rethrown.
			if (ps != null) {
				ps.close();
			}
			throw TTSQLExceptionScrubber.cloneScrubbedSQLException(ex);
		} catch (DBException ex) {
		   throw ex;
		} finally {
			if (connections != null) {
				connections.unlock(conn);
			}
		}
		return ps;
	}
    
    /**
     * Removes a trailing semicolon so the text can go to JDBC, unless it ends with the word END;
     * in any case, which keeps a block's terminator. For example, "select 1 from t;" and "select
     * 1 from weekend;" lose it, while "begin null; end;" is kept.
     */
    private static String sanitizeOracleSQL( String sql ){
        sql = sql.trim();
        String usql = sql.toUpperCase();
        // (?s) lets .* span line breaks, so multi-line blocks still match, and \b requires END to
        // be a whole word.
        if (sql.endsWith(";") && !usql.matches("(?s).*\\bEND;")){
                sql = sql.substring(0, sql.lastIndexOf(";"));
        }
        return sql;
    }
	
	public boolean isSortable() {
		return true;
	}
	public boolean supportsOrderingNulls() { 
		return false;
	} 
	/**
	 * Appends up to size records per call and returns at once once everything is loaded. For
	 * example, with size 50 and 20 rows left, 20 are added, then the 21st next() returns false and
	 * sets _alRowsFetched.
	 */
	protected void fetchNext(int size, IRaptorTaskProgressUpdater status) throws ExecutionException {
	
	        if (allRowsFetched()) {
	            return;
	        }
	        // The lock is taken here only when this thread does not already hold it. The finally
	        // block releases it only then, so a caller's hold stays.
	        ReentrantLock connLock = Connections.getInstance().getLock(getConnectionName());
	        boolean lockedHere = !connLock.isHeldByCurrentThread();
	        if (lockedHere) {
	            connLock.lock();
	        }
	        // The row cache is created on first use and only appended to here.
	        if (_data == null) {
	            _data = new ArrayList<List<ResultSetGridCell>>();
	        }
	        ResultSetCondition fetchCondition = ResultSetCondition.NO_MORE_ROWS;
	        try {
	            if (status != null) {
	                status.checkCanProceed();
	            }
	            // The result set is opened on the first call and kept across calls, so the next
	            // call resumes where the previous one stopped.
	            if (_rs == null) {
	            	if (status != null) {
	            		status.getDescriptor().setMessage("Executing: " + getModifiedSql());
	            	}
	            	_rs = openResultSet();
	            }
	
	            int i = 0;
	            List<ResultSetGridCell> row = null;
	            while (i < size) {
	            	if (status != null) {
	            		status.checkCanProceed(); // will throw exception for background thread
	            	}
	                fetchCondition = testAndAdvanceResultSet(_rs);
	                if (fetchCondition == ResultSetCondition.NO_MORE_ROWS) {
	                    _alRowsFetched = true;
	                    break;
	                } else if (fetchCondition == ResultSetCondition.RESET) {
	                    publishStatusMessage(RSTableMessages.getString("ResultSetTableModel.4") + fetchCondition, null);
	                    set_resultSetInvalidFlag(true);
	                    if (row != null) {
	                    	row.clear();
	                    }
	                    _rs.close();
	                    _rs = null;
	                    break;
	                } else {
	                	// In vertical display, each column of the current record becomes its own
	                	// grid row of a name cell plus a value cell. A 3-column record adds 3
	                	// rows, while i still counts records.
	                	if( isVerticalDisplay() ){
	                		int columnIndex = 1;
	                		while( columnIndex <= _rs.getMetaData().getColumnCount()) {
	                			row = new ArrayList<ResultSetGridCell>();
	        		            row.add(new ResultSetGridCell(_rs.getMetaData().getColumnName(columnIndex), getConnectionName()));
	        		            cacheObjectInARow(row,columnIndex,_rs);
	        		            addRow(row);
	        		            columnIndex++;
	                		}
	                	}
	                	else {
		                    row = fetchRowFromResultSet();
			                addRow(row);
	                	}
	                }
	                i++;
	                if (status != null) {
	                	status.getDescriptor().setMessage(MessageFormat.format(RSTableMessages.getString("ResultSetTableModel.10"), i));
	                }
	            }
	        } catch (SQLException e) {
	        	// After a SQL failure, the statement helper is rebuilt from the base _sql.
	        	_rstmsql = new RSTMSql(_sql);
	            throw new ExecutionException(e);
	        } catch (DBException e) {
	            throw new ExecutionException(e);
		} finally {
			if (lockedHere) {
				connLock.unlock();
			}
		}
		if (fetchCondition == ResultSetCondition.RESET) {
			publishStatusMessage(RSTableMessages.getString("ResultSetTableModel.5"), null); // bring up the final status
			reopenResultSet();
		}
		if (allRowsFetched() && status != null) {
			status.getDescriptor().setMessage(RSTableMessages.getString("ResultSetTableModel.6") + getLoadedRowCount());
		} else if (status != null) {
			status.getDescriptor().setMessage(MessageFormat.format(RSTableMessages.getString("ResultSetTableModel.10"), getLoadedRowCount()));
		}
		if (status != null) {
			// The descriptor's elapsed time, divided by 1000, is added to the running _fetchTime
			// total.
			_fetchTime += status.getDescriptor().getElapsedTime() / 1000f;
		}
	}
	
	/**
	 * Runs after the next repaint: it clears the cache, refreshes the model and notifies
	 * listeners. A refresh failure is shown as a status message instead of being thrown.
	 */
	protected void reopenResultSet(final boolean resetCols) {
			SwingUtils.invokeAfterRepaint(new Runnable() {
				@Override
				public void run() {
				try {
				    _data.clear();         
			        refresh();
                    fireTableDataChanged();
                }
                catch (ExecutionException ex){
                    publishStatusMessage(ex.getLocalizedMessage(), ex);
                }
				}
			});
	}
	
	/**
	 * Clears the cached rows and notifies listeners synchronously, on the calling thread.
	 */
	protected void reopenResultSet() {
		try {
			_data.clear();
			fireTableDataChanged();
		} catch (Exception e) {
		}
	}

	 /**
	  * Maps next() to MORE_ROWS or NO_MORE_ROWS. A SQLException whose SQLState is "S1010" becomes
	  * RESET; every other SQLException propagates.
	  */
	 protected static ResultSetCondition testAndAdvanceResultSet(ResultSet rs) throws SQLException {
	        try {
	            boolean hasMoreRows = rs.next();
	            return (hasMoreRows ? ResultSetCondition.MORE_ROWS : ResultSetCondition.NO_MORE_ROWS);
	        } catch (SQLException e) {
	            String sqlState = e.getSQLState();
	            if ("S1010".equals(sqlState)) {
	                return ResultSetCondition.RESET;
	            } else {
	                // This is a normal SQL exception
	                throw e;
	            }
	        }
	    }
	 
	 public String getTableName() {
			return _tablename;
		}

		public String getSchemaName() {
			return _schemaName;
		}

		/**
		 * No columns are skipped for this model.
		 */
		public List<GridColumn> getSkipCols() {
			return Collections.emptyList();
		}
		
		public String getOrderBy() {
			List<GridColumn> columnlist = getGridColumns();
			return getOrderBy(columnlist);
		}
		
		/**
		 * Builds a comma-separated clause from only the columns that have a sort parameter,
		 * ordered by GridColumn's natural order. Each column is written by its 1-based position in
		 * the full list. For example, with columns [A,B] where A is ascending with nulls first and
		 * B is descending, the result is "decode(A, null, 0, 1), 1 <asc>, 2 <desc>".
		 */
		public static String getOrderBy(List<GridColumn> columnlist) {
			StringBuilder orderBy = new StringBuilder();
			if (columnlist != null) {
			    List<GridColumn> orderByList = new ArrayList<GridColumn>();
			    for (GridColumn gc : columnlist) {
			        if (gc.getSortParameter() != null) {
			            orderByList.add(gc);
			        }
			    }
			    Collections.sort(orderByList);
				for (int i = 0; i < orderByList.size(); i++) {
					GridColumn column = orderByList.get(i);
					GridColumnSortParameter.SortDir sortdir = column.getSortParameter().getSortDir();
					GridColumnSortParameter.NullsOption sortNulls = column.getSortParameter().getNullsOption();
					// The alias is preferred over the original name and is used only inside the
					// decode key.
					String col_name = column.getAlias();
					if (col_name == null) {
					    col_name = column.getOriginal();
					}
					// The position comes from the full list, not the sorted one, so it matches the
					// column's ordinal in the wrapper's select *.
					int index = columnlist.indexOf(column) + 1;
					// For these two null and direction pairings, a decode key comes before the
					// ordinal: 0 for null and 1 otherwise for NULLS FIRST, 1 for null and 0
					// otherwise for NULLS LAST. Every other pairing uses the ordinal alone.
					if (sortNulls == GridColumnSortParameter.NullsOption.FIRST && sortdir == GridColumnSortParameter.SortDir.ASCENDING) {
						orderBy.append("decode(" + col_name + ", null, 0, 1)" + ", " + index + " " + sortdir.toString());
					} else if (sortNulls == GridColumnSortParameter.NullsOption.LAST && sortdir == GridColumnSortParameter.SortDir.DESCENDING) {
						orderBy.append("decode(" + col_name + ", null, 1, 0)" + ", " + index + " " + sortdir.toString());
					} else {
						orderBy.append(index + " " + sortdir.toString());
					}
					if (i < orderByList.size() - 1) {
						orderBy.append(", ");
					}
				}
			}
			
			// An empty clause is returned as null, which makes getModifiedSql skip the wrapper.
			return orderBy.toString().length() != 0 ? orderBy.toString() : null;
		}
		/**
		 * Byte arrays from BINARY or VARBINARY columns are stored as raw values, and other byte
		 * arrays go to the superclass. Dates and timestamps in the BC era are stored as text with
		 * a leading minus sign. Any SQLException while reading falls back to the superclass
		 * handling.
		 */
		@Override
		protected void cacheObjectInARow( List<ResultSetGridCell> row, int i, ResultSet rs  ) throws SQLException {
			
	        Object oValue = null;
	       try {
	           oValue = rs.getObject(i);
	           if(oValue instanceof byte[]){
	          ResultSetMetaData rsmd = rs.getMetaData();
	             if (rsmd.getColumnType(i) == Types.VARBINARY ||
	                 rsmd.getColumnType(i) == Types.BINARY
	                 ) {
	              row.add(new ResultSetGridCell(oValue,_connName));
	             } else {
	              super.cacheObjectInARow(row, i, rs);
	             }
	           }
	           else if(oValue instanceof java.sql.Date){
	        	   if( isEraBC((Date) oValue) ) {
	        		   row.add(new ResultSetGridCell("-" + oValue,_connName));
	        	   }
	        	   else row.add(new ResultSetGridCell(oValue,_connName));
	           }
	           else if(oValue instanceof java.sql.Timestamp){
	        	   if( isEraBC((Timestamp) oValue) ) {
	        		   row.add(new ResultSetGridCell("-" + oValue,_connName));
	        	   }
	        	   else row.add(new ResultSetGridCell(oValue,_connName)); 
	           }
	           else super.cacheObjectInARow(row, i, rs);  
	       } catch (SQLException e) {
	           super.cacheObjectInARow( row, i, rs);
	       }
	    }
    /**
     * Loads the instant into the shared calendar in its default time zone and tests the era field.
     */
    private boolean isEraBC(Date oValue) {
  	  _calendar.clear();
  	  _calendar.setTimeInMillis( oValue.getTime());
  	  if( _calendar.get(Calendar.ERA) ==  GregorianCalendar.BC) {
  		  return true;
  	  }
  	  return false; 
      }
    
    private boolean isEraBC(Timestamp oValue) {
    	_calendar.clear();
    	_calendar.setTimeInMillis( oValue.getTime());
    	if( _calendar.get(Calendar.ERA) ==  GregorianCalendar.BC) {
    		  return true;
    	  }
    	return false; 
    }
    
    /**
     * Wraps the modified SQL (recreate) or the raw _sql as "SELECT COUNT(1) FROM (\n...\n) sub1".
     * Positional binds are used first, then named binds, then none. If the connection lock is not
     * obtained, the count stays "0".
     */
    protected int findTotalRows( boolean recreate ){
    	String count = "0";
    	StringBuilder sqlToUse = new StringBuilder("SELECT COUNT(1) FROM (\n");
    	if( recreate ) {
    		sqlToUse.append(getModifiedSql());
    	}
    	else {
    		sqlToUse.append(_sql);
    	}
    	sqlToUse.append("\n) sub1");
    	
    	// Statements beginning with "call", in any case, take this path. They are run and their
    	// rows counted instead of being wrapped.
    	if(_sql != null && _sql.regionMatches(true, 0, "call", 0, 4)) { 
    		  count = findTotalRowsinCallStatement(_sql);
    	  }
    	  else {
    		  Connections conns = Connections.getInstance();
    		  if( conns.lock(_connName ,true) ) {
			    try {
				    DBUtil db = DBUtil.getInstance(_connName);
				    if( getBindList()  != null && getBindList().size() > 0 ){ 
				        count = db.executeReturnOneCol(sqlToUse.toString(), getBindList() );
				    }
				    else if( getBindMap()  != null && getBindMap().size() > 0){		
			            count = db.executeReturnOneCol(sqlToUse.toString(), getBindMap() );
				    }
				    else {
					    count = db.executeReturnOneCol(sqlToUse.toString(), (Map) null );
					}		            
			    }
			    finally {
				    conns.unlock(_connName);
				}
    	      }   
    	   } 
    	 return Integer.parseInt(count);
    }
	
	/**
	 * Runs the text as a plain query and counts rows by stepping through them with next(). An
	 * exception stops counting and returns the rows counted so far, which is 0 if it failed before
	 * the first row.
	 */
	private String findTotalRowsinCallStatement(String sql) {
		  Connection conn = null;
		  int count = 0;
		try {
			conn = getConnection();
			try (Statement st = conn.createStatement();
			        ResultSet rs = st.executeQuery(sql)) {
	          while( rs.next() ){
	              count++;
	          }
			}
		}
		  catch (Exception e) {
		}
		  return Integer.toString(count);
	}
}
