/*
 * Drives the storage-management bill list: it hides toolbar buttons by the bill status passed in
 * from the hosting tab form, confirms stock-out for the selected bills on the batch_submit
 * operation, and opens the source bill when an apply-number link is clicked. Confirmation runs in
 * a fixed order: beforeStorageOut copies the out status from related entities onto each bill's
 * entries and saves, then batchSubmit reloads the bills and refuses any with an entry already out.
 * It saves the rest, updates entity statuses and creates storage-in bills, all in one new
 * transaction. On close the list returns "close" so the parent tab form closes too.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.store.servicehelper.StorageManageService;

import org.apache.commons.lang3.StringUtils;

public class StorageManageListPlugin extends AbstractCommonListPlugin {
    /**
     * Service used after a successful save, for pushing entry statuses to related entities and for
     * creating storage-in bills.
     */
    StorageManageService manageService=new StorageManageService();

    /**
     * 根据页签 过滤 列表按钮
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The status comes from the custom parameter set by the tab form that opened this list; a
        // list opened without it keeps all its buttons.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // Each of the three statuses hides a different set of toolbar buttons; a status matching
        // none of them hides nothing.
        if (status.equals(FpyStorageManageConstant.Billstatus.VAR_1.getValue())) {
            getView().setVisible(false,"tblinvalidview");
        } else if (status.equals(FpyStorageManageConstant.Billstatus.VAR_2.getValue())) {
            getView().setVisible(false,"tblbatchsubmit","tblinvalid","tblinvalidview");
        }else if (status.equals(FpyStorageManageConstant.Billstatus.VAR_3.getValue())) {
            getView().setVisible(false,"tblbatchsubmit","tblinvalid");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        if ("batch_submit".equals(operate.getOperateKey())) {

            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Cancelling keeps batch_submit from running with no selection.
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showTipNotification("请选择一条数据");
                args.setCancel(true);
                return;
            }
            // The sync must run first because batchSubmit reloads the bills from the database and
            // refuses those whose entries are already out; run later, bills whose related items
            // were taken out elsewhere would pass that check.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();


            // 执行更新出库状态逻辑
            beforeStorageOut(primaryKeyValues);
            // 执行保存逻辑
            batchSubmit(primaryKeyValues,args);

        }
    }


    /**
     * 批量确认出库
     */
    private void batchSubmit(Object[] pks, BeforeDoOperationEventArgs args) {

        // 执行更新逻辑
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fpy_storage_manage"));
        // An empty load means none of the selected ids matched a bill, so the operation is
        // cancelled and nothing is written.
        if (objects==null || objects.length==0) {
            getView().showErrorNotification("选择的数据异常，根据id查询不到单据信息");
            args.setCancel(true);
            return;
        }
        // Collects one refusal text per refused bill, each followed by an ASCII comma that
        // showMessage splits on; the texts themselves use the full-width comma, so they stay
        // whole.
        StringBuilder message = new StringBuilder();
        List<DynamicObject> updateList=new ArrayList<>();
        List<DynamicObject> storageInList=new ArrayList<>();
        for (DynamicObject obj : objects) {
            DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");
            // 说明库存管理明细有含有已出库的数据，不允许确认出库
            boolean contains = items.stream().anyMatch(v -> v.getString("fpy_storage_status").equals(FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue()));

            // A bill with any out entry is only reported and left unchanged; the others are
            // changed in memory and saved below.
            if (contains) {
                message.append(String.format("批次号:%s含有状态为已出库的明细数据，请先确认归还或取消标记出库",obj.getString("fpy_batch_no")));
                message.append(",");
            }else{
                // 变更单据状态为提交状态
                obj.set("billstatus",FpyStorageManageConstant.Billstatus.VAR_2.getValue());
                // 入库数量与出库数量一致
                obj.set("fpy_total_amount",items.size());
                // 出库数量
                obj.set("fpy_storage_out_amount",items.size());
                // 设置出库时间
                obj.set("fpy_store_time",new Date());
                // 出库人
                obj.set("fpy_store_user", RequestContext.get().getUserId());
                // 稿件
                String manuscript = obj.getString("fpy_manuscript");
                // Entry statuses are changed here only for the paper value; updateStorageStatus
                // applies the same check again to the related entities.
                if (manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())) {
                    // 如果为纸质稿，将明细数据上的库存状态改成已出库
                    items.forEach(item->{
                        item.set("fpy_storage_status",FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
                    });
                }
                updateList.add(obj);

                // 如果需要归还，则生成一条入库单据
                String giveback = obj.getString("fpy_giveback");
                // Bills with this give-back value also go to saveStorageIn after the save, inside
                // the same transaction.
                if (giveback.equals(FpyStorageManageConstant.FpyGiveback.VAR_1.getValue())) {
                    storageInList.add(obj);
                }

            }

        }
        // Stays empty if nothing was saved, so showMessage then attaches no success ids.
        List<Object> successPkIds=new ArrayList<>();
        // 保存单据
        try(TXHandle tx = TX.requiresNew()){
            // An exception from the save, the entity status update or the storage-in creation
            // marks the new transaction for rollback and is rethrown, so the three writes stand or
            // fall together.
            try {
                if (!updateList.isEmpty()) {
                    OperationResult optResult = OperationServiceHelper.executeOperate("save", "fpy_storage_manage", updateList.toArray(new DynamicObject[0]), OperateOption.create());
                    // Only pks from this save are reported as successful. Bills refused above
                    // never reach it. A failed save rolls back the whole batch and shows why.
                    if (!optResult.isSuccess()) {
                        tx.markRollback();
                        getView().showOperationResult(optResult, "出库确认");
                        args.setCancel(true);
                        return;
                    }
                    successPkIds = optResult.getSuccessPkIds();
                    // 如果是纸质稿，则修改实体的库存状态
                    updateStorageStatus(updateList);
                }


                // 如果有归还的稿件，则生成入库单
                if(!storageInList.isEmpty()){
                    manageService.saveStorageIn(storageInList);
                }
            }catch (Exception e){
                tx.markRollback();
                throw e;
            }
        }

        // With refused bills the operation is cancelled even though the accepted ones were saved.
        // For example, 3 selected bills with 1 refused give the message "X,", which splits into
        // one entry and is shown as a plain tip.
        if (StringUtils.isNotEmpty(message)) {
            this.showMessage("出库确认",message.toString(),pks.length,successPkIds);
            args.setCancel(true);
            return;
        }
        // With no refusals the operation is not cancelled, and the list is refreshed so it reloads
        // under its status filter.
        getView().showSuccessNotification("出库确认成功");
        getView().invokeOperation("refresh");
    }


    /**
     * 在确认出库之前，将关联实体中已出库的明细状态同步到库存管理单据
     */
    public void beforeStorageOut(Object[] pks){
        // Loads the bills separately from batchSubmit and saves them with SaveServiceHelper before
        // batchSubmit opens its transaction.
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fpy_storage_manage"));
        if (objects != null && objects.length > 0) {
            List<DynamicObject> updateList = new ArrayList<>();
            for (DynamicObject obj : objects) {
                String type = obj.getString("fpy_carrier_type");
                // The carrier type selects the entity that the entries' fpy_related_id values
                // point to; a bill whose type yields no entity name is skipped.
                String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(type).getEntityName();
                if (entityName!=null) {
                    DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryEntity)) {
                        List<Long> relatedIdList = entryEntity.stream().map(item -> item.getLong("fpy_related_id")).collect(Collectors.toList());
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(relatedIdList.toArray(), EntityMetadataCache.getDataEntityType(entityName));

                        // Ids of related records whose own status is the out value; only entries
                        // pointing at those ids change, and a bill is queued for saving only when
                        // at least one such id exists.
                        List<Long> outStorageIds = Arrays.stream(dynamicObjects).filter(item -> item.getString("fpy_storage_status").equals(FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue())).map(item -> item.getLong("id")).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(outStorageIds)) {
                            for (DynamicObject item : entryEntity) {
                                if (outStorageIds.contains(item.getLong("fpy_related_id"))) {
                                    // 库存状态为已出库
                                    item.set("fpy_storage_status", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
                                }
                            }
                            updateList.add(obj);
                        }
                    }
                }

            }
            if (!CollectionUtils.isEmpty(updateList)) {
                // All changed bills go in one save call; bills with nothing out are not saved.
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        }
    }


    /**
     * 如果是纸质稿，则修改实体的库存状态为已出库
     */
    public void updateStorageStatus(List<DynamicObject> updateList){

        // Called only after the save succeeded. Each paper bill with entries passes all its
        // related ids and its carrier type to the service with the out status, while other bills
        // are skipped.
        for (DynamicObject obj : updateList) {

            // 稿件类型
            String manuscript = obj.getString("fpy_manuscript");

            DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");

            if (!CollectionUtils.isEmpty(items) && manuscript.equals(FpyStorageManageConstant.FpyManuscript.VAR_1.getValue())) {

                // 实体列表id集合
                List<Long> relateIdList = items.stream().map(v -> v.getLong("fpy_related_id")).collect(Collectors.toList());
                manageService.updateStorageStatus(relateIdList,obj.getString("fpy_carrier_type"),FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue());
            }

        }
    }


    /**
     * 通知父界面关闭
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The tab form's closedCallBack closes itself when it receives exactly this string.
        getView().returnDataToParent("close");
    }

    /**
     * 显示结果信息
     */
    public void showMessage(String title,String message,int totalNum,List<Object> successPkIds) {
        // Split drops trailing empty parts, so "A,B," gives two entries and a modal result with
        // two warnings, while "A," gives one entry shown as a tip.
        String[] messages = message.split(",");
        if(StringUtils.isEmpty(message)){
            return;
        }
        if (messages.length== 1) {
            getView().showTipNotification(message);
        } else {
            getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage("");
            for (String msg : messages) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(msg);
                errorInfo.setTitle(title);
                operationResult.addErrorInfo(errorInfo);
            }
            operationResult.setShowMessage(false);
            operationResult.setBillCount(totalNum);
            // Success ids are attached only when at least one bill was saved.
            if(successPkIds.size()>0){
                operationResult.setSuccessPkIds(successPkIds);
            }
            getView().showOperationResult(operationResult,title);
        }
    }



    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String name = args.getFieldName();
        // Only the apply-number column opens a detail form and cancels the default link handling;
        // other columns keep the default.
        if(StringUtils.equals(name, "fpy_apply_no")) {
            ListSelectedRow listSelectedRow = ((ListView)getView()).getCurrentSelectedRowInfo();
            showDetail(listSelectedRow.getPrimaryKeyValue());
            args.setCancel(true);
        }
    }

    /**
     * 跳转详情
     */
    public void showDetail(Object pkValue) {
        DynamicObject manageObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_manage");

        if (manageObj == null) {
            return;
        }
        String applyNo = manageObj.getString("fpy_apply_no");
        if (StringUtils.isEmpty(applyNo)) {
            return;
        }

        // The store type picks both the target entity and the field holding the apply number. The
        // record whose field equals the number opens modally; a missing bill, apply number or
        // record does nothing.
        String storeType = manageObj.getString("fpy_store_type");
        // 根据库存类型取得对应实体及查询字段
        String entityName = FpyStorageManageConstant.FpyStoreTypeForm.getEnumByValue(storeType).getEntityName();
        String searchField = FpyStorageManageConstant.FpyStoreTypeForm.getEnumByValue(storeType).getSearchField();

        QFilter qFilter = new QFilter(searchField, "=", applyNo);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id", qFilter.toArray());

        if(dynamicObject==null){
            return;
        }

        BillShowParameter billShowParameter=new BillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置参数
        billShowParameter.setFormId(entityName);
        billShowParameter.setPkId(dynamicObject.get("id"));
        // 显示详情面板
        getView().showForm(billShowParameter);
    }

}
