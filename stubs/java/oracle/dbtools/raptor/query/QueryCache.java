// Stand-in for the host IDE: the queries of every META-INF/queries.xml on the classpath.
package oracle.dbtools.raptor.query;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class QueryCache {
    private static final Map<String, String> QUERIES = load();

    private QueryCache() {
    }

    /** The query with this id; its SQL is null when no file has it. */
    public static Query getQuery(String id) {
        return new Query(QUERIES.get(id));
    }

    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        try {
            Enumeration<URL> urls = QueryCache.class.getClassLoader().getResources("META-INF/queries.xml");
            while (urls.hasMoreElements()) {
                QueryXMLSupport.read(urls.nextElement()).forEach(result::putIfAbsent);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }
}
