/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.stub.meta.FieldMeta;

/**
 * A combo field property; its items come from the metadata.
 */
public class ComboProp extends DynamicProperty {
    public ComboProp(String name, FieldMeta fieldMeta) {
        super(name, fieldMeta);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (Map.Entry<String, String> e : getFieldMeta().getItems().entrySet()) {
            items.add(new ValueMapItem(e.getKey(), new LocaleString(e.getValue())));
        }
        return items;
    }
}
