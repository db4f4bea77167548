/*
 * Lets a user scan or type a bill number or scan number, finds matching archive bills in eafc_bill
 * that are not yet in a box, and stages copies of them as fpy_scan_bill rows tagged with the
 * current page id. A search runs getBillIds twice, loads the bills, writes the staging rows
 * through saveData and setScanBillObj, marks the bills' entity status, then reloads the embedded
 * fpy_scan_bill list filtered by that page id. The page id ties staging rows to one open page: the
 * list shows only those rows, and beforeClosed deletes them when the page closes. Related voucher
 * archive numbers and voucher numbers are joined into text fields on each staging row.
 */
package kd.eafc.store.formplugin.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 档案扫描装盒
 */
public class ScanBoxFormPlugin extends AbstractCommonFormPlugin implements SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be absent on this form, so the enter listener is attached only when the
        // lookup finds it.
        Search searchControl = this.getView().getControl("fpy_searchap");
        if (searchControl != null) {
            searchControl.addEnterListener(this);
        }
    }

    @Override
    protected List<String> getListenerCustomKeys() {
        // Returns a fresh empty list, so no custom control keys are handed to the base plugin.
        return new ArrayList<>();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On first display the list is filtered to staging rows carrying this page's id, so rows
        // staged by other open pages stay hidden.
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        String pageId = getView().getPageId();
        listFilterParameter.setFilter(new QFilter("fpy_page_id", "=", pageId));
        showBoxListForm(listFilterParameter);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();

        // Organisations the user may access; when this list is empty, getBillIds adds no
        // organisation filter at all.
        List<Long> permOrgIds = getPermOrgIds(false);
        List<Object> ids = new ArrayList<>();
        //单据编号
        List<Object> billNoIds = getBillIds(permOrgIds,text,"eafc_billno");
        if (CollectionUtils.isNotEmpty(billNoIds)) {
            ids.addAll(billNoIds);
        }

        //扫描单号
        List<Object> scanNoIds = getBillIds(permOrgIds,text,"eafc_scanbillno");
        if (CollectionUtils.isNotEmpty(scanNoIds)) {
            ids.addAll(scanNoIds);
        }
        // When neither lookup matches, only a tip is shown and no staging row, bill status or list
        // changes.
        if(ids.size() == 0){
            this.getView().showTipNotification("未获取到数据");
            return;
        }
        DynamicObject[] billObjArray = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("eafc_bill"));
        //列表展示
        String pageId = getView().getPageId();
        // Staging rows are written first, then the bills themselves are given entity status VAR_2,
        // the same value setScanBillObj writes into fpy_entity_status.
        saveData(billObjArray, pageId);
        updateEntityStatus(billObjArray);
        // The list is reopened with the same page-id filter so the newly staged rows appear.
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("fpy_page_id", "=", pageId));
        showBoxListForm(listFilterParameter);

        Search searchControl = this.getView().getControl("fpy_searchap");
        // Clears the search box so the next scan starts from empty text.
        searchControl.setSearchKey("");
        this.getView().updateView("fpy_searchap");
    }

    /**
     * Returns primary keys of eafc_bill rows whose given property equals text exactly, whose
     * eafc_data_stauts is one of 1 to 5, and which have no box. When any permitted organisations
     * are given, results are limited to them. Only the id field is loaded, and an empty list, not
     * null, is returned when nothing matches.
     */
    public List<Object> getBillIds(List<Long> permOrgIds,String text,String property) {
        List<QFilter> qFilters= new ArrayList<>();
        if (CollectionUtils.isNotEmpty(permOrgIds)) {
            QFilter arcOrgFilter = new QFilter("eafc_arcorg", "in", permOrgIds);
            qFilters.add(arcOrgFilter);
        }
        QFilter billNoFilter = new QFilter(property, "=", text);
        QFilter statusFilter = new QFilter("eafc_data_stauts", "in", new String[]{"1", "2", "3", "4", "5"});
        // A bill counts as unboxed when its box reference is either null or zero; both forms are
        // checked.
        QFilter boxFilter = new QFilter("eafc_box", "is null", 0).or("eafc_box", "=", 0);
        qFilters.add(billNoFilter);
        qFilters.add(statusFilter);
        qFilters.add(boxFilter);
        DynamicObject[] billNoArray = BusinessDataServiceHelper.load("eafc_bill",
                "id",
            qFilters.toArray(new QFilter[0]));
        List<Object> billIdList = new ArrayList<>();
        if (billNoArray != null && billNoArray.length > 0) {
            List<Object> billNoIdList = Arrays.stream(billNoArray).map(item -> item.getPkValue()).collect(Collectors.toList());
            billIdList.addAll(billNoIdList);
        }
        return billIdList;
    }

    /**
     * Upserts one fpy_scan_bill row per bill, keyed by fpy_bill_id. An existing row is refilled
     * and updated; otherwise a new row is built and saved. Each bill costs one lookup query plus
     * the voucher queries in setScanBillObj. An existing row is re-stamped with this pageId, so a
     * row staged earlier under another page id moves to this page's list.
     */
    public void saveData(DynamicObject[] billObjArray, String pageId) {

        List<DynamicObject> newList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        for (DynamicObject billObj : billObjArray) {
            QFilter qFilter = new QFilter("fpy_bill_id","=",billObj.getLong("id"));
            DynamicObject scanBillObj = BusinessDataServiceHelper.loadSingle("fpy_scan_bill",
                    EafcUtil.getAllFieldSql("fpy_scan_bill"),qFilter.toArray());
            if (scanBillObj != null) {
                DynamicObject updateObj = setScanBillObj(scanBillObj, billObj, pageId);
                updateList.add(updateObj);
            } else {
                DynamicObject newObj = setScanBillObj(BusinessDataServiceHelper.newDynamicObject("fpy_scan_bill"), billObj, pageId);
                newList.add(newObj);
            }
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(newList)) {
            SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sets eafc_entity_status to VAR_2 on each loaded bill in memory, then passes the whole array
     * to VolumeUtil.syncBaseBillData; a null or empty array does nothing.
     */
    public void updateEntityStatus(DynamicObject[] billObjArray) {
        if (billObjArray != null && billObjArray.length > 0) {
            for (DynamicObject baseBill : billObjArray) {
                baseBill.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            }
            VolumeUtil.syncBaseBillData(billObjArray);
        }
    }

    /**
     * Copies the bill's organisation, period, archive, volume, box, shelf and voucher-flag fields
     * onto the staging row, stamps pageId, and sets fpy_entity_status to VAR_2 regardless of the
     * bill's own value. Returns the same object it was given, filled in.
     */
    public DynamicObject setScanBillObj(DynamicObject scanBill, DynamicObject billObj, String pageId) {
        scanBill.set("fpy_bill_id", billObj.getLong("id"));
        scanBill.set("eafc_arcorg", billObj.getDynamicObject("eafc_arcorg"));
        scanBill.set("eafc_general_org", billObj.getDynamicObject("eafc_general_org"));
        scanBill.set("eafc_book_type", billObj.getDynamicObject("eafc_book_type"));
        scanBill.set("fpy_period", billObj.getDate("eafc_period"));
        scanBill.set("fpy_archivenum", billObj.getString("eafc_archivenum"));
        scanBill.set("fpy_data_status", billObj.getString("eafc_data_stauts"));
        scanBill.set("fpy_file_status", billObj.getString("eafc_file_status"));
        scanBill.set("fpy_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
        scanBill.set("fpy_billno", billObj.getString("eafc_billno"));
        scanBill.set("billno", billObj.getString("eafc_billno"));
        scanBill.set("fpy_billname", billObj.getString("eafc_billname"));
        scanBill.set("fpy_amount", billObj.getBigDecimal("eafc_amount"));
        scanBill.set("fpy_file_code", billObj.getString("eafc_file_code"));
        scanBill.set("fpy_scanbillno", billObj.getString("eafc_scanbillno"));
        scanBill.set("fpy_volume", billObj.getString("eafc_volume"));
        scanBill.set("fpy_file_sign", billObj.getString("eafc_file_sign"));
        //册id
        scanBill.set("fpy_volume_relationid", billObj.getLong("eafc_volume_relationid"));
        scanBill.set("fpy_box", billObj.getLong("eafc_box"));
        scanBill.set("fpy_box_status", billObj.getString("eafc_box_status"));
        scanBill.set("fpy_box_no", billObj.getString("eafc_box_no"));
        //货架位置
        scanBill.set("fpy_shelf_location", billObj.getDynamicObject("eafc_shelf_location_obj"));
        scanBill.set("fpy_isrel_voucher", billObj.getString("eafc_isrel_voucher"));
        scanBill.set("fpy_creater", billObj.getString("eafc_creater"));
        // 生成时间
        scanBill.set("fpy_billtime", billObj.getDate("eafc_billtime"));
        // This page id is the value afterBindData, search and beforeClosed filter on.
        scanBill.set("fpy_page_id", pageId);
        //查询关联凭证信息
        DynamicObject[] vouchers = getRelatedVoucher(billObj.getLong("id"));
        // With no related vouchers the two relate fields are not touched, so an updated row keeps
        // whatever values they already held.
        if (vouchers == null || vouchers.length == 0) {
            return scanBill;
        }
        //获取关联凭证 档号
        String voucherArchiveNum = getVoucherArchiveNum(vouchers);
        // Each relate field is set only when at least one voucher contributed text.
        if (StringUtils.isNotEmpty(voucherArchiveNum)) {
            scanBill.set("fpy_relate_archivenum", voucherArchiveNum);
        }
        //获取关联凭证号
        String voucherNumAndType = getVoucherNumAndType(vouchers);
        if (StringUtils.isNotEmpty(voucherNumAndType)) {
            scanBill.set("fpy_relate_voucherno", voucherNumAndType);
        }
        return scanBill;
    }

    /**
     * Finds this bill's links in eafc_voucher_bill that point at a non-zero voucher, then loads
     * those full eafc_voucher objects by id. Returns null, not an empty array, when there are no
     * links.
     */
    public DynamicObject[] getRelatedVoucher(Object billId) {
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
                "id,eafc_voucherid",
                new QFilter[]{
                        new QFilter("eafc_billid","=",billId),
                        new QFilter("eafc_voucherid","!=",0L)
                });
        if (voucherBills == null || voucherBills.length == 0) {
            return null;
        }
        List<Object> voucherIds = Arrays.stream(voucherBills).map(item -> item.getLong("eafc_voucherid")).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(voucherIds.toArray(),EntityMetadataCache.getDataEntityType("eafc_voucher"));
    }

    /**
     * Joins the non-empty voucher archive numbers, each followed by a semicolon, so A01 and A02
     * give "A01;A02;". The result is cut to 500 characters, and it is an empty string when no
     * voucher has an archive number.
     */
    public String getVoucherArchiveNum(DynamicObject[] vouchers) {
        if (vouchers == null || vouchers.length == 0) {
            return null;
        }
        StringBuilder archiveNumStr = new StringBuilder();
        for (DynamicObject voucher : vouchers) {
            String archiveNum = voucher.getString("eafc_archivenum");
            if (StringUtils.isNotEmpty(archiveNum)) {
                archiveNumStr.append(archiveNum + ";");
            }
        }
        return truncateString(archiveNumStr.toString(),500);
    }

    /**
     * Returns "" for null, the input unchanged when it has at most maxLength characters, and
     * otherwise its first maxLength characters. With maxLength 500, a 520-character text keeps
     * characters 0 to 499, so the last entry may be cut part-way.
     */
    public static String truncateString(String input, int maxLength) {
        if (input == null) {
            return "";
        } else if (input.length() <= maxLength) {
            return input;
        } else {
            return input.substring(0, maxLength);
        }
    }

    /**
     * Builds type followed by number for each voucher: type X with number 12 gives "X12;", a
     * number alone gives "12;", and a voucher with neither is skipped. The whole text is cut to
     * 500 characters.
     */
    public String getVoucherNumAndType(DynamicObject[] vouchers) {
        if (vouchers == null || vouchers.length == 0) {
            return null;
        }
        StringBuilder voucherStr = new StringBuilder();
        for (DynamicObject voucher : vouchers) {
            //凭证类型
            String voucherType = voucher.getString("eafc_voucher_type");
            //凭证编号
            String voucherNum = voucher.getString("eafc_vouchernum");
            String voucherNumType = "";
            if (StringUtils.isNotEmpty(voucherType)) {
                voucherNumType = voucherType;
            }
            if (StringUtils.isNotEmpty(voucherNum)) {
                voucherNumType = voucherNumType + voucherNum;
            }
            if (StringUtils.isNotEmpty(voucherNumType)) {
                voucherStr.append(voucherNumType + ";");
            }
        }
        return truncateString(voucherStr.toString(),500);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String returnData = (String) closedCallBackEvent.getReturnData();
        // A child form returning the text close closes this page as well, which also runs the
        // staging-row delete in beforeClosed.
        if ("close".equals(returnData)) {
            getView().close();
        }
    }

    /**
     * Opens the generic bos_list form for fpy_scan_bill inside the fpy_box_data_list container,
     * passing this page's source custom parameter on as page_source.
     */
    private void showBoxListForm(ListFilterParameter listFilterParameter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("fpy_box_data_list");
        Map<String, Object> params = new HashMap<>(4);
        params.put("page_source", this.getView().getFormShowParameter().getCustomParam("source"));

        lsp.setBillFormId("fpy_scan_bill");
        //过滤
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParams(params);
        this.getView().showForm(lsp);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pageId = getView().getPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            QFilter filter = new QFilter("fpy_page_id", "=", pageId);
            // Deletes every staging row tagged with this page id, so the rows last only as long as
            // the page; an empty page id skips the delete.
            DeleteServiceHelper.delete("fpy_scan_bill", filter.toArray());
        }
    }
}
