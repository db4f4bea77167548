/*
 * Holds one store area's layout settings (number, name, size, shelf numbering, sides, layers,
 * nodes, boxes and width) and moves them three ways: from a saved area row, to JSON text, and from
 * that text back. A page fills it from a row or through its setters, calls toString and passes the
 * text on, and the next page rebuilds it with the String constructor. Both directions use the same
 * keys, each equal to its field name. A key renamed in only one of toString and the String
 * constructor is read back as null, with no error. allowEdit travels inside the text, so an area
 * built from a saved row stays locked on later pages.
 */
package kd.eafc.common.dto.tree;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Shelf settings of one store area, as the store wizard passes them between its pages in JSON
 * text (toString writes it, the String constructor reads it back).
 */
public class StoreAreaInfoDto {

    /**
     * Every field is a wrapper type or a String, so null can stand for unset; toString relies on
     * that null to drop a key from the text.
     */
    private String areaNo;
    private String areaName;
    private BigDecimal areaArea;
    private Integer areaShelfNum;
    private String areaDesc;
    private String shelfStartNo;
    private String shelfEndNo;
    private Boolean isSingleSide;
    /** "1" when the first and last shelves of the area are single sided. */
    private String isStartEndShelf;
    private String leftCode;
    private String rightCode;
    private Integer singleSideLayerNum;
    private Integer singleLayerNodeNum;
    private Boolean isPreBoxNum;
    private Integer preBoxNum;
    private BigDecimal partWidth;
    private String boxStandard;
    /** Whether the settings may still be changed; null when never set. */
    private Boolean allowEdit;

    public StoreAreaInfoDto() {
    }

    /**
     * Reads the JSON text that toString writes.
     */
    public StoreAreaInfoDto(String json) {
        // fastjson gives null for null text, and the guard then leaves every field null, the same
        // as the no-argument constructor, instead of throwing.
        JSONObject obj = JSON.parseObject(json);
        if (obj == null) {
            return;
        }
        this.areaNo = obj.getString("areaNo");
        this.areaName = obj.getString("areaName");
        // getBigDecimal, getInteger and getBoolean convert the stored value; a value fastjson
        // cannot convert, such as non-numeric text for a count, makes the read throw rather than
        // leave the field null.
        this.areaArea = obj.getBigDecimal("areaArea");
        this.areaShelfNum = obj.getInteger("areaShelfNum");
        this.areaDesc = obj.getString("areaDesc");
        this.shelfStartNo = obj.getString("shelfStartNo");
        this.shelfEndNo = obj.getString("shelfEndNo");
        this.isSingleSide = obj.getBoolean("isSingleSide");
        this.isStartEndShelf = obj.getString("isStartEndShelf");
        this.leftCode = obj.getString("leftCode");
        this.rightCode = obj.getString("rightCode");
        this.singleSideLayerNum = obj.getInteger("singleSideLayerNum");
        this.singleLayerNodeNum = obj.getInteger("singleLayerNodeNum");
        this.isPreBoxNum = obj.getBoolean("isPreBoxNum");
        this.preBoxNum = obj.getInteger("preBoxNum");
        this.partWidth = obj.getBigDecimal("partWidth");
        this.boxStandard = obj.getString("boxStandard");
        // allowEdit is read back as written, so the false set by the row constructor survives the
        // round trip; an absent key leaves it null.
        this.allowEdit = obj.getBoolean("allowEdit");
    }

    /**
     * Builds the settings of a saved area row (eafc_store_config_base.eafc_entryentity). A saved
     * area is locked: allowEdit is false.
     */
    public StoreAreaInfoDto(DynamicObject areaRow) {
        // Some column names differ from the field names: eafc_shelf_side fills isStartEndShelf,
        // eafc_floor_num fills singleSideLayerNum, eafc_part_num fills singleLayerNodeNum and
        // eafc_part_box_num fills preBoxNum.
        this.areaNo = areaRow.getString("eafc_area_no");
        this.areaName = areaRow.getString("eafc_area_name");
        this.areaArea = areaRow.getBigDecimal("eafc_area_area");
        this.areaShelfNum = areaRow.getInt("eafc_area_shelf_num");
        this.areaDesc = areaRow.getString("eafc_area_desc");
        this.shelfStartNo = areaRow.getString("eafc_shelf_no_start");
        this.shelfEndNo = areaRow.getString("eafc_shelf_no_end");
        this.isSingleSide = areaRow.getBoolean("eafc_one_side");
        this.isStartEndShelf = areaRow.getString("eafc_shelf_side");
        this.leftCode = areaRow.getString("eafc_left_no");
        this.rightCode = areaRow.getString("eafc_right_no");
        this.singleSideLayerNum = areaRow.getInt("eafc_floor_num");
        this.singleLayerNodeNum = areaRow.getInt("eafc_part_num");
        this.isPreBoxNum = areaRow.getBoolean("eafc_is_pre_box_num");
        this.preBoxNum = areaRow.getInt("eafc_part_box_num");
        this.partWidth = areaRow.getBigDecimal("eafc_part_width");
        this.boxStandard = areaRow.getString("eafc_box_standard");
        this.allowEdit = false;
    }

    /**
     * The settings as JSON text; unset values are left out.
     */
    @Override
    public String toString() {
        // The true argument makes fastjson keep keys in insertion order, so the text lists the
        // settings in the order they are put below.
        JSONObject obj = new JSONObject(true);
        obj.put("areaNo", areaNo);
        obj.put("areaName", areaName);
        obj.put("areaArea", areaArea);
        obj.put("areaShelfNum", areaShelfNum);
        obj.put("areaDesc", areaDesc);
        obj.put("shelfStartNo", shelfStartNo);
        obj.put("shelfEndNo", shelfEndNo);
        obj.put("isSingleSide", isSingleSide);
        obj.put("isStartEndShelf", isStartEndShelf);
        obj.put("leftCode", leftCode);
        obj.put("rightCode", rightCode);
        obj.put("singleSideLayerNum", singleSideLayerNum);
        obj.put("singleLayerNodeNum", singleLayerNodeNum);
        obj.put("isPreBoxNum", isPreBoxNum);
        obj.put("preBoxNum", preBoxNum);
        obj.put("partWidth", partWidth);
        obj.put("boxStandard", boxStandard);
        // For a row-built area allowEdit is false, not null, so the key is written as false; only
        // a null allowEdit is dropped from the text.
        obj.put("allowEdit", allowEdit);
        return obj.toJSONString();
    }

    public String getAreaNo() {
        return areaNo;
    }

    public void setAreaNo(String areaNo) {
        this.areaNo = areaNo;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public BigDecimal getAreaArea() {
        return areaArea;
    }

    public void setAreaArea(BigDecimal areaArea) {
        this.areaArea = areaArea;
    }

    public Integer getAreaShelfNum() {
        return areaShelfNum;
    }

    public void setAreaShelfNum(Integer areaShelfNum) {
        this.areaShelfNum = areaShelfNum;
    }

    public String getAreaDesc() {
        return areaDesc;
    }

    public void setAreaDesc(String areaDesc) {
        this.areaDesc = areaDesc;
    }

    public String getShelfStartNo() {
        return shelfStartNo;
    }

    public void setShelfStartNo(String shelfStartNo) {
        this.shelfStartNo = shelfStartNo;
    }

    public String getShelfEndNo() {
        return shelfEndNo;
    }

    public void setShelfEndNo(String shelfEndNo) {
        this.shelfEndNo = shelfEndNo;
    }

    /**
     * Returns the wrapper as stored, like getIsPreBoxNum and getAllowEdit; unboxing it to boolean
     * throws a NullPointerException when the flag was never set.
     */
    public Boolean getIsSingleSide() {
        return isSingleSide;
    }

    public void setIsSingleSide(Boolean isSingleSide) {
        this.isSingleSide = isSingleSide;
    }

    public String getIsStartEndShelf() {
        return isStartEndShelf;
    }

    public void setIsStartEndShelf(String isStartEndShelf) {
        this.isStartEndShelf = isStartEndShelf;
    }

    public String getLeftCode() {
        return leftCode;
    }

    public void setLeftCode(String leftCode) {
        this.leftCode = leftCode;
    }

    public String getRightCode() {
        return rightCode;
    }

    public void setRightCode(String rightCode) {
        this.rightCode = rightCode;
    }

    public Integer getSingleSideLayerNum() {
        return singleSideLayerNum;
    }

    public void setSingleSideLayerNum(Integer singleSideLayerNum) {
        this.singleSideLayerNum = singleSideLayerNum;
    }

    public Integer getSingleLayerNodeNum() {
        return singleLayerNodeNum;
    }

    public void setSingleLayerNodeNum(Integer singleLayerNodeNum) {
        this.singleLayerNodeNum = singleLayerNodeNum;
    }

    public Boolean getIsPreBoxNum() {
        return isPreBoxNum;
    }

    public void setIsPreBoxNum(Boolean isPreBoxNum) {
        this.isPreBoxNum = isPreBoxNum;
    }

    /**
     * Nothing here ties preBoxNum to isPreBoxNum; either can be set or left null whatever the
     * other holds.
     */
    public Integer getPreBoxNum() {
        return preBoxNum;
    }

    public void setPreBoxNum(Integer preBoxNum) {
        this.preBoxNum = preBoxNum;
    }

    public BigDecimal getPartWidth() {
        return partWidth;
    }

    public void setPartWidth(BigDecimal partWidth) {
        this.partWidth = partWidth;
    }

    public String getBoxStandard() {
        return boxStandard;
    }

    public void setBoxStandard(String boxStandard) {
        this.boxStandard = boxStandard;
    }

    public Boolean getAllowEdit() {
        return allowEdit;
    }

    /**
     * Setting null drops the allowEdit key from toString's text, so the next page reads it back as
     * null rather than false.
     */
    public void setAllowEdit(Boolean allowEdit) {
        this.allowEdit = allowEdit;
    }
}
