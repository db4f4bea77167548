/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.meta.FieldMeta;

/**
 * A property of a dynamic entity type, backed by the field's metadata (null for an undeclared name).
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final FieldMeta fieldMeta;

    public DynamicProperty(String name, FieldMeta fieldMeta) {
        this.name = name;
        this.fieldMeta = fieldMeta;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Stand-in extra: the field's metadata. */
    public FieldMeta getFieldMeta() {
        return fieldMeta;
    }

    @Override
    public String toString() {
        return name;
    }
}
