package kd.eafc.common.category;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the category scheme in force: a given scheme, or else the default one (of an
 * organisation when one is given).
 */
public class CategoryManagerHelper {

    private final Long schemeId;
    private final Long orgId;

    /**
     * @param schemeId the scheme to use, or null for the default scheme
     * @param orgId    the organisation whose default scheme is wanted, or null for any
     */
    public CategoryManagerHelper(Long schemeId, Long orgId) {
        this.schemeId = schemeId;
        this.orgId = orgId;
    }

    /**
     * The scheme in force; an empty scheme when there is none, never null.
     */
    public CategoryScheme defaultScheme() {
        List<QFilter> filters = new ArrayList<>(2);
        if (schemeId != null) {
            filters.add(new QFilter("id", "=", schemeId));
        } else {
            filters.add(new QFilter("eafc_is_default", "=", Boolean.TRUE));
            if (orgId != null) {
                filters.add(new QFilter("eafc_org", "=", orgId));
            }
        }
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(CategoryScheme.ENTITY,
                filters.toArray(new QFilter[0]), null, -1);
        if (pks == null || pks.isEmpty()) {
            return new CategoryScheme(null);
        }
        // Loaded whole, with its category rows.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pks.get(0), CategoryScheme.ENTITY);
        return new CategoryScheme(scheme);
    }

    /**
     * The paper management mode (EafcCategoryEditConstant.PaperManageMode: "1" volumes, "2" files)
     * of a business number in the default scheme; null when the scheme has no row for it.
     */
    public static String getPaperManageMode(String busNum) {
        DynamicObject row = new CategoryManagerHelper(null, null).defaultScheme().getCategoryDyObjByBusNum(busNum);
        return row == null ? null : row.getString("eafc_paper_manage_mode");
    }
}
