/*
 * Holds a value of any type with a map of string attributes, both set in the constructor and
 * returned as stored.
 */
package prinovan.util.xml;

import java.util.Map;

public class Tag  {
    
    private Object value;
    private Map<String, String> attributes;
    
    public Tag(Object value, Map<String, String> attributes) {
        this.value = value;
        this.attributes = attributes;
    }
        
    public Object value() {
        return value;
    }

    public Map<String, String> attributes() {
        return attributes;
    }
    
}
