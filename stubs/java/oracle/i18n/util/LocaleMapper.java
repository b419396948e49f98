// Stand-in for the maker's i18n library: maps IANA character set names to Oracle ones.
package oracle.i18n.util;

import java.util.Map;

public final class LocaleMapper {
    private static final Map<String, String> ORACLE_NAMES = Map.of("UTF-8", "AL32UTF8", "US-ASCII", "US7ASCII");

    private LocaleMapper() {
    }

    /** The Oracle name of an IANA character set, or null when unknown. */
    public static String getOraCharacterSet(int type, String iana) {
        return iana == null ? null : ORACLE_NAMES.get(iana.toUpperCase());
    }
}
