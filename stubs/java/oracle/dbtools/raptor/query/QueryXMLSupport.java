// Stand-in for the host IDE: reads a classpath query file
// <queries><query id="..."><sql><![CDATA[...]]></sql></query></queries>.
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QueryXMLSupport {
    private static final Map<String, QueryXMLSupport> FILES = new ConcurrentHashMap<>();

    private final Map<String, String> queries;

    private QueryXMLSupport(Map<String, String> queries) {
        this.queries = queries;
    }

    /** The query file at this classpath path (read once); a missing file holds no queries. */
    public static QueryXMLSupport getQueryXMLSupport(String path) {
        return FILES.computeIfAbsent(path, p -> {
            URL url = QueryXMLSupport.class.getResource(p);
            return new QueryXMLSupport(url == null ? new HashMap<>() : read(url));
        });
    }

    public Query getQuery(String id, Connection connection) {
        return new Query(queries.get(id));
    }

    /** The queries of one file, id to SQL text. */
    static Map<String, String> read(URL url) {
        Map<String, String> result = new HashMap<>();
        try (InputStream in = url.openStream()) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("query");
            for (int i = 0; i < list.getLength(); i++) {
                Element query = (Element) list.item(i);
                NodeList sql = query.getElementsByTagName("sql");
                if (sql.getLength() > 0) {
                    result.put(query.getAttribute("id"), sql.item(0).getTextContent().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the queries in " + url, e);
        }
        return result;
    }
}
