package oracle.dbtools.raptor.timesten.extendedtype;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.extendedtype.ExtendedType;

/**
 * Binary column value holding either raw bytes or a pending load source. The null flag is kept
 * separately from the byte array, so a null array and a flagged SQL NULL are independent states.
 */
public class VarBinaryType implements ExtendedType, Cloneable {

  /** Logger for this class */
  private static final Logger theLogger = Logger.getLogger(VarBinaryType.class.getPackage().getName());


  protected URL loadFromURL = null;        // pending URL from which to load the data
  protected InputStream in = null;   // must be set explicitly on the object to enable data load from that stream
  protected OutputStream out = null; // must be set explicitly on the object to enable data extraction to that stream
  private boolean _isNULL = false;

  public VarBinaryType() {
  }

  /**
   * Builds a new VarBinaryType rather than calling super.clone(). The copy shares the same byte
   * array and stream references with this object.
   */
  public Object clone() throws CloneNotSupportedException {
    VarBinaryType clonedValue = new VarBinaryType();
    clonedValue.loadFromURL = loadFromURL;
    clonedValue.in = in;
    clonedValue.out = out;
    clonedValue._value = _value;
    clonedValue._isNULL = _isNULL;

    return clonedValue;
  }

  public VarBinaryType(byte[] pValue) {
    _value = pValue;
  }

  private byte _value[];

  public byte[] getValue() {
    return _value;
  }

  public void setValue(byte[] pValue) {
    _value = pValue;
  }

  public void duplicate() throws SQLException {
  }

  public void setNULL(boolean isNull) {
    _isNULL = isNull;
  }

  public boolean isSetNULL() {
    return _isNULL;
  }

  public boolean saveToDb(Connection connection, String theQualifiedTableNameFormatted, String theColumnName,
      String theRowIDToProcess, String rowScn, boolean isBatch, List<String> batchStatements) throws SQLException,
      IOException {
    boolean madeChange = false;
    PreparedStatement stmt = null;

    if (loadFromURL != null) {
      // There is a pending URL to load from. Do it.
      in = loadFromURL.openStream();

      if (in != null) {
        // Make the UPDATE statement that loads the stream into the column
        StringBuffer sqlBuf = new StringBuffer();
        // Table and column names are concatenated as given, so callers must pass them already
        // formatted and quoted. Only the value and the row id are bound.
        sqlBuf.append("UPDATE " + theQualifiedTableNameFormatted + " SET " + theColumnName + " = ? WHERE ROWID=?");
        try {
          stmt = connection.prepareStatement(sqlBuf.toString());
          stmt.setBinaryStream(1, in);
          stmt.setString(2, theRowIDToProcess);
          // Only an update of exactly one row counts as a change. A SQLException from prepare or
          // execute is swallowed, and the method returns false.
          if (stmt.executeUpdate() == 1) { // exactly one row affected, return true
            madeChange = true;
          } else { // none or several rows affected, return false
            madeChange = false;
          }
        } catch (SQLException se) {
          // Fall-through to return false
        } finally {
          // Close failures are ignored so that they never replace the result of the update.
          try {
            if (stmt != null) {
              stmt.close();
            }
          } catch (SQLException sqlExc) {
            // Empty body
          }
        }
        return madeChange;

      } else {
        // The URL was not open for read, signal the error
        return false;
      }

    } else {
      // No URL to load from: set the column to null
      StringBuffer sqlBuf = new StringBuffer();

      // The row id is inlined as a quoted literal so that the statement text can also be kept in
      // batchStatements. batchStatements must be non-null here. The statement is recorded and also
      // executed at once, whatever isBatch says.
      sqlBuf.append("UPDATE " + theQualifiedTableNameFormatted + " SET " + theColumnName + "= null"
          + " WHERE ROWID=" + quoteLiteral(theRowIDToProcess));

      batchStatements.add(sqlBuf.toString());

      stmt = connection.prepareStatement(sqlBuf.toString());
      try {
        if (stmt.executeUpdate() == 1) { // exactly one row affected, return true
          madeChange = true;
        } else { // none or several rows affected
          madeChange = false;
        }
      } finally {
        stmt.close();
      }

    }

    return madeChange;
  }  

  /**
   * Wraps the text in single quotes and doubles embedded ones, for example O'Brien becomes
   * 'O''Brien'. A null argument becomes the literal 'null'.
   */
  private static String quoteLiteral(String s) {
    return "'" + String.valueOf(s).replace("'", "''") + "'";
  }

  /**
   * Writes the raw bytes to the stream set by setToDiskStream and leaves that stream open. The CSV
   * arguments are not used for binary data. Returns false and logs when the bytes or the stream
   * are missing.
   */
  public boolean saveToDisk(String csvFieldDelimiter, String csvEncoding, String csvNumberDecimalSeparator,
      String csvNumberGroupingSeparator, boolean isTimesTen10Legacy) throws SQLException, IOException {
    boolean madeOK = true;
    if (_value != null) {
      if (out != null) {
        // Write all the contents
        try {
          out.write(_value);
        } catch (IOException ioe) {
          theLogger.log(Level.SEVERE, "Read/write failed while saving binary data", ioe);
          madeOK = false;
        }
      } else {
        theLogger.log(Level.SEVERE, "Unexpected internal error: out is null");
        madeOK = false;
      }
    } else {
      theLogger.log(Level.SEVERE, "Unexpected internal error: _value is null");
      madeOK = false;
    }

    return madeOK;
  }

  public URL getLoadFromURL() {
    return loadFromURL;
  }

  public void setToDiskStream(OutputStream pStream) {
    out = pStream;
  }

  /**
   * Each call returns a new stream over the shared array, or null when no value is held.
   */
  public InputStream getBinaryStream() throws SQLException {
    InputStream toReturn = null;
    if (_value == null) {
      toReturn = null;
    } else {
      toReturn = new ByteArrayInputStream(_value);
    }

    return toReturn;
  }

  public InputStream getCharStream() throws SQLException {
    return null;
  }

  public void setLoadFromURL(URL inURL) {
    InputStream is = null;
    loadFromURL = inURL;
    try {
      is = inURL.openStream();
      _value = is.readAllBytes();
    } catch (IOException ioe) {
      theLogger.log(Level.SEVERE, "Cannot read URL " + inURL, ioe);
    } finally {
      try {
        if (is != null)
          is.close();
      } catch (Exception ex) {
        // Does not matter if this fails
      }
    }
  }

  public String toString() {
    return "(BINARY DATA)";
  }

  /**
   * A missing value reports length 0, the same as an empty array.
   */
  public int length() {
    if (_value != null) {
      return _value.length;
    } else {
      return 0;
    }
  }
}
