/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.meta.FieldMeta;

/**
 * An entry property: its rows are of their own type.
 */
public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, FieldMeta fieldMeta) {
        super(name, fieldMeta);
        this.itemType = new DynamicObjectType(name, fieldMeta.getEntry());
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
