package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The management standard of one managed category of a scheme (a row whose eafc_is_manager is
 * "1"): how its archives are aggregated and kept on paper.
 */
public class ManagementStandard {

    private final DynamicObject categoryRow;

    public ManagementStandard(DynamicObject categoryRow) {
        this.categoryRow = categoryRow;
    }

    /**
     * Aggregation level of the category (eafc_aggregation_level).
     */
    public String getAggregLevel() {
        return categoryRow.getString("eafc_aggregation_level");
    }
}
