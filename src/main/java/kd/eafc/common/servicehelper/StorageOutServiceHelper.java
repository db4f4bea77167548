package kd.eafc.common.servicehelper;

import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;
import kd.eafc.common.util.DateUtils;

/**
 * Writes the stock-out bill (fpy_storage_manage) of an audited out application.
 */
public class StorageOutServiceHelper {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("eafc");

    /**
     * Builds one saved stock-out bill from the application model: status "1", its own batch
     * number (also the bill number), the header fields and one row per application row.
     */
    public void storageOut(StorageOutModel model) {
        if (model == null) {
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fpy_storage_manage");
        String batchNo = getBatchNo();
        bill.set("fpy_batch_no", batchNo);
        bill.set("billno", batchNo);
        bill.set("billstatus", FpyStorageManageConstant.Billstatus.VAR_1.getValue());
        // The application number links the stock-out bill back to its application.
        bill.set("fpy_apply_no", model.getApplyNo());
        bill.set("fpy_applicant", model.getApplicant());
        bill.set("eafc_arcorg", model.getApplyOrg());
        bill.set("fpy_apply_time", model.getApplyTime());
        bill.set("fpy_store_type", model.getType());
        bill.set("fpy_store_reason", model.getReason());
        bill.set("fpy_carrier_type", model.getCarrierType());
        bill.set("fpy_manuscript", model.getManuscript());
        bill.set("fpy_giveback", model.getGiveBack());
        bill.set("fpy_giveback_date", model.getGiveBackDate());
        bill.set("fpy_remark", model.getRemark());
        bill.set("fpy_total_amount", model.getTotalAmount());
        // Nothing has left yet: the out amount is set when the bill is confirmed.
        bill.set("fpy_storage_out_amount", 0);
        bill.set("createtime", new Date());

        List<StorageOutItemModel> itemList = model.getItemList();
        if (itemList != null && !itemList.isEmpty()) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (StorageOutItemModel itemModel : itemList) {
                DynamicObject item = entries.addNew();
                item.set("fpy_box_no", itemModel.getBoxNo());
                item.set("fpy_box_name", itemModel.getBoxName());
                item.set("fpy_archivenum", itemModel.getArchiveNum());
                item.set("fpy_volume_name", itemModel.getVolumeName());
                item.set("fpy_file_sign", itemModel.getFileSign());
                item.set("fpy_volume_amount", itemModel.getVolumeAmount());
                item.set("fpy_bill_amount", itemModel.getBillAmount());
                if (itemModel.getLocationObj() != null) {
                    item.set("fpy_shelf_location_obj", itemModel.getLocationObj());
                }
                item.set("fpy_related_id", itemModel.getRelatedId());
                item.set("fpy_storage_status", itemModel.getStorageStatus());
                // Every applied row is marked to go out, as rows of a new stock-out bill are
                // (see StorageManageFormPlugin.saveNewOutStorage); the keeper may unmark some.
                item.set("fpy_storage_out_flag", FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * Next stock-out batch number: CK_, the day as yyyyMMdd and a daily counter of at least four
     * digits, e.g. CK_202401150007.
     */
    public static String getBatchNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy("store:out:no" + date, 1);
        CACHE.expireAfter("store:out:no" + date, 86400);
        return String.format("CK_%s%04d", date, incr);
    }
}
