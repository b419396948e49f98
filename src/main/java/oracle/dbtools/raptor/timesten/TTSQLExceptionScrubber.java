package oracle.dbtools.raptor.timesten;

import java.sql.SQLException;

/**
 * Removes the bracketed driver tags, such as [TimesTen][TimesTen ODBC Driver], from the start of
 * an error message.
 */
public class TTSQLExceptionScrubber {

    private TTSQLExceptionScrubber() {
    }

    public static String getMessage(String message) {
        if (message == null) {
            return null;
        }
        return message.replaceFirst("^(\\[[^\\]]*\\])+", "");
    }

    public static SQLException cloneScrubbedSQLException(SQLException e) {
        SQLException scrubbed = new SQLException(getMessage(e.getMessage()), e.getSQLState(), e.getErrorCode(),
                e.getCause());
        scrubbed.setStackTrace(e.getStackTrace());
        return scrubbed;
    }
}
