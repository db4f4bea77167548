package kd.eafc.common.category;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A category scheme (eafc_category_scheme) and its category rows (entry eafc_entryentity): each
 * row is one node of the archive category tree (pid is the id of its parent row, "0" for a root)
 * and may name a business type in eafc_category.
 */
public class CategoryScheme {

    public static final String ENTITY = "eafc_category_scheme";
    public static final String ENTRY = "eafc_entryentity";

    private final DynamicObject scheme;

    /**
     * @param scheme the scheme record, or null for an empty scheme
     */
    public CategoryScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /**
     * The category rows as a tree in their sequence: each parent before its children (a row whose
     * parent is not in the scheme comes where a root would).
     */
    public DynamicObjectCollection getSortDynamicObjectCollection() {
        DynamicObjectCollection sorted = new DynamicObjectCollection();
        if (scheme == null) {
            return sorted;
        }
        List<DynamicObject> rows = new ArrayList<>(scheme.getDynamicObjectCollection(ENTRY));
        rows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        Set<String> ids = new HashSet<>();
        rows.forEach(row -> ids.add(row.getString("id")));
        for (DynamicObject row : rows) {
            if (!ids.contains(row.getString("pid"))) {
                addWithChildren(sorted, rows, row);
            }
        }
        return sorted;
    }

    private static void addWithChildren(DynamicObjectCollection sorted, List<DynamicObject> rows, DynamicObject parent) {
        sorted.add(parent);
        for (DynamicObject row : rows) {
            if (parent.getString("id").equals(row.getString("pid"))) {
                addWithChildren(sorted, rows, row);
            }
        }
    }

    /**
     * The category row of a business type, or null when the scheme has none.
     */
    public DynamicObject getCategoryDyObjByBusId(Long busId) {
        if (scheme == null || busId == null) {
            return null;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection(ENTRY)) {
            if (row.getDynamicObject("eafc_category") != null && busId.longValue() == row.getLong("eafc_category.id")) {
                return row;
            }
        }
        return null;
    }

    /**
     * The category row of a business number (eafc_category.number), or null.
     */
    public DynamicObject getCategoryDyObjByBusNum(String busNum) {
        if (scheme == null || busNum == null) {
            return null;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection(ENTRY)) {
            if (row.getDynamicObject("eafc_category") != null && busNum.equals(row.getString("eafc_category.number"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The management standard of a business type: present only when its category row is managed
     * (eafc_is_manager "1"), else null.
     */
    public ManagementStandard getManagementStandard(Long busId) {
        DynamicObject row = getCategoryDyObjByBusId(busId);
        if (row == null || !"1".equals(row.getString("eafc_is_manager"))) {
            return null;
        }
        return new ManagementStandard(row);
    }
}
