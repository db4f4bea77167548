/*
 * Lists scan records and lets the user put the archive bills behind the selected records into a
 * box. Toolbar clicks go to loadingBox, which turns the selected scan rows into bill ids through
 * getBaseBillIds and rejects any bill that is already boxed. It then opens either a new box form
 * or a list of existing boxes, passing ids gathered by getVoucherRelatedBillIds. That method adds
 * linked invoices, bank receipts and lists when the default archive scheme does not box them
 * separately, and getRelatedBillIds drops linked ids that are boxed or not in an accepted status.
 * When the box page closes the list refreshes, and setFilter hides scan records that have a box.
 */
package kd.eafc.store.formplugin.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.VolumeUtil;

/**
 * @Desc 扫码登记列表界面
 */
public class ScanBillListPlugin extends LicenseListPlugin {

    /**
     * 装盒页面标识
     */
    private static final String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";

    /**
     * Routes toolbar buttons: the close button shuts the parent view, while both boxing buttons
     * share loadingBox and differ only in the type string, which must be exactly "new" or
     * "specified"; other keys do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        switch (key) {
            case "tblclose" :
                this.getView().getParentView().close();
                // The close is issued on the parent view, so that view is the one passed to
                // sendFormAction.
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "fpy_on_box" :
                // 新开创单盒
                loadingBox("new");
                break;
            case "fpy_appoint_box" :
                // 装入指定盒
                loadingBox("specified");
               break;
            default :
                break;
        }
    }

    /**
     * 获取当前所选记录对应的单据ID
     *
     * @return List<Object>
     */
    public List<Object> getBaseBillIds() {
        // Selected rows are fpy_scan_bill records, and each one's fpy_bill_id names the archive
        // bill, so the result is those ids as Long values, or an empty list when nothing loads.
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("fpy_scan_bill"));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return Arrays.stream(dynamicObjects).map(item -> item.getLong("fpy_bill_id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private void loadingBox(String type) {
        // 获取所选数据
        List<Object> primaryKeyValues = getBaseBillIds();
        // The ids from the scan records are loaded as eafc_base_bill, so every object in baseBills
        // has that entity type.
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load(primaryKeyValues.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        List<DynamicObject> baseBills = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        // Empty when no row is selected or none of the linked bills exist any more.
        if (CollectionUtils.isEmpty(baseBills)) {
            this.getView().showTipNotification("数据不存在，请重新选择");
            return;
        }

        // 校验所选数据是否已经装盒
        List<Object> validateResult =
            baseBills.stream().filter(item -> 0L != item.getLong("eafc_box")).map(item -> item.get("eafc_file_code")).collect(Collectors.toList());
        // A nonzero eafc_box means the bill already sits in a box; if two of three selected bills
        // are boxed, both file codes appear in the message and no form opens.
        if (!CollectionUtils.isEmpty(validateResult)) {
            this.getView().showTipNotification(
                "文件编号为" + validateResult + "的档案已装盒，请不要重复装盒");
            return;
        }

        if ("new".equals(type)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(BOX_INFO_FORM_ID);
            CloseCallBack closeCallBack = new CloseCallBack(this, BOX_INFO_FORM_ID);
            billShowParameter.setCloseCallBack(closeCallBack);
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCaption("新增盒");
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            // Each get call runs getVoucherRelatedBillIds again, so the selection is reloaded and
            // the link tables are queried once for baseBillIds and again for invoiceIds.
            billShowParameter.setCustomParam("baseBillIds", getVoucherRelatedBillIds().get("baseBill"));
            billShowParameter.setCustomParam("invoiceIds", getVoucherRelatedBillIds().get("invoice"));
            // 装盒类型新增传递
            billShowParameter.setCustomParam("boxAddType", "baseBill");
            billShowParameter.setCustomParam("isScan", true); // 标记从扫码界面过来的装盒
            this.getView().showForm(billShowParameter);
        } else if ("specified".equals(type)) {
            // Shows existing boxes to pick from and passes them the same custom parameters that
            // the new box form receives.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(BOX_INFO_FORM_ID);
            // 设置关闭回调
            CloseCallBack closeCallBack = new CloseCallBack(this, BOX_INFO_FORM_ID);
            listShowParameter.setCloseCallBack(closeCallBack);
            listShowParameter.setCaption("装入指定盒");
            StyleCss inlineStyleCss = new StyleCss();
            // 设置Form窗口高度
            inlineStyleCss.setHeight("768");
            // 设置Form窗口宽度
            inlineStyleCss.setWidth("1366");
            // 将自定义的样式赋值给出参对象的显示风格
            listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            // 弹窗展示
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setCustomParam("baseBillIds", getVoucherRelatedBillIds().get("baseBill"));
            listShowParameter.setCustomParam("invoiceIds", getVoucherRelatedBillIds().get("invoice"));
            listShowParameter.setCustomParam("boxAddType", "baseBill");
            listShowParameter.setCustomParam("isScan", true); // 标记从扫码界面过来的装盒
            // 设置档案公共过滤条件
            ListFilterParameter filterParameter = new ListFilterParameter();
            // The filter comes from the first selected bill only, so the boxes offered match its
            // business, organization and archive year even if other selected bills differ.
            DynamicObject dynamicObject = baseBills.get(0);
            String entityName = dynamicObject.getDataEntityType().getName();
            QFilter filter = new QFilter("eafc_business", "=", dynamicObject.getDynamicObject("eafc_business").getPkValue());
            if ("eafc_invoice".equals(entityName)) {
                filter.and("eafc_org", "=", dynamicObject.get("eafc_org.id"));
            }
            if ("eafc_base_bill".equals(entityName)) {
                // Boxes are limited to those whose year (kept as text, yyyy) is the record's archive
                // year. With no archive year, no year filter is applied.
                Date year = dynamicObject.getDate("eafc_arc_year");
                if (year != null) {
                    // 设置所属年度过滤条件
                    filter.and(new QFilter("eafc_year", "=", DateUtils.format(year, "yyyy")));
                }
                // Base bills keep their organization in org, so its id is matched against the
                // box's eafc_org.
                filter.and("eafc_org", "=", dynamicObject.get("org.id"));
            }
            filterParameter.setFilter(filter);
            listShowParameter.setListFilterParameter(filterParameter);
            this.getView().showForm(listShowParameter);
        }
    }


    /**
     * 获取与当前装盒记录相关联的业务数据主键
     *
     * @return Map<String, List<Object>>
     *     key:invoice表示与其关联的发票ID列表
     *     key:baseBill表示与其关联的单据ID列表
     */
    private Map<String, List<Object>> getVoucherRelatedBillIds() {
        // 获取选择的凭证信息
        List<Object> selectedVoucherIds = getBaseBillIds();
        // On an empty selection the map is empty, so get returns null for both keys.
        if (CollectionUtils.isEmpty(selectedVoucherIds)) {
            return new HashMap<>(0);
        }

        // The selected bill ids always head the baseBill list, whatever the scheme settings are.
        List<Object> allBaseBillPkValues = new ArrayList<>(8);
        List<Object> allInvoiceBillPkValues = new ArrayList<>(8);
        // 凭证关联单据
        allBaseBillPkValues.addAll(selectedVoucherIds);

        // 获取默认档案方案
        CategoryManagerHelper helper = new CategoryManagerHelper(null,null);
        // For each of three kinds, looked up through business numbers FP, HD and DY, the default
        // scheme's eafc_is_alone_box flag decides whether linked records are boxed separately;
        // they are pulled in only when the flag is false.
        CategoryScheme defaultScheme = helper.defaultScheme();
        // 获取发票档案设置
        DynamicObject invoiceCategory = defaultScheme.getCategoryDyObjByBusId(
                VolumeUtil.getBusinessIdByNumber("FP").get(0));
        boolean isSeparateInvoice = invoiceCategory.getBoolean("eafc_is_alone_box");
        // 含发票信息
        if (!isSeparateInvoice) {
            // 凭证关联发票
            List<Long> invoiceIds = getRelatedBillIds(selectedVoucherIds.toArray(),
                    "eafc_voucher_invoice", "eafc_invoiceid");
            if (!invoiceIds.isEmpty()) {
                // Invoices linked straight to the selected bills go into the invoice list.
                allInvoiceBillPkValues.addAll(invoiceIds);
            }
        }

        // 银行回单信息
        DynamicObject bankReceiptCategory = defaultScheme.getCategoryDyObjByBusId(
                VolumeUtil.getBusinessIdByNumber("HD").get(0));
        boolean isSeparateBankReceipt = bankReceiptCategory.getBoolean("eafc_is_alone_box");
        // 含银行回单
        if (!isSeparateBankReceipt) {
            // 凭证关联回单
            List<Long> bankReceiptIds = getRelatedBillIds(selectedVoucherIds.toArray(),
                    "eafc_voucher_bank_receipt", "eafc_bankreceiptid");
            if (!bankReceiptIds.isEmpty()) {
                // Bank receipts are stored as base bills, so they join the baseBill list, not the
                // invoice list.
                allBaseBillPkValues.addAll(bankReceiptIds);
            }
        }

        // 清单信息
        DynamicObject billCategory =
                defaultScheme.getCategoryDyObjByBusId(VolumeUtil.getBusinessIdByNumber("DY").get(0));
        boolean isSeparateBill = billCategory.getBoolean("eafc_is_alone_box");
        // 含清单信息
        if (!isSeparateBill) {
            // 凭证关联清单
            List<Long> billIds = getRelatedBillIds(selectedVoucherIds.toArray(), "eafc_voucher_bill",
                    "eafc_billid");

            // Invoices reached through a linked list are added to the same invoice list as direct
            // ones, with no de-duplication: if bill 10 links invoice 100 directly and through list
            // 200, the invoice list holds 100 twice.
            if (!billIds.isEmpty()) {
                allBaseBillPkValues.addAll(billIds);
                // 清单关联发票
                List<Long> invoiceIds = getRelatedBillIds(billIds.toArray(), "eafc_bill_invoice",
                        "eafc_invoiceid");
                if (!invoiceIds.isEmpty()) {
                    allInvoiceBillPkValues.addAll(invoiceIds);
                }
            }
        }

        // 返回结果
        Map<String, List<Object>> relatedBillIds = new HashMap<>(2);
        // 发票主键
        relatedBillIds.put("invoice", allInvoiceBillPkValues);
        // 单据类主键
        relatedBillIds.put("baseBill", allBaseBillPkValues);
        // With bills [10], invoices and lists not boxed separately, invoice 100 linked to 10 and
        // list 200 linked to 10, the result is invoice=[100] and baseBill=[10, 200] before any
        // status filtering.
        return relatedBillIds;
    }

    /**
     * 获取与选中业务单据相关联的关联表中的目标字段值集合
     *
     * @param selectedVoucherIds      选中的凭证ID
     * @param relatedEntityName 目标关联表标识
     * @param entityIdProp      目标关联表实体ID字段名称
     * @return List<Long>
     */
    private List<Long> getRelatedBillIds(Object[] selectedVoucherIds, String relatedEntityName,
                                                String entityIdProp) {
        List<Long> relatedBillIds = new ArrayList<>(8);
        // Links from a list to invoices are keyed by eafc_billid, while every other link table
        // here is keyed by eafc_voucherid, so for eafc_bill_invoice the ids passed in must be list
        // ids.
        QFilter voucherIdFilter;
        // 获取关联表中记录
        if ("eafc_bill_invoice".equals(relatedEntityName)) {
            voucherIdFilter = new QFilter("eafc_billid", "in", selectedVoucherIds);
        } else {
            voucherIdFilter = new QFilter("eafc_voucherid", "in", selectedVoucherIds);
        }
        // Only the target id field is loaded, since that is all that is read from each link row.
        DynamicObject[] relatedIdObjs = BusinessDataServiceHelper.load(relatedEntityName, entityIdProp, voucherIdFilter.toArray());
        if (relatedIdObjs == null) {
            return relatedBillIds;
        }
        for (DynamicObject relatedIdObj : relatedIdObjs) {
            if (relatedIdObj != null) {
                relatedBillIds.add(relatedIdObj.getLong(entityIdProp));
            }
        }
        // 校验关联单据是否已经装盒
        DynamicObjectCollection relatedBillObjs = null;
        // Ids from an eafc_invoiceid column are checked against invoices, and all others against
        // eafc_base_bill.
        if ("eafc_invoiceid".equals(entityIdProp)) {
            relatedBillObjs = QueryServiceHelper.query("eafc_invoice","id, eafc_box, eafc_box_status, eafc_data_stauts",
                    new QFilter("id", "in", relatedBillIds).toArray());
        } else {
            relatedBillObjs = QueryServiceHelper.query("eafc_base_bill","id, eafc_box, eafc_box_status, eafc_data_stauts",
                    new QFilter("id", "in", relatedBillIds).toArray());
        }
        // 滤出不在有效状态或已经装过盒的单据
        if (relatedBillObjs != null && !relatedBillObjs.isEmpty()) {
            for (DynamicObject relatedBillObj : relatedBillObjs) {
                if (null == relatedBillObj) {
                    continue;
                }
                // An id is kept only if its record's status equals VAR_4 or VAR_5 and its eafc_box
                // is 0; ids with no matching record are never removed. With links [7, 8, 9], where
                // 7 has another status and 8 is boxed, the result is [9].
                if (!EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(
                        relatedBillObj.getString("eafc_data_stauts"))
                        && !EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(
                        relatedBillObj.getString("eafc_data_stauts"))) {
                    // Every occurrence is dropped: two selected vouchers may link the same id.
                    relatedBillIds.removeIf(id -> id == relatedBillObj.getLong("id"));
                } else {
                    if (relatedBillObj.getLong("eafc_box") != 0L) {
                        // 关联单据已经装盒
                        relatedBillIds.removeIf(id -> id == relatedBillObj.getLong("id"));
                    }
                }
            }
        }
        return relatedBillIds;
    }

    /**
     * Fires for both kinds of box page because they share BOX_INFO_FORM_ID as action id. The list
     * refreshes whether the page was saved or cancelled, and setFilter then leaves out scan
     * records that were boxed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (BOX_INFO_FORM_ID.equals(actionId)) {
            PageUtils.refreshList((IListView) this.getView());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Removes the main-organization filter, so the list is not limited to one organization.
        e.setMainOrgQFilter(null);
        // Only scan records whose status is one of the text values "1" to "5" are listed.
        e.addCustomQFilter(new QFilter("fpy_data_status", "in", new String[] {"1", "2", "3", "4", "5"}));
        // A record counts as unboxed when fpy_box is null or 0, and only those are listed.
        e.addCustomQFilter(new QFilter("fpy_box", "is null", 0).or("fpy_box", "=", 0));
    }

}
