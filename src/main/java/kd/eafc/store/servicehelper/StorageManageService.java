/*
 * Propagates a stock status across a three-level hierarchy of boxes, volumes and base bills, and
 * creates storage-in bills with daily batch numbers. updateStorageStatus loads the records named
 * by a carrier type and hands them to one of three level-specific updaters. A box update pushes
 * the status down to its volumes and base bills, and a volume update pushes it down to its base
 * bills and up to its box. A base-bill update pushes it up to its volume and box. Upward changes
 * go through the check methods, which let a parent take a status other than VAR_2 only when no
 * child remains in VAR_2. saveStorageIn builds and saves storage-in bills, numbering each through
 * getBatchNo, whose counter lives in a distributed cache.
 */
package kd.eafc.store.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

public class StorageManageService {

    private static Log logger = LogFactory.getLog(StorageManageService.class);

    /**
     * Cache region holding the per-day counters that getBatchNo increments; because it is
     * distributed, callers on different nodes draw from the same counter.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("eafc");


    /**
     * 更新入库库存状态
     */
    public void updateStorageStatus(List<Long> ids, String carrierType, String storageStatus) {
        // The carrier type picks the entity to load; a null entity name ends the call with nothing
        // changed.
        String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(carrierType).getEntityName();
        if (entityName == null) {
            return;
        }

        // ids are primary keys of that entity; if none load, nothing is updated or saved.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        // VAR_1 goes to boxes, VAR_2 to volumes and VAR_3 to base bills; any other type that still
        // maps to an entity loads the records but changes nothing.
        if (carrierType.equals(FpyStorageManageConstant.FpyCarrierType.VAR_1.getValue())) {
            //影像软件包
            updateBoxStorageStatus(dynamicObjects, storageStatus);
        } else if (carrierType.equals(FpyStorageManageConstant.FpyCarrierType.VAR_2.getValue())) {
            //卷
            updateVolumeStorageStatus(dynamicObjects, storageStatus);
        } else if (carrierType.equals(FpyStorageManageConstant.FpyCarrierType.VAR_3.getValue())) {
            //影像
            updateBaseBillStorageStatus(dynamicObjects, storageStatus);
        }
    }


    /**
     * 影像软件包状态更新
     *
     * @param storageStatus 库存状态
     */
    public void updateBoxStorageStatus(DynamicObject[] boxDynamicObjects, String storageStatus) {
        //更新影像软件包的库存状态
        for (DynamicObject boxDynamicObject : boxDynamicObjects) {
            boxDynamicObject.set("fpy_storage_status", storageStatus);
        }
        // Boxes are saved before their children are touched; the children are then found by
        // querying on the box keys rather than through the loaded objects.
        SaveServiceHelper.update(boxDynamicObjects);

        //更新下级卷或着影像的库存状态
        List<Object> boxIds = Arrays.stream(boxDynamicObjects).map(box->box.getPkValue()).collect(Collectors.toList());
        //更新下级卷
        QFilter volumeFilter = new QFilter("eafc_box", "in", boxIds);
        // Every volume whose eafc_box is one of these boxes takes the same status, with no check
        // of its current value.
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
                EafcUtil.getAllFieldSql("eafc_volume"), volumeFilter.toArray());
        if (volumes != null && volumes.length > 0) {
            for (DynamicObject volume : volumes) {
                volume.set("fpy_storage_status", storageStatus);
            }
            SaveServiceHelper.update(volumes);
        }

        //更新下级影像
        QFilter baseBillFilter = new QFilter("eafc_box", "in", boxIds);
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
        if (baseBills != null && baseBills.length > 0) {
            for (DynamicObject baseBill : baseBills) {
                baseBill.set("fpy_storage_status", storageStatus);
            }
            // Base bills are written through VolumeUtil.syncBaseBillData instead of
            // SaveServiceHelper, as in the other updaters.
            VolumeUtil.syncBaseBillData(baseBills);
        }
    }


    /**
     * 卷状态更新
     *
     * @param storageStatus 库存状态
     */
    public void updateVolumeStorageStatus(DynamicObject[] volumeDynamicObjects, String storageStatus) {
        //更新卷的库存状态
        for (DynamicObject volumeDynamicObject : volumeDynamicObjects) {
            volumeDynamicObject.set("fpy_storage_status", storageStatus);
        }
        // Volumes are saved before the box check below, so checkBoxTotalStorageInByVolume, which
        // reloads volumes by query, sees their new status rather than the old one.
        SaveServiceHelper.update(volumeDynamicObjects);

        //更新下级影像
        List<Object> volumeIds = Arrays.stream(volumeDynamicObjects).map(volume->volume.getPkValue()).collect(Collectors.toList());
        // Base bills are linked to a volume through eafc_volume_relationid, not through eafc_box.
        QFilter baseBillFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
        if (baseBills != null && baseBills.length > 0) {
            for (DynamicObject baseBill : baseBills) {
                baseBill.set("fpy_storage_status", storageStatus);
            }
            VolumeUtil.syncBaseBillData(baseBills);
        }

        //更新上级影像软件包的库存状态
        List<Object> boxIds = Arrays.stream(volumeDynamicObjects).map(volume->volume.getLong("eafc_box")).collect(Collectors.toList());
        // Box keys come from each volume's eafc_box, so volumes in the same box repeat the same
        // key.
        DynamicObject[] boxes = BusinessDataServiceHelper.load(boxIds.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        if (boxes != null && boxes.length > 0) {
            for (DynamicObject box : boxes) {
                //如果下面还有其他入库的卷或影像，则不更新状态
                if (checkBoxTotalStorageIn(box.getPkValue(), storageStatus)){
                    box.set("fpy_storage_status", storageStatus);
                }
            }
            // All loaded boxes are saved, including those the check left unchanged.
            SaveServiceHelper.update(boxes);
        }
    }


    /**
     * 影像状态更新
     *
     * @param storageStatus 库存状态
     */
    public void updateBaseBillStorageStatus(DynamicObject[] baseBillDynamicObjects, String storageStatus) {
        //更新影像的库存状态（同步到影像池）
        for (DynamicObject baseBillDynamicObject : baseBillDynamicObjects) {
            baseBillDynamicObject.set("fpy_storage_status", storageStatus);
        }
        VolumeUtil.syncBaseBillData(baseBillDynamicObjects);

        //更新卷的库存状态
        List<Object> volumeIds = Arrays.stream(baseBillDynamicObjects).map(baseBill->baseBill.getLong("eafc_volume_relationid")).collect(Collectors.toList());
        // Parent volumes come from each bill's eafc_volume_relationid; a volume takes the new
        // status only when checkVolumeTotalStorageInByBaseBill allows it.
        DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (volumes != null && volumes.length > 0) {
            for (DynamicObject volume : volumes) {
                //如果下面还有其他入库的影像，则不更新状态
                if (checkVolumeTotalStorageInByBaseBill(volume.getPkValue(), storageStatus)){
                    volume.set("fpy_storage_status", storageStatus);
                }
            }
            // Volumes are saved before the box step, whose volume check queries the stored
            // volumes.
            SaveServiceHelper.update(volumes);
        }

        //更新上级影像软件包的库存状态
        List<Object> boxIds = Arrays.stream(baseBillDynamicObjects).map(baseBill->baseBill.getLong("eafc_box")).collect(Collectors.toList());
        // Box keys are read from the bills themselves, so a bill's box is checked even when its
        // volume was left unchanged.
        DynamicObject[] boxes = BusinessDataServiceHelper.load(boxIds.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
        if (boxes != null && boxes.length > 0) {
            for (DynamicObject box : boxes) {
                //如果下面还有其他入库的卷或影像，则不更新状态
                if (checkBoxTotalStorageIn(box.getPkValue(), storageStatus)){
                    box.set("fpy_storage_status", storageStatus);
                }
            }
            SaveServiceHelper.update(boxes);
        }
    }


    /**
     * 查找影像软件包-全部入库
     */
    public boolean checkBoxTotalStorageIn(Object boxId, String storageStatus) {
        // Returns true only when the box has neither a volume nor a base bill left in status VAR_2.
        boolean volumeIn = checkBoxTotalStorageInByVolume(boxId, storageStatus);
        // When a volume still blocks, the base-bill query is never run.
        if(!volumeIn){
            return false;
        }

        return checkBoxTotalStorageInByBaseBill(boxId, storageStatus);
    }


    /**
     * 影像软件包的所有卷-全部入库
     */
    public boolean checkBoxTotalStorageInByVolume(Object boxId, String storageStatus) {
        //传入的是入库状态，直接返回true
        if (storageStatus.equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())) {
            // With a VAR_2 target no scan is needed, so the upward cascade applies that status to
            // the parent unconditionally.
            return true;
        }

        // Otherwise one VAR_2 volume is enough to return false; a box with no volumes returns
        // true.
        QFilter volumeFilter = new QFilter("eafc_box", "=", boxId);
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
                EafcUtil.getAllFieldSql("eafc_volume"), volumeFilter.toArray());
        for (DynamicObject volume : volumes) {
            //有仍在库的，则不更新
            if (volume.getString("fpy_storage_status").equals(
                    FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())) {
                return false;
            }
        }
        return true;
    }


    /**
     * 影像软件包的所有影像-全部入库
     */
    public boolean checkBoxTotalStorageInByBaseBill(Object boxId, String storageStatus) {
        //传入的是入库状态，直接返回true
        if (storageStatus.equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())) {
            // Same rule as the volume check, but scanning base bills linked by eafc_box, so any
            // bill carrying this box key is counted.
            return true;
        }

        QFilter baseBillFilter = new QFilter("eafc_box", "=", boxId);
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
        for (DynamicObject baseBill : baseBills) {
            //有仍在库的，则不更新
            if (baseBill.getString("fpy_storage_status").equals(
                    FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())) {
                return false;
            }
        }
        return true;
    }


    /**
     * 卷的所有影像-全部入库
     */
    public boolean checkVolumeTotalStorageInByBaseBill(Object volumeId, String storageStatus) {
        //传入的是入库状态，直接返回true
        if (storageStatus.equals(FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())) {
            return true;
        }

        // Only bills whose eafc_volume_relationid points at this volume are scanned; with none
        // found the result is true.
        QFilter baseBillFilter = new QFilter("eafc_volume_relationid", "=", volumeId);
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
        for (DynamicObject baseBill : baseBills) {
            //有仍在库的，则不更新
            if (baseBill.getString("fpy_storage_status").equals(
                    FpyStorageInConstant.FpyStorageStatus.VAR_2.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each input record is a template: its header and entry values are copied onto a new
     * fpy_storage_in bill, and the input itself is not saved here.
     */
    public void saveStorageIn(List<DynamicObject> paramList) {
        // A null or empty list returns before any batch number is drawn, so no counter value is
        // used up.
        if (CollectionUtils.isEmpty(paramList))
            return;

        List<DynamicObject> saveList = new ArrayList<>(paramList.size());
        for (DynamicObject param : paramList) {
            // 入库单赋值
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_storage_in");
            // 保存时添加批次号、单号
            String batchNo = getBatchNo();
            // One number per bill serves as both batch number and bill number; each getBatchNo
            // call consumes a counter value even if the final save later fails.
            dynamicObject.set("fpy_batch_no", batchNo);
            dynamicObject.set("billno", batchNo);
            // 保存时增加默认单据状态
            dynamicObject.set("billstatus", FpyStorageInConstant.Billstatus.VAR_1.getValue());
            // 保存类型、入库类型、稿件来源
            dynamicObject.set("fpy_store_type", param.getString("fpy_store_type"));
            dynamicObject.set("fpy_carrier_type", param.getString("fpy_carrier_type"));
            dynamicObject.set("fpy_manuscript", param.getString("fpy_manuscript"));
            dynamicObject.set("fpy_store_reason", param.getString("fpy_store_reason"));
            // 归还标识、归还日期
            dynamicObject.set("fpy_giveback", param.getString("fpy_giveback"));
            dynamicObject.set("fpy_giveback_date", param.getDate("fpy_giveback_date"));
            // 申请人、所属机构、申请时间
            dynamicObject.set("fpy_applicant", param.getDynamicObject("fpy_applicant"));
            dynamicObject.set("eafc_arcorg", param.getDynamicObject("eafc_arcorg"));
            dynamicObject.set("fpy_apply_time", param.getDate("fpy_apply_time"));
            // 入库总量(页数)、申请备注
            dynamicObject.set("fpy_total_amount", param.getInt("fpy_total_amount"));
            dynamicObject.set("fpy_remark", param.getString("fpy_remark"));
            // 复用来源单号
            dynamicObject.set("fpy_apply_no", param.getString("fpy_apply_no"));
            // 撤回状态
            dynamicObject.set("fpy_recall_status", FpyStorageInConstant.FpyRecallStatus.VAR_1.getValue());

            // 入库单明细赋值
            DynamicObjectCollection paramItemCollection = param.getDynamicObjectCollection("entryentity");
            // Entry rows are copied one for one; a template with no entries yields a bill with
            // only header fields.
            if (CollectionUtils.isNotEmpty(paramItemCollection)) {
                DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject itemDynamicObject : paramItemCollection) {
                    DynamicObject item = itemCollection.addNew();
                    item.set("fpy_box_no", itemDynamicObject.getString("fpy_box_no"));
                    item.set("fpy_box_name", itemDynamicObject.getString("fpy_box_name"));
                    item.set("fpy_archivenum", itemDynamicObject.getString("fpy_archivenum"));
                    item.set("fpy_volume_name", itemDynamicObject.getString("fpy_volume_name"));
                    item.set("fpy_file_sign", itemDynamicObject.getString("fpy_file_sign"));
                    item.set("fpy_volume_amount", itemDynamicObject.getInt("fpy_volume_amount"));
                    item.set("fpy_bill_amount", itemDynamicObject.getInt("fpy_bill_amount"));
                    item.set("fpy_shelf_location_obj", itemDynamicObject.getDynamicObject("fpy_shelf_location_obj"));
                    item.set("fpy_related_id", itemDynamicObject.getLong("fpy_related_id"));
                    item.set("fpy_storage_status", itemDynamicObject.getString("fpy_storage_status"));
                    // Every copied row gets FpyStorageInFlag.VAR_1 regardless of the template row,
                    // while its storage status is copied as given.
                    item.set("fpy_storage_in_flag", FpyStorageInConstant.FpyStorageInFlag.VAR_1.getValue());
                }
            }

            saveList.add(dynamicObject);
        }

        // All bills are saved in a single call after the loop.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }


    public static String getBatchNo(){
        // The counter key includes the day, so numbering restarts at 1 on each new date.
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy returns the value after incrementing, so the first call of a day yields 1.
        long incr = CACHE.incrBy("store:in:no" + date, 1);
        // Expiry is reset to 86400 seconds (one day) on every call, so the key lives until a day
        // after that date's last number.
        CACHE.expireAfter("store:in:no" + date, 86400);
        // Example: the 12th number of a day formats as RK_, the eight date digits, then 0012; %04d
        // only sets a minimum width, so counts above 9999 get five digits.
        return String.format("RK_%s%04d", date, incr);
    }
}
