/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;

/** The model of a view: one data entity; setValue converts and fires propertyChanged on a change. */
public class DataModel implements IDataModel {
    private final FormView view;
    private final EntityMeta meta;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, EntityMeta meta) {
        this.view = view;
        this.meta = meta;
        this.dataEntity = meta == null ? null : BusinessDataServiceHelper.newDynamicObject(meta.getId());
    }

    /** Puts a loaded data entity in the model. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return meta == null ? null : EntityMetadataCache.getDataEntityType(meta.getId());
    }

    @Override
    public Object getValue(String key) {
        String entry = FormMeta.entryOf(meta, key);
        return entry == null ? get(dataEntity, key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = FormMeta.entryOf(meta, key);
        if (entry == null) {
            return get(dataEntity, key);
        }
        return get(getEntryRowEntity(entry, row), key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = FormMeta.entryOf(meta, key);
        if (entry == null) {
            set(dataEntity, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = FormMeta.entryOf(meta, key);
        if (entry == null) {
            set(dataEntity, key, value, 0);
        } else {
            set(getEntryRowEntity(entry, row), key, value, row);
        }
    }

    private static Object get(DynamicObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }

    private void set(DynamicObject obj, String key, Object value, int row) {
        if (obj == null) {
            return;
        }
        Object oldValue = obj.get(key);
        FieldMeta field = obj.fieldMeta(key);
        Object newValue = field == null ? value : field.convert(value);
        if (same(oldValue, newValue)) {
            return;
        }
        obj.set(key, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(this, obj.getDataEntityType().getProperty(key),
                new ChangeData[] {new ChangeData(row, obj.get(key))});
        view.fire(p -> p.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(String.valueOf(((DynamicObject) a).getPkValue()),
                    String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof OrmLocaleValue || b instanceof OrmLocaleValue) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
        return a.equals(b);
    }

    /**
     * The row is only appended with its seq, focused and its index returned; no add-row event
     * reaches any plug-in here, unlike the platform model, which reports the new row to the
     * plug-ins' row listeners.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    /**
     * Rows are removed and the seq of each remaining row is renumbered from 1 with no delete-row
     * event to plug-ins, unlike the platform model, which reports removed rows to its listeners.
     */
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, Math.min(row, rows.size() - 1));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity == null ? new DynamicObjectCollection() : dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The focused row of an entry (0 when it has rows and none was focused, -1 when empty). */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
