// Stand-in for the host IDE's libraries: small string helpers.
package oracle.javatools.util;

public final class ModelUtil {
    private ModelUtil() {
    }

    public static boolean hasLength(String s) {
        return s != null && s.length() > 0;
    }
}
