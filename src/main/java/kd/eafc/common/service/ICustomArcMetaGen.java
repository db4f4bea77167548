package kd.eafc.common.service;

import java.util.List;

/**
 * Keeps the archive records that carry box numbers in step with the boxes.
 */
public interface ICustomArcMetaGen {

    /**
     * Removes the box numbers of the given boxes from the records that hold them, before the
     * boxes themselves are deleted.
     *
     * @param boxIds ids of eafc_voucher_soft_box records
     */
    void removeArchiveBoxNums(List<Long> boxIds);
}
