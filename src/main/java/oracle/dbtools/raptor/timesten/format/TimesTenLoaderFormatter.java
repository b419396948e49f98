package oracle.dbtools.raptor.timesten.format;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.query.QueryCache;
import oracle.dbtools.raptor.timesten.Messages;
import oracle.dbtools.raptor.timesten.commands.BuiltInProcedure;
import oracle.dbtools.raptor.utils.DBObject;
import oracle.i18n.util.LocaleMapper;

/**
 * ttBulkCp loader file formatter implementation.
 *  
 *  
 */
public class TimesTenLoaderFormatter extends GenericResultsFormatter {
    private String theTableName;
    private List<String> theColumnNames;
    private Map<String, String> theColumnTypes;
    
    public TimesTenLoaderFormatter() {
        // Specify name and file filter parameters. 
        // Note, that the file filter label is specified via getString method, which provides
        // consistent way to translate names into a national languages.
        super("TTBULKCP",
                Messages.getString("TimesTenLoaderFormatter.LoaderFile"), "dump");
    }
    public void setTableName(String  tableName) {
        theTableName = tableName;
    }

    /** 
     *  Description: This method is called before any rows or data is output. 
     *  It is used to write the beginning of the formatted output or perform 
     *  any other initialization that is required for the plug-in.
     * 
     */
    public void start() throws IOException{
        //Get Oracle character set name for the output encoding
        String characterSet = LocaleMapper.getOraCharacterSet(3, getEncode());
        // When no Oracle character set name is found, the encoding name is used as it stands.
        if (characterSet == null)
            characterSet = getEncode();
        
        String ncharEncoding = null;
        // The NCHARENCODING value maps AL32UTF8 to UTF-8 and US7ASCII to ASCII. Any other name
        // passes through unchanged.
        if (characterSet.equalsIgnoreCase("AL32UTF8") )
          ncharEncoding = "UTF-8";
        else if (characterSet.equalsIgnoreCase("US7ASCII") )
          ncharEncoding = "ASCII";
        else
          ncharEncoding = characterSet;
        // TimesTen headers add DATEMODE=TIMESTAMP, and Oracle headers add TSFORMAT=Oracle instead.
        // For any other connection, no directive lines are written.
        if (isTimesTen() ) {
	    write("##ttBulkCp:FSEP=,:QUOTES=1"+ getLineTerminator());
	    write("##ttBulkCp:CHARACTERSET="+ characterSet+ getLineTerminator());
	    write("##ttBulkCp:NCHARENCODING="+ ncharEncoding+ getLineTerminator());
	    write("##ttBulkCp:DATEMODE=TIMESTAMP"+ getLineTerminator());
        } else if (isOracle() ) {
            write("##ttBulkCp:FSEP=,:QUOTES=1:TSFORMAT=Oracle"+ getLineTerminator());
	    write("##ttBulkCp:CHARACTERSET="+ characterSet+ getLineTerminator());
	    write("##ttBulkCp:NCHARENCODING="+ ncharEncoding+ getLineTerminator());
        }
        //Current date
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        write("#Generated at : " + timestamp.toString() + getLineTerminator());
        // Ends the comment header. The column list follows, so setTableName must have been called
        // before start().
        write("#end " + getLineTerminator());
        printColumnData();
    }
    
    /** 
     * Description: This method is called before data from each row is output. 
     * Nothing needs to be done here for this format.
     * 
     */
    public void startRow() throws IOException{
        
    }
    
    
    /**
     * Print a column value enclosed in double quotes.
     * 
     * @param value
     * @param columnIndex
     * @param colType
     * @throws IOException
     */
    public void printColumnWithDoubleQuotes(Object value, int columnIndex, int colType) throws IOException {
        // The first column gets no leading comma. A null in a later column writes only the comma,
        // and a null first column writes nothing. For example, a, null, b gives "a",,"b".
        String prefix = "";
        if (value != null && columnIndex == 0) {
            prefix = "\"" + cleanString(getValue(value).toString()) + "\"";
        }else if (value != null || columnIndex != 0) {
            if (value != null && columnIndex > 0) {
                prefix = ",\"" + cleanString(getValue(value).toString()) + "\"";
            }else if (value == null && columnIndex > 0)
                prefix = ",";
        }
        write(prefix);
    }

    public void printColumnWithoutQuotes(Object value, int columnIndex, int colType) throws IOException {
        String prefix = "";
        if (value != null && columnIndex == 0) {
            prefix = getValue(value).toString();
        }else if (value != null || columnIndex != 0) {
            if (value != null && columnIndex > 0) {
                prefix = ","+ getValue(value).toString();
            }else if (value == null && columnIndex > 0)
                prefix = ",";
        }
        write(prefix);
    }

    public void printBinaryColumn(Object value, int columnIndex, int colType) throws IOException {
        String prefix = "";
        if (value != null && columnIndex == 0) {
            prefix = "{" + cleanString(getValue(value).toString()) + "}";
        }else if (value != null || columnIndex != 0) {
            if (value != null && columnIndex > 0) {
                prefix = ",{" + cleanString(getValue(value).toString()) + "}";
            }else if (value == null && columnIndex > 0)
                prefix = ",";
        }
        write(prefix);
    }
    
  /**
   * Relies on printColumnData having filled theColumnNames during start().
   */
  public void printColumn(Object value, int columnIndex, int colType) throws IOException {
    String cName = theColumnNames.get(columnIndex);
        switch (getDataType(columnIndex)) {
        case Types.BINARY :
        case Types.VARBINARY :
        case Types.LONGVARBINARY :
          printBinaryColumn(value, columnIndex, colType);
          break;

        case Types.CHAR :
        case Types.VARCHAR :
        case Types.LONGVARCHAR :
                                  
          // Column types are loaded only for TimesTen, so the map is consulted only then.
          // Character columns typed ROWID are written without quotes.
          if ( isTimesTen()){
            if (theColumnTypes.get(cName) != null && theColumnTypes.get(cName).equalsIgnoreCase("ROWID")){
              printColumnWithoutQuotes(value, columnIndex, colType);
              break;
            }
          }
          printColumnWithDoubleQuotes(value, columnIndex, colType);
          break;
          
        default :
          printColumnWithoutQuotes(value, columnIndex, colType);
          break;
        }
  }

    /**
     * The replacement strings are regex replacements, so each backslash pair in the literal yields
     * one output backslash. For example, a\b"c becomes a\\b\"c. Backslashes are doubled first, so
     * the backslash added before a quote is never doubled again.
     */
    public String cleanString(String aData) {         
    	   String str = aData;
           //protect escape character
           str = str.replaceAll("\\\\", "\\\\\\\\");
           //escape double quotes
           str = str.replaceAll("\"", "\\\\\"");
           return str;
   } 
 
    /** 
     * Description: This method is called after a row of data has been output. 
     * It is used to close the line.
     * 
     */
    public void endRow() throws IOException {
        write(getLineTerminator());               
    }
    
    /** 
     * Description: Write the column list header.
     */
    protected void printColumnData() throws IOException{   
        theColumnNames = getColumns();
        try 
        {
          Connection conn = getConnection();
          String schemaName = getObjectOwner();
          if (isTimesTen()){
            theColumnTypes = getColumnType(schemaName,theTableName, conn );
          }
        } catch ( SQLException e)
        {
          // start() may only throw IOException, so the SQL failure is rethrown as one and keeps
          // the original stack trace.
          IOException ioe = new IOException("Cannot process column type");
          ioe.setStackTrace(e.getStackTrace());
          throw ioe;
        }
        for (int columnIndex = 0; columnIndex < theColumnNames.size(); columnIndex++) {
            String columnName = theColumnNames.get(columnIndex);
            //Print column Name
            if (!isTimesTen()){
              write("# "+(columnIndex+1) +". "+columnName + getLineTerminator());  
            }else {
            // Writes lines such as "# 1. ID NUMBER ", for TimesTen alone, whose column types were
            // loaded above. The type is looked up by column name, so names must match the first
            // column of the metadata query exactly.
            write("# "+(columnIndex+1) +". "+columnName +" "+ theColumnTypes.get(columnName)+" "+ getLineTerminator());
            }
        }               
    }
 
    /** 
     * Get list of column Names
     * 
     * @return
     */
    private List<String> getColumns() {
        List<String> columnNames = new ArrayList<String>();
        int columnCount = getColumnCount();
        for (int i=0; i< columnCount; i++)
            columnNames.add(getColumnName(i));

        return columnNames;
    }

    /** 
     *  Description: This method is called after all the rows have been output.
     *  It closes the output writer.
     * 
     */
    public void end() throws IOException {
        // Closes the writer, so no output may be written after end().
        getOutWriter().close();
    }

    /** 
     * Return binary array as string
     * 
     * @param b
     * @return
     */
    private String getBinaryValue(byte[] b) {
        StringBuffer sBuf = new StringBuffer(128);
        sBuf.append("{"); 
        sBuf.append(BuiltInProcedure.toHexString(b));
        sBuf.append("}");
        return sBuf.toString();
    }
    
     private static Map<String, String> getColumnType(String schemaName, String tableName, Connection conn) throws SQLException{
       Map<String, String> res = new HashMap<String, String>();
      String sql = QueryCache.getQuery("timesten.table.metadata").getSql();
      // The owner and the table name are substituted as quoted literals. A null owner becomes
      // 'null'.
      sql = sql.replace(":OBJECT_OWNER", quoteLiteral(schemaName));
      sql = sql.replace(":OBJECT_NAME", quoteLiteral(tableName));
      try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
        while (rs.next()){
          // Maps column name to type name. If a name repeats, the last row wins.
          res.put(rs.getString(1), rs.getString(2));
        }
      }
      return res;
    }

    private static String quoteLiteral(String s) {
      return "'" + String.valueOf(s).replace("'", "''") + "'";
    }
     
    public String getObjectOwner()
    {
        DBObject dbObject = getDbObject();
        // Returns null when there is no database object.
        if ( dbObject == null )
            return null;
        return dbObject.getSchemaName();
    }
    
    
    public String getObjectName()
    {
        DBObject dbObject = getDbObject();
        if ( dbObject == null )
            return null;
        return dbObject.getObjectName();    
    }
       
    
    /** 
     * Only the encodings returned by getEncodings are offered.
     * 
     * @return
     */
    public boolean isStandardEncodings() {        
        // Only the list from getEncodings is offered, which is UTF-8 alone.
        return false;
    }
    
    final static String[] encodings = { "UTF-8" };
    /** 
     * Return output encoding.
     * 
     * @return
     */
    public String [] getEncodings() {
        return encodings;
    }
}
