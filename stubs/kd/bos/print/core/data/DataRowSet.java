/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

/**
 * One row of a print data source: field name -> field.
 */
public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field getField(String name) {
        return fields.get(name);
    }

    public void put(String name, Field field) {
        fields.put(name, field);
    }

    /** Stand-in: the fields in the order they were put, read by the print pipeline. */
    public Map<String, Field> getFields() {
        return fields;
    }
}
