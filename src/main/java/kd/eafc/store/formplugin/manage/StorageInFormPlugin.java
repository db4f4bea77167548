/*
 * Handles the storage-in bill form. Before submit, it checks that the bill has detail rows and
 * that at least one is marked. It then writes provisional counts, the time and the user to the
 * model. After a successful submit, confirm reloads the saved bill and removes the rows flagged as
 * not returned. In one new transaction it saves the bill, sets the related stock records to stored
 * through StorageManageService, and saves a new bill holding the removed rows. The remark and
 * cancel operations only change the flag on the selected grid rows in the model.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.store.servicehelper.StorageManageService;

/**
 * @Description 档案入库单的表单插件
 * 
 */
public class StorageInFormPlugin extends AbstractCommonFormPlugin {
    
    /**
     * One service instance is created per plugin instance and used by confirm to update stock
     * status.
     */
    StorageManageService manageService = new StorageManageService();

    /**
     * Returns a new empty list on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the submit operation is validated here; other operations pass through.
        if ("submit".equals(operate.getOperateKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showErrorNotification("入库明细不能为空");
                args.setCancel(true);
                return;
            }
            // Counts the rows flagged VAR_1. For example, 5 rows with 3 flagged gives markAmount 3
            // and a total of 5.
            long markAmount =
                entryentity.stream()
                    .filter(item -> item.getString("fpy_storage_in_flag").equals(FpyStorageInConstant.FpyStorageInFlag.VAR_1.getValue()))
                    .count();
            if (markAmount == 0) {
                this.getView().showErrorNotification("请先标记要归还的数据");
                args.setCancel(true);
                return;
            }
            // These header values are provisional; confirm recalculates them after the save, from
            // the rows that remain.
            this.getModel().setValue("fpy_storage_in_amount", (int) markAmount);
            this.getModel().setValue("fpy_total_amount", entryentity.getRowCount());
            this.getModel().setValue("fpy_store_time", new Date());
            this.getModel().setValue("fpy_store_user", RequestContext.get().getUserId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips all follow-up work, so nothing is split or updated.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // Any operation key other than these three is ignored.
        switch (operateKey) {
            case "submit":
                confirm(operationResult);
                break;
            case "remark":
            case "cancel":
                handleStorageInFlag(operateKey);
                break;
        }
    }

    /**
     * Sets the flag on each selected grid row: remark writes VAR_1 and cancel writes VAR_2. Only
     * the model changes; nothing is saved here.
     */
    private void handleStorageInFlag(String operateKey) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification("请选择需要处理的数据");
            return;
        }
        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                if (operateKey.equals("remark")) {
                    this.getModel().setValue("fpy_storage_in_flag",
                        FpyStorageInConstant.FpyStorageInFlag.VAR_1.getValue(), selectRow);
                } else if (operateKey.equals("cancel")) {
                    this.getModel().setValue("fpy_storage_in_flag",
                        FpyStorageInConstant.FpyStorageInFlag.VAR_2.getValue(), selectRow);
                }
            }
        }
        // Shown once, after every selected row has been updated.
        this.getView().showSuccessNotification("处理成功");
    }

    /**
     * 还需要生成新的档案入库单，记录当前入库单中未归还的档案存货明细，且新的档案入库单处于新建入库状态
     */
    public void confirm(OperationResult operationResult) {
        // 获取提交成功的入库单主键
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // No successful key means there is nothing to process.
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        // Only the first successful key is handled.
        Object pkValue = successPkIds.get(0);
        // 查询当前的入库单数据
        DynamicObject storageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_in");
        DynamicObjectCollection entityCollection = storageObj.getDynamicObjectCollection("entryentity");
        // 用于记录不入库的数据，用于后续生成新的入库单
        DynamicObjectCollection notInCollection = new DynamicObjectCollection();
        // 记录需要更新存货状态的 存货明细 的ID
        List<Long> relateIdList = new ArrayList<>();
        // 将需要入库的存货明细数据，记录其更新状态，且用于与存货明细表进行更新
        for (Iterator<DynamicObject> iterator = entityCollection.iterator(); iterator.hasNext();) {
            DynamicObject dynamicObject = iterator.next();
            String inFlag = dynamicObject.getString("fpy_storage_in_flag");
            // 不归还
            if (FpyStorageInConstant.FpyStorageInFlag.VAR_2.getValue().equals(inFlag)) {
                notInCollection.add(dynamicObject);
                // Removing through the iterator avoids a ConcurrentModificationException. It also
                // drops the row from the bill's own collection, so the saved bill keeps only
                // returned rows. Any flag other than VAR_2, including an empty one, counts as
                // returned.
                iterator.remove();
                continue;
            }
            dynamicObject.set("fpy_storage_status", FpyStorageInConstant.FpyStorageStatus.VAR_1.getValue());
            relateIdList.add(dynamicObject.getLong("fpy_related_id"));
        }
        // 更新入库单的实际信息
        storageObj.set("fpy_total_amount", entityCollection.size());
        storageObj.set("fpy_storage_in_amount", entityCollection.size());
        storageObj.set("fpy_store_time", new Date());
        storageObj.set("fpy_store_user", RequestContext.get().getUserId());
        // On any exception the new transaction is marked for rollback and the exception is
        // rethrown. The bill save, the stock status update and the new bill are therefore
        // committed together or not at all.
        try (TXHandle tx = TX.requiresNew(); ) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {storageObj});
                manageService.updateStorageStatus(relateIdList,storageObj.getString("fpy_carrier_type"),
                    FpyStorageInConstant.FpyStorageStatus.VAR_1.getValue());
                saveNewInStorage(storageObj, notInCollection);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // Refreshes the form so it shows the reduced bill.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 保存需要继续档案入库的装具明细数据
     */
    public void saveNewInStorage(DynamicObject storageObj, DynamicObjectCollection notInCollection) {
        // 没有未归还的装具明细时不生成新单据
        if (notInCollection.size() == 0) {
            // No new bill is created when every row was returned.
            return;
        }
        // 表单属性深克隆 快速构建
        CloneUtils cloneUtils = new CloneUtils(false, true);
        // The header fields are cloned so the new bill keeps the source bill's settings; the
        // fields below are then overwritten.
        DynamicObject newStorageObj = (DynamicObject)cloneUtils.clone(storageObj);
        // 设置批次号和单据编号
        String batchNo = StorageManageService.getBatchNo();
        newStorageObj.set("fpy_batch_no", batchNo);
        newStorageObj.set("billno", batchNo);
        // 新生成的单据状态是创建状态
        newStorageObj.set("billstatus", FpyStorageInConstant.Billstatus.VAR_1.getValue());
        // 设置单据中的已经进行了上架的明细的数量、所有明细的数量
        newStorageObj.set("fpy_total_amount", notInCollection.size());
        // No row of the new bill is stored yet, so the stored count starts at 0 and the total
        // equals the carried-over rows.
        newStorageObj.set("fpy_storage_in_amount", 0);
        // 清空入库时间、操作人，重置创建时间
        newStorageObj.set("fpy_store_time", null);
        newStorageObj.set("fpy_store_user", null);
        newStorageObj.set("createtime", new Date());
        // 清空单据的明细，再重新设置
        DynamicObjectCollection newEntityCollection = newStorageObj.getDynamicObjectCollection("entryentity");
        // Clears the cloned rows before the carried-over rows are copied in field by field.
        newEntityCollection.clear();
        for (DynamicObject dynamicObject : notInCollection) {
            DynamicObject item = newEntityCollection.addNew();
            item.set("fpy_box_no", dynamicObject.getString("fpy_box_no"));
            item.set("fpy_box_name", dynamicObject.getString("fpy_box_name"));
            item.set("fpy_archivenum", dynamicObject.getString("fpy_archivenum"));
            item.set("fpy_volume_name", dynamicObject.getString("fpy_volume_name"));
            item.set("fpy_file_sign", dynamicObject.getString("fpy_file_sign"));
            item.set("fpy_volume_amount", dynamicObject.getInt("fpy_volume_amount"));
            item.set("fpy_bill_amount", dynamicObject.getInt("fpy_bill_amount"));
            item.set("fpy_shelf_location_obj", dynamicObject.getDynamicObject("fpy_shelf_location_obj"));
            item.set("fpy_related_id", dynamicObject.getLong("fpy_related_id"));
            // The stock status is copied as-is, since confirm skipped setting it on not-returned
            // rows.
            item.set("fpy_storage_status", dynamicObject.getString("fpy_storage_status"));
            // Every carried-over row starts as marked VAR_1 in the new bill.
            item.set("fpy_storage_in_flag", FpyStorageInConstant.FpyStorageInFlag.VAR_1.getValue());
        }
        // When called from confirm, this save runs inside confirm's transaction.
        SaveServiceHelper.save(new DynamicObject[] {newStorageObj});
    }

}
