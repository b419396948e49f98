// Stand-in for the host IDE: one node of the navigator tree, its type and properties.
package oracle.dbtools.raptor.navigator.model;

import java.util.HashMap;
import java.util.Map;

public class DBItemInstance {
    private final Descriptor descriptor;
    private final Map<String, Object> properties = new HashMap<>();

    public DBItemInstance(String type) {
        descriptor = new Descriptor(type);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    /** The kind of node, such as TABLE. */
    public static final class Descriptor {
        private final String type;

        private Descriptor(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
