// Stand-in for the host IDE: which column values the grid writes as LOB-like extended types.
package oracle.dbtools.raptor.utils;

import java.sql.Types;

import oracle.dbtools.raptor.extendedtype.ExtendedType;

public final class DataTypesUtil {
    private DataTypesUtil() {
    }

    public static boolean isExtendedType(Object value, int sqlType) {
        return value instanceof ExtendedType || sqlType == Types.BLOB || sqlType == Types.CLOB
                || sqlType == Types.NCLOB;
    }

    /** The SQL that inserts an empty value of the type, filled afterwards by saveToDb. */
    public static String getEmptyExtendedType(Object value, int sqlType) {
        return sqlType == Types.CLOB || sqlType == Types.NCLOB ? "EMPTY_CLOB()" : "EMPTY_BLOB()";
    }
}
