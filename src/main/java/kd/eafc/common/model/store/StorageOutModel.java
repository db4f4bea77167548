/*
 * Carries the header of an audited out application together with its rows, held as a list of
 * StorageOutItemModel, all through plain getters and setters. No field is validated, defaulted or
 * computed from another, so whoever fills the model decides every value, and each field is null
 * until set.
 */
package kd.eafc.common.model.store;

import java.util.Date;
import java.util.List;

/**
 * An audited out application as the stock-out service takes it (see StorageOutApplyOpPlugin).
 */
public class StorageOutModel {

    /** Apply number (fpy_store_out_no). */
    private String applyNo;
    /** Id of the user who applied. */
    private Long applicant;
    /** Id of the archive org. */
    private Long applyOrg;
    /**
     * Date is mutable and setApplyTime keeps the given instance rather than a copy, so changing
     * that Date later also changes the application's time; setGiveBackDate behaves the same way.
     */
    private Date applyTime;
    /** Store type (fpy_store_type). */
    private String type;
    private String reason;
    private String carrierType;
    private String manuscript;
    private String giveBack;
    private Date giveBackDate;
    private String remark;
    /** Row count stored on the application. */
    private Integer totalAmount;
    private List<StorageOutItemModel> itemList;

    public String getApplyNo() {
        return applyNo;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    public Long getApplicant() {
        return applicant;
    }

    public void setApplicant(Long applicant) {
        this.applicant = applicant;
    }

    public Long getApplyOrg() {
        return applyOrg;
    }

    public void setApplyOrg(Long applyOrg) {
        this.applyOrg = applyOrg;
    }

    public Date getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getManuscript() {
        return manuscript;
    }

    public void setManuscript(String manuscript) {
        this.manuscript = manuscript;
    }

    public String getGiveBack() {
        return giveBack;
    }

    public void setGiveBack(String giveBack) {
        this.giveBack = giveBack;
    }

    public Date getGiveBackDate() {
        return giveBackDate;
    }

    public void setGiveBackDate(Date giveBackDate) {
        this.giveBackDate = giveBackDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Integer totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<StorageOutItemModel> getItemList() {
        return itemList;
    }

    /**
     * Keeps the caller's list itself, not a copy, and getItemList hands back that same list, so
     * rows added or removed through either reference show up in the model.
     */
    public void setItemList(List<StorageOutItemModel> itemList) {
        this.itemList = itemList;
    }
}
