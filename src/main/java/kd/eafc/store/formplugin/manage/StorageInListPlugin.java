/*
 * Drives the storage-in bill list. It hides toolbar buttons according to a bill status parameter.
 * After a submit it marks every row of the submitted bills as stored, and it saves the bills and
 * updates the related stock status in one new transaction. A click on the apply number opens the
 * source application bill. The recall buttons open either a new return-reminder form or the
 * reminders already sent for one bill. Closing the new-reminder form triggers a list refresh, and
 * closing this list sends "close" to its parent.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.store.servicehelper.StorageManageService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description: 档案入库单的列表插件
 *
 */
public class StorageInListPlugin extends AbstractCommonListPlugin {

    /**
     * The service instance used by updateStorageStatus for the stock status changes.
     */
    StorageManageService manageService = new StorageManageService();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing "billstatus" parameter leaves every button visible.
        String status = (String)this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // VAR_1 hides only the recall button; VAR_2 also hides confirm; any other value leaves
        // both visible.
        if (status.equals(FpyStorageInConstant.Billstatus.VAR_1.getValue())) {
            this.getView().setVisible(false, "fpy_recall");
        } else if (status.equals(FpyStorageInConstant.Billstatus.VAR_2.getValue())) {
            this.getView().setVisible(false, "fpy_recall", "fpy_confirm");
        }
    }

    /**
     * 提交后更新入库单的入库信息及存货档案的存货状态
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Only the keys the operation reports as successful are loaded.
        if ("submit".equals(operate.getOperateKey())) {
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if (CollectionUtils.isNotEmpty(pkIds)) {
                DynamicObject[] objects = BusinessDataServiceHelper.load(pkIds.toArray(),
                    EntityMetadataCache.getDataEntityType("fpy_storage_in"));
                if (objects == null || objects.length == 0) {
                    this.getView().showErrorNotification("选择的数据异常，根据id查询不到单据信息");
                    return;
                }
                // 将档案库存明细数据重置
                List<DynamicObject> updateList = new ArrayList<>();
                // Every row of each bill is marked stored, whatever its flag. For example, a bill
                // with 4 rows gets a total and stored count of 4.
                for (DynamicObject obj : objects) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject item : items) {
                        item.set("fpy_storage_status", FpyStorageInConstant.FpyStorageStatus.VAR_1.getValue());
                    }
                    obj.set("fpy_total_amount", items.size());
                    obj.set("fpy_storage_in_amount", items.size());
                    obj.set("fpy_store_time", new Date());
                    obj.set("fpy_store_user", RequestContext.get().getUserId());
                    updateList.add(obj);
                }
                if (updateList.size() > 0) {
                    // A failure marks the new transaction for rollback and rethrows, so the bill
                    // updates and stock status changes commit together.
                    try (TXHandle tx = TX.requiresNew();) {
                        try {
                            // 保存入库单
                            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                            // 更新存货档案的存货状态
                            this.updateStorageStatus(updateList);
                        } catch (Exception e) {
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新存货状态
     */
    public void updateStorageStatus(List<DynamicObject> updateList) {
        // Makes one service call per bill, using that bill's carrier type; bills without rows are
        // skipped.
        for (DynamicObject obj : updateList) {
            DynamicObjectCollection items = obj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            List<Long> relateIdList =
                items.stream().map(v -> v.getLong("fpy_related_id")).collect(Collectors.toList());
            manageService.updateStorageStatus(relateIdList, obj.getString("fpy_carrier_type"),
                FpyStorageInConstant.FpyStorageStatus.VAR_1.getValue());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, so the parent always receives the string "close".
        this.getView().returnDataToParent("close");
    }

    /**
     * 点击超链接事件，点击申请单号 查看申请原单详情
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String name = args.getFieldName();
        // 点击申请单号
        if (StringUtils.equals(name, "fpy_apply_no")) {
            // 获取当前选中的行
            ListSelectedRow listSelectedRow = ((ListView)this.getView()).getCurrentSelectedRowInfo();
            // Uses the row the user clicked, and cancels the default link handling so only the
            // source bill opens.
            showDetail(listSelectedRow.getPrimaryKeyValue());
            args.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both recall buttons share the same selection checks; other buttons are ignored here.
        switch (itemKey) {
            case "fpy_recall":
            case "fpy_recall_notice":
                showMsgInfoPage(itemKey);
                break;
        }
    }

    /**
     * 打开召回消息编写页或已发起的召回消息列表
     */
    public void showMsgInfoPage(String itemKey) {
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请先选择数据！");
            return;
        }
        // Exactly one row must be selected, because the reminder is built from a single bill.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification("只能选择一条数据！");
            return;
        }
        Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject storageInObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_in");
        String applyNo = storageInObj.getString("fpy_apply_no");
        String storeType = storageInObj.getString("fpy_store_type");
        Date givebackDate = storageInObj.getDate("fpy_giveback_date");
        Long applicantId = storageInObj.getDynamicObject("fpy_applicant").getLong("id");
        // The recall button opens a new reminder; the notice button lists existing ones.
        if (itemKey.equals("fpy_recall")) {
            openMsgNewPage(applyNo, storeType, givebackDate, pkValue, applicantId);
        } else if (itemKey.equals("fpy_recall_notice")) {
            openMsgListPage(applyNo);
        }

    }

    public void openMsgNewPage(String applyNo, String storeType, Date givebackDate, Object pkValue,
        Long applicantId) {
        // Opens the reminder form modally in add-new mode and passes the bill's details as custom
        // parameters. The return date is formatted as a string by DateUtils.
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("fpy_message_notice");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setStatus(OperationStatus.ADDNEW);
        bsp.setCustomParam("applyNo", applyNo);
        bsp.setCustomParam("storeType", storeType);
        bsp.setCustomParam("givebackDate", DateUtils.format(givebackDate));
        bsp.setCustomParam("pkValue", pkValue);
        bsp.setCustomParam("applicantId", applicantId);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        // The "msgNew" action id is matched in closedCallBack to refresh this list.
        bsp.setCloseCallBack(new CloseCallBack(this, "msgNew"));
        this.getView().showForm(bsp);
    }

    /**
     * 打开已发起的归还提醒列表
     */
    public void openMsgListPage(String applyNo) {
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_message_notice");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // The null action id means closedCallBack does not refresh after this list closes.
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        // Shows only the reminders whose apply number matches the chosen bill.
        QFilter filter = new QFilter("fpy_apply_no", "=", applyNo);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }

    /**
     * 查看归还申请的原单
     */
    public void showDetail(Object pkValue) {
        // Finds the source bill in three steps: read its apply number and store type, map the
        // store type to an entity name and search field, then look up the id by apply number. It
        // returns silently if any step finds nothing.
        DynamicObject manageObj =
            BusinessDataServiceHelper.loadSingle(pkValue, "fpy_storage_in");
        if (manageObj == null) {
            return;
        }
        // 获取申请单号
        String applyNo = manageObj.getString("fpy_apply_no");
        if (StringUtils.isEmpty(applyNo)) {
            return;
        }
        // 获取原单的业务类型
        String storeType = manageObj.getString("fpy_store_type");
        // 入库单的业务类型 和 申请单实体的对照关系
        String entityName = FpyStorageManageConstant.FpyStoreTypeForm.getEnumByValue(storeType)
            .getEntityName();
        // 查询申请单据需要用到的字段名
        String searchField = FpyStorageManageConstant.FpyStoreTypeForm.getEnumByValue(storeType)
            .getSearchField();
        // 根据编号查询当前这个id
        QFilter qFilter = new QFilter(searchField, "=", applyNo);
        // Only the id field is loaded, because it is all the form parameter needs.
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingle(entityName, "id", qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setFormId(entityName);
        billShowParameter.setPkId(dynamicObject.get("id"));
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // 召回消息编写页关闭后刷新列表
        if ("msgNew".equalsIgnoreCase(event.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

}
