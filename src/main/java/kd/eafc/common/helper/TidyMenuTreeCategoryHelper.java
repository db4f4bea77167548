package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;

/**
 * The tabs of the tree-tab workspaces per business number. The shelf on/off workspace
 * ("SHELF_ON_OFF") offers for each business number (PZ, FP, HD, DY): files to organise
 * (eafc_tabpageap1), boxes to shelve (eafc_tabpageap2), shelved boxes (eafc_tabpageap3) and
 * volumes to organise (eafc_tabpageap4). A tab's unique name is the business number and the tab,
 * e.g. "PZ_TAB2".
 */
public class TidyMenuTreeCategoryHelper {

    public static final String SHELF_ON_OFF = "SHELF_ON_OFF";

    public static final String TAB_PAGEAP1 = "eafc_tabpageap1";
    public static final String TAB_PAGEAP2 = "eafc_tabpageap2";
    public static final String TAB_PAGEAP3 = "eafc_tabpageap3";
    public static final String TAB_PAGEAP4 = "eafc_tabpageap4";

    /** The box list shown on the box tabs (ArchiveBoxManageListPlugin). */
    public static final String BOX_LIST_FORM = "eafc_archive_box_manage";
    public static final String VOLUME_LIST_FORM = "eafc_volume";

    private static final List<String> BUS_NUMS = Arrays.asList("PZ", "FP", "HD", "DY");

    private final List<String> types;

    /**
     * @param types the workspaces whose tabs this helper serves, e.g. {"SHELF_ON_OFF"}
     */
    public TidyMenuTreeCategoryHelper(String[] types) {
        this.types = types == null ? new ArrayList<>() : Arrays.asList(types);
    }

    /**
     * The shelf on/off tab of a business number, or null when there is none.
     */
    public TidyMenuTreeCategoryDto getShelfOnOffEnumByTabKeyBusNum(String tabKey, String busNum) {
        if (!types.contains(SHELF_ON_OFF)) {
            return null;
        }
        for (TidyMenuTreeCategoryDto dto : buildShelfOnOff()) {
            if (dto.getTabKey().equals(tabKey) && dto.getBusNum().equals(busNum)) {
                return dto;
            }
        }
        return null;
    }

    /**
     * The shelf on/off tabs a business number shows, in work order: the files to organise (or the
     * volumes, when the category keeps its paper in volumes), then the boxes to shelve and the
     * shelved boxes. Empty for an unknown business number.
     */
    public List<TidyMenuTreeCategoryDto> getShelfOnOffEnumByBusNum(String busNum) {
        List<TidyMenuTreeCategoryDto> result = new ArrayList<>();
        if (!types.contains(SHELF_ON_OFF) || !BUS_NUMS.contains(busNum)) {
            return result;
        }
        boolean volumeMode = EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue()
                .equals(CategoryManagerHelper.getPaperManageMode(busNum));
        String organiseTab = volumeMode ? TAB_PAGEAP4 : TAB_PAGEAP1;
        for (String tabKey : new String[] {organiseTab, TAB_PAGEAP2, TAB_PAGEAP3}) {
            result.add(getShelfOnOffEnumByTabKeyBusNum(tabKey, busNum));
        }
        return result;
    }

    /**
     * The shelf on/off tab with the unique name (e.g. "PZ_TAB2"), or null.
     */
    public static TidyMenuTreeCategoryDto getShelfOnOffEnumByName(String name) {
        for (TidyMenuTreeCategoryDto dto : buildShelfOnOff()) {
            if (dto.getName().equals(name)) {
                return dto;
            }
        }
        return null;
    }

    /**
     * Every shelf on/off tab of every business number, built fresh (filters are not shared).
     */
    private static List<TidyMenuTreeCategoryDto> buildShelfOnOff() {
        List<TidyMenuTreeCategoryDto> tabs = new ArrayList<>(BUS_NUMS.size() * 4);
        for (String busNum : BUS_NUMS) {
            QFilter businessFilter = new QFilter("eafc_business.number", "=", busNum);
            // 待整理-文件: the business type's files that are in no box yet
            tabs.add(new TidyMenuTreeCategoryDto(busNum + "_TAB1", busNum, TAB_PAGEAP1,
                    EafcCollectConstant.getEntityMapByBusNum(busNum),
                    new QFilter[] {businessFilter, notBoxed()}, null, null));

            // 待上架 / 已上架: the boxes. The voucher tabs get their business filter from the box
            // list (ArchiveBoxManageListPlugin.setFilter), since vouchers share boxes with the
            // business types not boxed alone.
            QFilter toShelve = new QFilter("eafc_box_status", "!=", "1");
            QFilter shelved = new QFilter("eafc_box_status", "=", "1");
            boolean voucher = "PZ".equals(busNum);
            tabs.add(new TidyMenuTreeCategoryDto(busNum + "_TAB2", busNum, TAB_PAGEAP2, BOX_LIST_FORM,
                    voucher ? new QFilter[] {toShelve} : new QFilter[] {toShelve, businessFilter},
                    keys("eafc_onshelf", "eafc_scan_on"),
                    keys("eafc_offshelf", "eafc_scan_off")));
            tabs.add(new TidyMenuTreeCategoryDto(busNum + "_TAB3", busNum, TAB_PAGEAP3, BOX_LIST_FORM,
                    voucher ? new QFilter[] {shelved} : new QFilter[] {shelved, businessFilter},
                    keys("eafc_offshelf", "eafc_scan_off"),
                    keys("eafc_addbox", "eafc_onshelf", "eafc_scan_on", "tbldel")));

            // 待整理-案卷: the business type's volumes that are in no box yet
            tabs.add(new TidyMenuTreeCategoryDto(busNum + "_TAB4", busNum, TAB_PAGEAP4, VOLUME_LIST_FORM,
                    new QFilter[] {new QFilter("eafc_business.number", "=", busNum), notBoxed()}, null, null));
        }
        return tabs;
    }

    /**
     * An unset box is stored as null or as 0; both mean "in no box".
     */
    private static QFilter notBoxed() {
        return new QFilter("eafc_box", "is null", 0).or("eafc_box", "=", 0);
    }

    private static Set<String> keys(String... keys) {
        return new LinkedHashSet<>(Arrays.asList(keys));
    }
}
