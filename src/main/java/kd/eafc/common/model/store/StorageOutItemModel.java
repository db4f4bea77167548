/*
 * Holds one row of an out application as mutable fields, each with a plain getter and setter;
 * nothing is validated, defaulted or derived, so every field, including the boxed counts and ids,
 * stays null until it is set.
 */
package kd.eafc.common.model.store;

/**
 * One row of an out application: the carrier (box, volume or file) to take out.
 */
public class StorageOutItemModel {

    private String boxNo;
    private String boxName;
    private String archiveNum;
    private String volumeName;
    private String fileSign;
    /**
     * Both counts are boxed Integer values, so null means not set; code that unboxes them into an
     * int must check for null first or it throws a NullPointerException.
     */
    private Integer volumeAmount;
    private Integer billAmount;
    /** Id of the shelf location (eafc_floor_config_base), null when none. */
    private Long locationObj;
    /** Id of the box, volume or file. */
    private Long relatedId;
    /**
     * Kept as a free string: the setter accepts any value, and this class neither checks it
     * against a set of statuses nor changes it.
     */
    private String storageStatus;

    public String getBoxNo() {
        return boxNo;
    }

    public void setBoxNo(String boxNo) {
        this.boxNo = boxNo;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }

    public Integer getVolumeAmount() {
        return volumeAmount;
    }

    public void setVolumeAmount(Integer volumeAmount) {
        this.volumeAmount = volumeAmount;
    }

    public Integer getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(Integer billAmount) {
        this.billAmount = billAmount;
    }

    public Long getLocationObj() {
        return locationObj;
    }

    public void setLocationObj(Long locationObj) {
        this.locationObj = locationObj;
    }

    public Long getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(Long relatedId) {
        this.relatedId = relatedId;
    }

    public String getStorageStatus() {
        return storageStatus;
    }

    public void setStorageStatus(String storageStatus) {
        this.storageStatus = storageStatus;
    }
}
