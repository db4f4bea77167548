/*
 * Drives the storage manage bill form: rows of the entry grid are marked or unmarked for going
 * out, and submit validates the bill, stamps it and splits it. Before submit, beforeStorageOut
 * copies each row's status from its related record and saves it, so the checks see rows that are
 * already out. After a successful submit, confirm reloads the saved bill and moves the unmarked
 * rows off it. It then saves the bill and the related updates in one new transaction, and
 * saveNewOutStorage puts the unmarked rows on a fresh bill with a new batch number. The remark and
 * cancel operations only set the out flag on the selected grid rows.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.servicehelper.StorageOutServiceHelper;
import kd.eafc.store.servicehelper.StorageManageService;

/**
 * @Description 入库管理监听类
 */
public class StorageManageFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Shared service that confirm uses to update the status of related records and to save
     * storage-in data.
     */
    StorageManageService manageService = new StorageManageService();


    @Override
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * 执行操作之前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // 提交:设置 “出库件数、总数、入库时间、入库人“
        if ("submit".equals(operate.getOperateKey())) {
            // 先同步明细中关联单据已出库的状态
            beforeStorageOut();
            // Read after the sync, so rows whose related record is already out carry the VAR_2
            // status in the checks below.
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showErrorNotification("出库明细不能为空");
                args.setCancel(true);
                return;
            }
            // Counts rows with the VAR_1 out flag, e.g. 5 rows with 3 marked gives markAmount 3;
            // the flag is dereferenced, so every row needs a non-null flag.
            long markAmount = entryentity.stream().filter(item -> item.getString("fpy_storage_out_flag").equals(FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue()))
                    .count();
            if (markAmount == 0) {
                this.getView().showErrorNotification("请先标记要出库的数据");
                args.setCancel(true);
                return;
            }
            // Any marked row already in VAR_2 status cancels the submit, e.g. 3 marked rows with
            // one already out gives checkAmount 1.
            long checkAmount = entryentity.stream().filter(item -> item.getString("fpy_storage_out_flag").equals(FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue()) && FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue().equals(item.getString("fpy_storage_status"))).count();
            if (checkAmount > 0) {
                this.getView().showErrorNotification("标记出库的明细数据，存在已出库的数据，请先确认归还或取消标记出库");
                args.setCancel(true);
                return;
            }
            // In the 5-row example, fpy_storage_out_amount becomes 3 and fpy_total_amount becomes
            // 5; the long count is narrowed to int for the field.
            getModel().setValue("fpy_storage_out_amount", (int) markAmount);
            getModel().setValue("fpy_total_amount", entryentity.getRowCount());
            getModel().setValue("fpy_store_time", new Date());
            getModel().setValue("fpy_store_user", RequestContext.get().getUserId());
        }
    }

    /**
     * 出库前处理：关联单据已出库的明细，将其状态更新为已出库
     */
    public void beforeStorageOut() {
        // The carrier type selects the related entity; if the enum gives no entity name, nothing
        // is synced.
        String type = (String) getModel().getValue("fpy_carrier_type");
        String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(type).getEntityName();
        if (entityName == null) {
            return;
        }
        //获取出库明细entryEntity InStorageitem
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // 获取关联出库的出库表 fpy_related_id
        List<Long> inStorageIds = entryEntity.stream().map(item -> item.getLong("fpy_related_id")).collect(Collectors.toList());
        // 列表方式加载
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(inStorageIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        // 找出已出库的出库表id
        List<Long> outStorageIds = Arrays.stream(dynamicObjects).filter(item -> item.getString("fpy_storage_status").equals(FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue()))
                .map(item -> item.getLong("id")).collect(Collectors.toList());
        // Only related records in VAR_2 status matter; if there are none, neither the database nor
        // the form is changed.
        if (CollectionUtils.isEmpty(outStorageIds)) {
            return;
        }
        // 如果有已出库的出库表id，将对应出库表的明细的状态都修改为已出库，并保存
        Object pkId = this.getModel().getDataEntity().getPkValue();
        // Reloads the stored bill by primary key so the new status is saved to the database; the
        // form rows are then set to match below.
        DynamicObject storageObj = BusinessDataServiceHelper.loadSingle(pkId, "fpy_storage_manage");
        DynamicObjectCollection itemCollection = storageObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(itemCollection)) {
            return;
        }
        for (DynamicObject item : itemCollection) {
            // Rows are matched by related id, so every row that points at the same out record
            // changes.
            if (outStorageIds.contains(item.getLong("fpy_related_id"))) {
                item.set("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{storageObj});
        // 将界面数据修改为已出库
        for (int i = 0; i < entryEntity.size(); i++) {
            // The model value is cast to Long to match the Long list in the contains check.
            Long value = (Long) getModel().getValue("fpy_related_id", i);
            if (outStorageIds.contains(value)) {
                getModel().setValue("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue(), i);
            }
        }
    }


    /**
     * 执行操作之后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //获取标识操作码
        String operateKey = args.getOperateKey();
        //操作结果对象
        OperationResult operationResult = args.getOperationResult();
        // 操作结果不为空且为操作成功
        if (operationResult == null || !operationResult.isSuccess()) {
            // Nothing below runs unless the operation returned a result marked successful.
            return;
        }
        // Only submit, remark, cancel and batchprint are handled; other keys fall through to the
        // empty default.
        switch (operateKey) {
            case "submit":
                // 获取pk值，根据pk值设置出库数量、总数量、更新档案状态为出库，根据是否回归确定是否保存入库单
                confirm(operationResult);
                break;
            case "remark":
            case "cancel":
                // 标记、取消出库
                handleStorageOutFlag(operateKey);
                break;
            case "batchprint":
                batchPrint();
                break;
            default:
        }
    }

    private void batchPrint() {
    }

    /**
     * 标记、取消出库
     */
    private void handleStorageOutFlag(String operateKey) {
        // Acts on the selected row indexes of the grid: remark sets the VAR_1 out flag and cancel
        // sets VAR_2, which the submit checks and confirm later read.
        EntryGrid entryGrid = this.getControl("entryentity");
        //当前选中行索引index
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification("请选择需要处理的数据");
            return;
        }
        if (selectRows != null && selectRows.length > 0) {
            //循环明细
            for (int selectRow : selectRows) {
                if (operateKey.equals("remark")) {
                    getModel().setValue("fpy_storage_out_flag", FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue(), selectRow);
                } else if (operateKey.equals("cancel")) {
                    getModel().setValue("fpy_storage_out_flag", FpyStorageManageConstant.FpyStorageOutFlag.VAR_2.getValue(), selectRow);
                }
            }
        }
        this.getView().showSuccessNotification("处理成功");
    }

    /**
     * 提交
     *
     * @param operationResult
     */
    public void confirm(OperationResult operationResult) {
        // Only the first successful primary key is used, so one bill is processed per submit.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        //获取提交当前的单据数据
        Object pkValue = successPkIds.get(0);
        DynamicObject storageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_manage");
        // 排除不出库的明细，将其放到新的集合中，用于出库部分填报新的出库表
        String manuscript = storageObj.getString("fpy_manuscript");
        String giveBack = storageObj.getString("fpy_giveback");
        DynamicObjectCollection entityCollection = storageObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection notOutCollection = new DynamicObjectCollection();
        List<Long> relateIdList = new ArrayList<>();
        // Removing through the iterator lets unmarked rows leave the bill's entry collection
        // during the walk, e.g. 5 rows with 2 unmarked leaves 3 here and 2 in notOutCollection.
        Iterator<DynamicObject> iterator = entityCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String outFlag = dynamicObject.getString("fpy_storage_out_flag");
            // 将不出库的数据移除
            if (FpyStorageManageConstant.FpyStorageOutFlag.VAR_2.getValue().equals(outFlag)) {
                notOutCollection.add(dynamicObject);
                iterator.remove();
                continue;
            }
            // 如果出库，归还，将明细变成已出库
            if (manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())) {
                dynamicObject.set("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
                relateIdList.add(dynamicObject.getLong("fpy_related_id"));
            }
        }
        // Both counts are set to the remaining row count, so both become 3 in the example.
        storageObj.set("fpy_total_amount", entityCollection.size());
        storageObj.set("fpy_storage_out_amount", entityCollection.size());
        storageObj.set("fpy_store_time", new Date());
        storageObj.set("fpy_store_user", RequestContext.get().getUserId());
        // requiresNew opens a separate transaction, so the bill save, the related status update,
        // the storage-in save and the new bill save commit or roll back together; any exception
        // marks a rollback and is rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{storageObj});
                // 修改出库表的状态
                if (manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())) {
                    manageService.updateStorageStatus(relateIdList, storageObj.getString("fpy_carrier_type"), FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
                }
                // 如果回归，把入库单也保存
                if (giveBack.equals(FpyStorageManageConstant.FpyGiveback.VAR_1.getValue())) {
                    // The storage-in save runs only when fpy_giveback equals VAR_1; a null
                    // fpy_giveback would fail on equals inside the transaction.
                    manageService.saveStorageIn(Arrays.asList(storageObj));
                }
                // 新单据保存
                saveNewOutStorage(storageObj, notOutCollection);
            } catch (Exception e) {
                // 出错时回滚事务
                tx.markRollback();
                throw e;
            }
        }
        // 刷新页面
        this.getView().invokeOperation("refresh");
    }

    /**
     * 保存新单据
     *
     * @param storageObj
     * @param notOutCollection
     */
    public void saveNewOutStorage(DynamicObject storageObj, DynamicObjectCollection notOutCollection) {
        // With no unmarked rows, no new bill is created.
        if (notOutCollection.size() == 0) {
            return;
        }
        CloneUtils cloneUtils = new CloneUtils(false, true);
        // The copy then gets its header fields reset so that it starts as a new bill with its own
        // number.
        DynamicObject newStorageObj = (DynamicObject) cloneUtils.clone(storageObj);
        // One batch number serves as both the batch number and the bill number.
        String batchNo = StorageOutServiceHelper.getBatchNo();
        newStorageObj.set("fpy_batch_no", batchNo);
        newStorageObj.set("billno", batchNo);
        newStorageObj.set("billstatus", FpyStorageManageConstant.Billstatus.VAR_1.getValue());
        // E.g. 2 unmarked rows give a total of 2 and an out amount of 0; the store time and user
        // are cleared so they are stamped again when this bill is submitted.
        newStorageObj.set("fpy_total_amount", notOutCollection.size());
        newStorageObj.set("fpy_storage_out_amount", 0);
        newStorageObj.set("fpy_store_time", null);
        newStorageObj.set("fpy_store_user", null);
        newStorageObj.set("createtime", new Date());
        DynamicObjectCollection newEntityCollection = newStorageObj.getDynamicObjectCollection("entryentity");
        // The copied entry rows are cleared and rebuilt field by field from the rows removed in
        // confirm.
        newEntityCollection.clear();
        for (DynamicObject dynamicObject : notOutCollection) {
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
            item.set("fpy_storage_status", dynamicObject.getString("fpy_storage_status"));
            // Every carried-over row is marked VAR_1, so the new bill's rows are already marked
            // for going out.
            item.set("fpy_storage_out_flag", FpyStorageManageConstant.FpyStorageOutFlag.VAR_1.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{newStorageObj});
    }
}
