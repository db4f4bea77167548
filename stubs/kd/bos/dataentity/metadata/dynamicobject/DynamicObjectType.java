/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;

/**
 * The type of a dynamic object: its name and (stand-in) the entity metadata behind it.
 */
public class DynamicObjectType {
    private final String name;
    private final EntityMeta meta;
    private Map<String, IDataEntityProperty> properties;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, EntityMeta meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    /** Stand-in extra: the metadata of the entity (null when the entity has no metadata file). */
    public EntityMeta getMeta() {
        return meta;
    }

    /** The property of a name; an undeclared name gets a plain property too. */
    public IDataEntityProperty getProperty(String propertyName) {
        IDataEntityProperty property = properties().get(propertyName);
        return property != null ? property : new DynamicProperty(propertyName, null);
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties().values());
    }

    private synchronized Map<String, IDataEntityProperty> properties() {
        if (properties == null) {
            properties = new LinkedHashMap<>();
            if (meta != null) {
                for (FieldMeta field : meta.getFields().values()) {
                    properties.put(field.getName(), "combo".equals(field.getType())
                            ? new ComboProp(field.getName(), field) : "entry".equals(field.getType())
                            ? new EntryProp(field.getName(), field) : new DynamicProperty(field.getName(), field));
                }
            }
        }
        return properties;
    }

    @Override
    public String toString() {
        return name;
    }
}
