package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Helpers for archived files, volumes and business types.
 */
public final class VolumeUtil {

    /** The entity the eafc_business fields refer to. */
    public static final String BUSINESS_TYPE_ENTITY = "eafc_business_type";

    /**
     * Saves the archived files (eafc_base_bill) given.
     */
    public static void syncBaseBillData(DynamicObject[] baseBills) {
        if (baseBills == null || baseBills.length == 0) {
            return;
        }
        SaveServiceHelper.save(baseBills);
    }

    /**
     * Ids of the business types with the given numbers (e.g. "FP"), in the order given; numbers
     * with no business type are left out.
     */
    public static List<Long> getBusinessIdByNumber(String... numbers) {
        List<Long> ids = new ArrayList<>(numbers.length);
        DynamicObjectCollection rows = QueryServiceHelper.query(BUSINESS_TYPE_ENTITY, "id, number",
                new QFilter("number", "in", numbers).toArray());
        for (String number : numbers) {
            for (DynamicObject row : rows) {
                if (number.equals(row.getString("number"))) {
                    ids.add(row.getLong("id"));
                    break;
                }
            }
        }
        return ids;
    }
}
