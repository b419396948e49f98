// Stand-in for the host IDE's libraries: a database model failure.
package oracle.javatools.db;

public class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }

    public DBException(Throwable cause) {
        super(cause);
    }
}
