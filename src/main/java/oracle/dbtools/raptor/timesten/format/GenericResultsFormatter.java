/*
 * Turns cell values into export text for formatter subclasses such as the ttBulkCp loader
 * formatter. getValue asks the wrapper's connection whether it is Oracle on every call. For Oracle
 * it defers to the base ResultsFormatter. Otherwise timestamps, SQL dates and binary values (raw
 * byte arrays or VarBinaryType) become strings through the static converters, and every other
 * value goes back to the base class.
 */
package oracle.dbtools.raptor.timesten.format;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.raptor.timesten.commands.BuiltInProcedure;
import oracle.dbtools.raptor.timesten.extendedtype.VarBinaryType;
import oracle.dbtools.raptor.utils.Connections;

public abstract class GenericResultsFormatter extends ResultsFormatter{
    private boolean theInterruptFlag;
    
    /**
     * Create new instance of the formatter class.
     * 
     * @param displayName Name of the formatter, which is shown in the drop-down list 
     * @param fileFilterLabel File filter label
     * @param fileFilterExtension File filter extension
     */
    public  GenericResultsFormatter(String displayName, String fileFilterLabel, String fileFilterExtension) {
        super(displayName, fileFilterLabel, fileFilterExtension);
    }
    
    @Override
    public void interrupt() {
        super.interrupt();
        theInterruptFlag = true;
    }
    
    protected Object getValue(Object v) {
    	Object toReturn = null;
        if (isOracle()) {
            return super.getValue(v);
        } else {
            String fvalue = null;
            // Only these four types are rewritten for non-Oracle connections; anything else,
            // including null, takes the base path in the final else.
            if ((v instanceof Timestamp)) {
                
                fvalue = GenericResultsFormatter.convertToOracleTimestamp((Timestamp)v, true);
            } else if ((v instanceof java.sql.Date)) {
                fvalue = GenericResultsFormatter.convertToOracleDate((java.sql.Date)v);
            } else if ((v instanceof byte[])) {
               fvalue=GenericResultsFormatter.convertBinaryField((byte[])v); 
            } else if ((v instanceof VarBinaryType)) {
                fvalue=GenericResultsFormatter.convertBinaryField(((VarBinaryType)v).getValue()); 
            } else
            {
                return super.getValue(v);
            }
            toReturn = fvalue;
        }
        
        return toReturn;
    }

    /** 
     * Convert java.sql.Date to Oracle date string
     * 
     * @param date
     * @return
     */
    static public String convertToOracleDate(java.sql.Date date)
    {
        Calendar c = Calendar.getInstance();
        long dateinmillisec  = date.getTime();

        // Clearing first resets every field before the millisecond time is set; fields are then
        // read in the default time zone.
        c.clear(); 
        c.setTimeInMillis(dateinmillisec);

        StringBuffer val = new StringBuffer ( 128 );

        // The yyyy pattern prints the year of the era without a sign, so a BC date gets an
        // explicit leading minus.
        if ( c.get(Calendar.ERA) == GregorianCalendar.BC )
            val.append("-");

        java.text.SimpleDateFormat theDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
        String dateLabel = theDateFormat.format(c.getTime());
        val.append(dateLabel);

        return val.toString();
    }
    /** 
     * Convert java java.sql.Timestamp to Oracle timestamp string
     * 
     * @param timestamp
     * @param displayFraction
     * @return
     */
    static public String convertToOracleTimestamp(java.sql.Timestamp timestamp, boolean displayFraction)
    {
        Calendar c = Calendar.getInstance();

        //get date in millisec
        long dateinmillisec  = timestamp.getTime();
        int  nanosec = timestamp.getNanos();
        c.clear(); 
        c.setTimeInMillis(dateinmillisec);

        // Derives milliseconds from the nanosecond field, for example 123456789 ns gives 123 ms.
        c.set(Calendar.MILLISECOND, (nanosec/1000000));

        StringBuffer val = new StringBuffer ( 128 );

        if ( c.get(Calendar.ERA) == GregorianCalendar.BC )
            val.append("-");

        // The pattern stops at the minutes so the seconds can be appended below, with or without
        // their fraction.
        java.text.SimpleDateFormat theDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:");
        String dateLabel = theDateFormat.format(c.getTime());
        val.append(dateLabel);

        int sec = c.get(Calendar.SECOND);
        if ( displayFraction )
        {

            // Two integer digits are forced and up to nine fraction digits are optional, for
            // example 5 s plus 250000000 ns gives "05.25" and exactly 5 s gives "05". The
            // separator follows the default locale.
            DecimalFormat numberFormat  = new DecimalFormat("00.#########");
            double secFraction = (1.0*sec + nanosec / 1000000000.0);
            dateLabel = numberFormat.format(secFraction);
            val.append(dateLabel);
        }
        else
            val.append(sec);

        return val.toString();
    }
    public boolean isOracle() {
	// Each call reads the connection again from the wrapper rather than caching the result.
	Connection connect = getWrapper().getConnection();
	return Connections.getInstance().isOracle(connect);
    }
    public boolean isTimesTen() {
	Connection conn =  getWrapper().getConnection();
	return Connections.getInstance().isTimesTen(conn);
    }

    /** 
     * Convert binary data to text.
     * 
     * @param b
     * @return
     */
    static private String convertBinaryField(byte[]b)
    {
        // Wraps the text from BuiltInProcedure.toHexString without braces; the loader formatter
        // adds those when it prints the column.
        StringBuffer sBuf = new StringBuffer(128);
        
        sBuf.append(BuiltInProcedure.toHexString(b));

        return sBuf.toString();


    }
    public String getLineTerminator()
    {
        String rt = System.getProperty("line.separator");
        
        // Falls back to the base terminator only when the system property is absent.
        if ( rt == null )
            rt = super.getLineTerminator();
        
        return rt;
    }
}
