/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.meta.EntityMeta;

/**
 * The type of a main entity (a bill or base data).
 */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, EntityMeta meta) {
        super(name, meta);
    }
}
