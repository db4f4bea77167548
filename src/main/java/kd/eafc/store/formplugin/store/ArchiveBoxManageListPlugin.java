/*
 * Manages the list of archive boxes (entity eafc_voucher_soft_box): it puts boxes on and off
 * shelves, unbinds them, prints them and opens scan pages. The on-shelf action checks the selected
 * boxes and then hands their ids to a modal store-configuration form. The off-shelf action runs
 * through a confirm dialog and then, box by box, frees the slot in the floor and shelf
 * configurations and clears the storage location on linked volumes, base bills and invoices.
 * Unbinding detaches every linked document and deletes the boxes inside one transaction. The list
 * filter and the visible buttons and columns are driven by a menu-tree category key in the show
 * parameters. After data changes, applyUpdateTabCount asks the parent page to refresh its tab
 * counts.
 */
package kd.eafc.store.formplugin.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.OpenCommonFormService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 档案盒管理表单交互引
 *
 */
public class ArchiveBoxManageListPlugin extends AbstractCommonListPlugin {

    /**
     * Log entries are written under the logger name of VoucherVolumeBoxServiceImpl, not under this
     * class.
     */
    private static final Log logger = LogFactory.getLog(VoucherVolumeBoxServiceImpl.class);

    /**
     * Toolbar item keys handled in itemClick; the scan-page setup in beforeBindData also hides
     * them by these names.
     */
    private static final String EAFC_ADDBOX = "eafc_addbox";
    private static final String EAFC_ONSHELF = "eafc_onshelf";
    private static final String EAFC_OFFSHELF = "eafc_offshelf";
    /**
     * Entity numbers of the shelf configuration and the floor/slot configuration that offShelfDo
     * adjusts when a box leaves a slot.
     */
    private static final String EAFC_SHELF_CONFIG = "eafc_shelf_config";
    private static final String EAFC_FLOOR_PART_CONFIG = "eafc_floor_config_base";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the add, on-shelf and off-shelf toolbar items are registered here for itemClick.
        this.addItemClickListeners(EAFC_ADDBOX, EAFC_ONSHELF, EAFC_OFFSHELF);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 扫码上架、扫码下架时，隐藏部分按钮。
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // "page_source" tells whether the list was opened as the scan-on-shelf page, the
        // scan-off-shelf page or neither.
        Object customParam = formShowParameter.getCustomParam("page_source");
        // Name of the menu-tree category that opened this list; setFilter reads the same key to
        // build its filters.
        String uniqueId = (String)this.getView().getFormShowParameter().getShowParameter()
            .getCustomParam("FILTER_UNIQUE_ID_CACHE");

        if (StringUtils.isNotEmpty(uniqueId)) {
            // The category supplies two sets of control keys, under "retHide" and "retShow", which
            // are hidden and shown respectively.
            TidyMenuTreeCategoryDto categoryEnumByName =
                TidyMenuTreeCategoryHelper.getShelfOnOffEnumByName(uniqueId);
            Map<String, Set<String>> stringSetMap = categoryEnumByName.currentControlShow();
            if (!stringSetMap.get("retHide").isEmpty()) {
                this.getView().setVisible(false, stringSetMap.get("retHide").toArray(new String[0]));
            }
            if (!stringSetMap.get("retShow").isEmpty()) {
                this.getView().setVisible(true, stringSetMap.get("retShow").toArray(new String[0]));
            }
        }

        // Runs after the category visibility above, so on scan pages these hides take precedence.
        // The scan-on page also hides its own scan button, while the scan-off page keeps both the
        // off-shelf and scan-off buttons.
        if ("eafc_scan_on".equals(customParam)) {
            this.getView().setFormTitle(new LocaleString("扫码上架"));
            this.getView().setVisible(false, EAFC_ADDBOX, "tbldel", "tblrefresh", "tblclose", EAFC_OFFSHELF,
                "eafc_scan_on");
        } else if ("eafc_scan_off".equals(customParam)) {
            this.getView().setFormTitle(new LocaleString("扫码下架"));
            this.getView().setVisible(false, EAFC_ADDBOX, "tbldel", "tblrefresh", "tblclose", EAFC_ONSHELF);
        }
        // The category is looked up again here to adjust list columns, which only applies to the
        // tab eafc_tabpageap2.
        if (StringUtils.isNotEmpty(uniqueId)) {
            TidyMenuTreeCategoryDto categoryEnumByName =
                TidyMenuTreeCategoryHelper.getShelfOnOffEnumByName(uniqueId);
            String tabKey = categoryEnumByName.getTabKey();
            if ("eafc_tabpageap2".equals(tabKey)) {
                // 通过档案大类获取纸质单据管理类型
                String paperManageMode =
                    CategoryManagerHelper.getPaperManageMode(categoryEnumByName.getBusNum());

                BillList billList = this.getView().getControl("billlistap");
                billList.getListFieldsControlColumns();
                List<IListColumn> columns = billList.getShowListColumns();
                // 按管理类型隐藏部分列
                for (IListColumn column : columns) {
                    String fieldName = column.getListFieldKey();
                    // The shelf location number and name columns are always hidden on this tab,
                    // whatever the management mode.
                    if ("eafc_shelf_location_obj.number".equals(fieldName)
                            || "eafc_shelf_location_obj.name".equals(fieldName)) {
                        // A value of 0 is what this code passes to hide a column.
                        column.setVisible(0);
                    }
                    if(EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue().equals(paperManageMode) && "eafc_billcount".equals(fieldName)){
                        column.setVisible(0);
                    }
                    if(EafcCategoryEditConstant.PaperManageMode.VAR_2.getValue().equals(paperManageMode) && ("eafc_book".equals(fieldName) || "eafc_volume".equals(fieldName))){
                        column.setVisible(0);
                    }
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 扫码上架时，隐藏标题。
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter != null) {
            Object customParam = formShowParameter.getCustomParam("page_source");
            // Scan pages open without a caption, so the caption is cleared on both the show
            // parameter and its form config.
            if ("eafc_scan_on".equals(customParam) || "eafc_scan_off".equals(customParam)) {
                formShowParameter.setCaption("");
                formShowParameter.getFormConfig().setCaption(new LocaleString(""));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BillList billlistap = this.getView().getControl("billlistap");
        // Marks in the page cache that data binding has finished, under FORM_IS_AFTER_BIND_CACHE.
        this.getView().getPageCache().put("FORM_IS_AFTER_BIND_CACHE", Boolean.TRUE.toString());
        billlistap.getQueryFilterParameter();
        // Each bind also asks the parent page to recount its tabs.
        this.applyUpdateTabCount();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            // 上架
            case EAFC_ONSHELF:
                this.onShelf();
                break;
            // 下架
            case EAFC_OFFSHELF:
                // Off-shelf is only allowed when every selected box has status "1" and none has
                // storage status VAR_2 (out of storage). The user then confirms, and the actual
                // work runs in confirmCallBack.
                IListView parentView = (IListView)this.getView();
                ListSelectedRowCollection selectedRows = parentView.getSelectedRows();
                List<Object> offBoxIds =
                    selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

                // Any selected box whose status is not "1" blocks the whole action.
                boolean existsNotOnShelf = ORM.create().exists("eafc_voucher_soft_box",
                    new QFilter("id", "in", offBoxIds)
                    .and("eafc_box_status", "!=", "1").toArray());

                if (existsNotOnShelf) {
                    this.getView().showTipNotification("请选择已上架数据");
                    return;
                }

                boolean existsSetOut = ORM.create().exists("eafc_voucher_soft_box",
                    new QFilter("id", "in", offBoxIds)
                    .and("fpy_storage_status", "=", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue()).toArray());
                if (existsSetOut) {
                    this.getView().showTipNotification("存在已出库的数据，不允许下架");
                    return;
                }
                // The callback id EAFC_OFFSHELF is what routes the dialog result to the off-shelf
                // branch of confirmCallBack.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(EAFC_OFFSHELF, this);
                // The message shows how many rows are selected, for example "下架选中的3条记录…" for three
                // rows.
                String confirmContent = String.format("下架选中的%s条记录无法恢复，确认下架该记录？", selectedRows.size());
                this.getView().showConfirm(confirmContent, MessageBoxOptions.OKCancel, callBackListener);
                break;
            // Clicking add box does nothing in this handler.
            case EAFC_ADDBOX:
                break;
            // Both scan buttons open the same scan form; the clicked key is passed on so the form
            // knows which direction to scan.
            case "eafc_scan_on":
            case "eafc_scan_off":
                this.scanOnOffShelf(key);
                break;
            case "eafc_print_box_cover":
                this.printBox("eafc_voucher_soft_box_prt");
                break;
            case "eafc_print_box_ridge":
                this.printBox("eafc_voucher_ridge_box_prt");
                break;
            // 解绑文件盒
            case "eafc_unbind_box":
                this.unbindBox();
                break;
            case "tblclose":
                // Closes the hosting parent page, then pushes the parent's pending actions to the
                // client so the close takes effect.
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Filters are added only when the list was opened from the box on/off-shelf menu;
        // otherwise the list keeps its default filters.
        String cusType = (String)this.getView().getFormShowParameter().getCustomParam("CUS_TYPE");
        // 当 菜单页面 触发 盒上架盒下架 的时候，对数据进行 业务大类（凭证，发票） 和 状态 （档案大类视角下） 的过滤

        if (BillTypeEnum.BoxOnOffForm.getName().equals(cusType)) {
            String uniqueId = (String)this.getView().getFormShowParameter().getShowParameter()
                .getCustomParam("FILTER_UNIQUE_ID_CACHE");
            TidyMenuTreeCategoryDto categoryEnumByName =
                TidyMenuTreeCategoryHelper.getShelfOnOffEnumByName(uniqueId);
            List<QFilter> customQfilters = e.getCustomQFilters();
            // The category's own filters are appended for every tab of this menu, after the
            // optional business-type filter.
            QFilter[] enumFilters = categoryEnumByName.getQfilter();
            QFilter voucherFilter = null;
            // On the voucher tabs PZ_TAB2 and PZ_TAB3, boxes of the FP, HD and DY business types
            // are shown alongside PZ unless their category is flagged to be boxed alone. For
            // example, if FP is boxed alone and HD and DY are not, the filter becomes
            // eafc_business.number in [PZ, HD, DY].
            if ("PZ_TAB2".equals(categoryEnumByName.getName())
                || "PZ_TAB3".equals(categoryEnumByName.getName())) {
                // 未单独装盒的业务大类与凭证一起显示
                CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
                CategoryScheme categoryScheme = managerHelper.defaultScheme();
                DynamicObject categoryFpObj = categoryScheme.getCategoryDyObjByBusId(
                    VolumeUtil.getBusinessIdByNumber("FP").get(0));
                boolean isFpAloneBox = categoryFpObj.getBoolean("eafc_is_alone_box");

                List<String> showBusinessTypes = new ArrayList<>(4);
                showBusinessTypes.add("PZ");
                if (!isFpAloneBox) {
                    showBusinessTypes.add("FP");
                }

                DynamicObject categoryHdObj = categoryScheme.getCategoryDyObjByBusId(
                    VolumeUtil.getBusinessIdByNumber("HD").get(0));
                boolean isHdAloneBox = categoryHdObj.getBoolean("eafc_is_alone_box");
                if (!isHdAloneBox) {
                    showBusinessTypes.add("HD");
                }

                DynamicObject categoryDyObj = categoryScheme.getCategoryDyObjByBusId(
                    VolumeUtil.getBusinessIdByNumber("DY").get(0));
                boolean isDyAloneBox = categoryDyObj.getBoolean("eafc_is_alone_box");
                if (!isDyAloneBox) {
                    showBusinessTypes.add("DY");
                }

                voucherFilter = new QFilter("eafc_business.number", "in", showBusinessTypes);
                customQfilters.add(voucherFilter);
            }

            customQfilters.addAll(Arrays.asList(enumFilters));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        int value = evt.getResult().getValue();
        switch (callBackId) {
            case EAFC_OFFSHELF:
                // 6：确认
                if (value == MessageBoxResult.Yes.getValue()) {
                    this.offshelf();
                    this.getView().invokeOperation("refresh");
                    this.applyUpdateTabCount();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Both the on-shelf form and the scan form close with this action id. The success message
        // and tab recount happen only when the returned data is "eafc_onshelves", but the list is
        // refreshed in every case.
        if ("eafc_onshelves_callback".equalsIgnoreCase(e.getActionId())) {
            if (e.getReturnData() != null && "eafc_onshelves".equals(e.getReturnData().toString())) {
                this.getView().showSuccessNotification("上架成功");
                this.applyUpdateTabCount();
            }
            this.getView().invokeOperation("refresh");
        } else if ("eafc_archer_box_info_callback".equalsIgnoreCase(e.getActionId())) {
            if (e.getReturnData() != null) {
                this.getView().showSuccessNotification("解绑成功");
                this.getView().invokeOperation("refresh");
            }
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs arg) {
        // The default hyperlink navigation is always cancelled, and the handler opens its own
        // forms instead.
        arg.setCancel(true);
        // The shelf location link opens the location form only when the focused box actually has a
        // location.
        if (StringUtils.equals(arg.getFieldName(), "eafc_shelf_location_obj_name")) {
            Object focusPkValue = getFocusRowPkId();
            DynamicObject eafcArchiveBox =
                BusinessDataServiceHelper.loadSingle(focusPkValue, "eafc_voucher_soft_box");
            DynamicObject eafcShelfLocationObj =
                eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
            if (eafcShelfLocationObj == null) {
                return;
            }

            OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
            openCommonFormService.openShelfLocationForm(this, eafcArchiveBox);
        } else if (StringUtils.equals(arg.getFieldName(), "eafc_box_num")) {
            Object focusPkValue = getFocusRowPkId();
            DynamicObject eafcArchiveBox =
                BusinessDataServiceHelper.loadSingle(focusPkValue, "eafc_voucher_soft_box");
            if (eafcArchiveBox == null) {
                return;
            }
            OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
            openCommonFormService.openArchiveBoxInfoForm(this, eafcArchiveBox);
        } else {
            this.getView().showMessage("数据原因,跳转失败!");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 如果删除盒时 已经上架的不可删除 且存在绑定案卷的不可删除
        if ("delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            DynamicObject[] boxes = BusinessDataServiceHelper.load(listSelectedData.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
            String filteredStatusStr = Arrays.stream(boxes)
                .filter(item -> "1".equals(item.get("eafc_box_status")))
                .map(item -> item.getString("eafc_box_num"))
                .collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(filteredStatusStr)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                    "盒号为：" + filteredStatusStr + "的盒子已上架，不支持已上架的盒子删除");
                return;
            }
            // An empty book value counts as no bound volumes; otherwise the value is parsed as an
            // integer.
            String filteredBookNumStr = Arrays.stream(boxes).filter(item -> StringUtils.isNotEmpty(item.getString("eafc_book")) && Integer.parseInt(item.getString("eafc_book")) > 0)
                .map(item -> item.getString("eafc_box_num"))
                .collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(filteredBookNumStr)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                    "盒号为：" + filteredBookNumStr + "存在绑定的案卷，不支持删除");
            }
        }
    }

    // 解绑文件盒
    private void unbindBox() {

        // Works on the rows selected in the list and refuses an empty selection.
        Object[] boxPrimaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        if (boxPrimaryKeyValues == null || boxPrimaryKeyValues.length == 0) {
            this.getView().showTipNotification("请选择要解绑的数据");
            return;
        }

        // If any selected box has storage status VAR_2 (out of storage), the whole unbind is
        // refused.
        boolean existsSetOut = ORM.create().exists("eafc_voucher_soft_box",
            new QFilter("id", "in", Arrays.asList(boxPrimaryKeyValues))
            .and("fpy_storage_status", "=", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue()).toArray());
        if (existsSetOut) {
            this.getView().showTipNotification("存在已出库的数据，不允许解绑");
            return;
        }

        // idFilter matches the boxes themselves, and boxIdFilter matches documents that point at
        // them through eafc_box.
        QFilter idFilter = new QFilter("id", "in", boxPrimaryKeyValues);
        QFilter boxIdFilter = new QFilter("eafc_box", "in", boxPrimaryKeyValues);

        // 1、案卷
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
           "eafc_box, eafc_boxnumber, eafc_boxwidth, eafc_boxcapacity, modifytime, fpy_box_user, fpy_box_date, fpy_box_serial"
            , boxIdFilter.toArray());

        // All document updates and the box deletion share one transaction. Any Throwable marks it
        // for rollback, is logged and shown to the user, and returns before the refresh, so the
        // list and tab counts stay as they were.
        try (final TXHandle h = TX.required()) {
            try {
                if (volumes != null && volumes.length > 0) {
                    for (DynamicObject volume : volumes) {
                        if (volume == null) {
                            continue;
                        }
                        // A box id of 0 and an empty box number mean the volume no longer belongs
                        // to any box.
                        volume.set("eafc_box", 0L);
                        volume.set("eafc_boxnumber", "");
                        volume.set("eafc_boxwidth", "");
                        volume.set("eafc_boxcapacity", "");
                        // 最后修改时间
                        volume.set("modifytime", new Date());
                        volume.set("fpy_box_user", null);
                        volume.set("fpy_box_date", null);
                        volume.set("fpy_box_serial", 0);
                    }
                    SaveServiceHelper.save(volumes);
                }

                // 2、单证 主表、分录
                List<Object> baseBillPkValues =
                    QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", boxIdFilter.toArray(), null, -1);
                if (!(baseBillPkValues == null || baseBillPkValues.isEmpty())) {
                    DynamicObject[] baseBillObjs = BusinessDataServiceHelper.load(baseBillPkValues.toArray(),
                        EntityMetadataCache.getDataEntityType("eafc_base_bill"));
                    if (baseBillObjs != null && baseBillObjs.length > 0) {
                        this.unbindBills(baseBillObjs);
                        // Base bills and invoices are saved through the save operation of their
                        // entities, while volumes are saved directly.
                        SaveServiceHelper.saveOperate("eafc_base_bill", baseBillObjs,  OperateOption.create());
                    }
                }

                // 3、发票 主表、分录
                List<Object> invoiceBillPkValues =
                    QueryServiceHelper.queryPrimaryKeys("eafc_invoice", boxIdFilter.toArray(), null, -1);
                if (!(invoiceBillPkValues == null || invoiceBillPkValues.isEmpty())) {
                    DynamicObject[] invoiceBillObjs = BusinessDataServiceHelper.load(invoiceBillPkValues.toArray(),
                        EntityMetadataCache.getDataEntityType("eafc_invoice"));
                    if (invoiceBillObjs != null && invoiceBillObjs.length > 0) {
                        this.unbindBills(invoiceBillObjs);
                        SaveServiceHelper.saveOperate("eafc_invoice", invoiceBillObjs, OperateOption.create());
                    }
                }

                // 删除文件盒相关数据
                ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
                // Box ids are converted to Long through their string form before the stored box
                // numbers are removed.
                metaGen.removeArchiveBoxNums(
                    Arrays.stream(boxPrimaryKeyValues).map(item -> Long.parseLong(item.toString())).collect(Collectors.toList()));

                // 删除盒子
                DeleteServiceHelper.delete("eafc_voucher_soft_box", idFilter.toArray());
            } catch (Throwable e) {
                h.markRollback();
                logger.error("解绑盒号失败，解绑对象的id为{}，报错信息{}", boxPrimaryKeyValues, e);
                this.getView().showErrorNotification("解绑盒号失败," + e.getMessage());
                return;
            }
        }

        // Reached only after the transaction block ends without an exception.
        this.getView().invokeOperation("refresh");
        this.applyUpdateTabCount();
        this.getView().showSuccessNotification("解绑盒号成功");
    }

    /**
     * Detaches bills from their box in memory only; the caller saves them. Null entries are
     * skipped, and a null or empty array does nothing.
     */
    private void unbindBills(DynamicObject[] billObjs) {
        if (billObjs == null || billObjs.length == 0) {
            return;
        }

        for (DynamicObject billObj : billObjs) {
            if (billObj == null) {
                continue;
            }
            billObj.set("eafc_box", 0L);
            billObj.set("eafc_box_no", "");
            // The bill's box status is set to "1" as part of the reset.
            billObj.set("eafc_box_status", "1");
            // 最后修改时间
            billObj.set("modifytime", new Date());
            billObj.set("eafc_shelf_location_obj", null);
            billObj.set("fpy_box_user", null);
            billObj.set("fpy_box_date", null);
            billObj.set("fpy_box_serial", 0);
        }

    }

    /**
     * 打印盒子
     */
    private void printBox(String printFormId) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Printing needs at least one selected row.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请选择要执行的数据。");
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // One print job covers all selected boxes. The template is found by the form number passed
        // in, which is the cover or the ridge layout.
        PrintJob printJob =
            new PrintJob(this.getView().getPageId(), "eafc_voucher_soft_box");
        printJob.setBillIds(Arrays.asList(primaryKeyValues));
        printJob.setTemplateId(MetadataDao.getIdByNumber(printFormId, MetaCategory.Form));
        // The rendered PDF is opened as a URL in the client.
        String pdfUrl = PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));
        this.getView().openUrl(pdfUrl);
    }

    /**
     * 扫描盒子上/下架
     */
    private void scanOnOffShelf(String key) {
        FormShowParameter scanParameter = new FormShowParameter();
        // Opens the scan form as a modal in new-entry mode, sized 1366 by 768.
        scanParameter.setFormId("eafc_scan_onshelfs");
        scanParameter.getOpenStyle().setShowType(ShowType.Modal);
        scanParameter.setStatus(OperationStatus.ADDNEW);
        // Uses the same callback id as the on-shelf form, so closedCallBack treats scan results
        // and manual on-shelf results alike.
        scanParameter.setCloseCallBack(new CloseCallBack(this, "eafc_onshelves_callback"));
        StyleCss scanCss = new StyleCss();
        scanCss.setHeight("768");
        scanCss.setWidth("1366");
        scanParameter.getOpenStyle().setInlineStyleCss(scanCss);
        scanParameter.setCustomParam("source", key);
        this.getView().showForm(scanParameter);
    }

    /**
     * 上架
     */
    private void onShelf() {
        // Mirrors the off-shelf checks in reverse: any selected box already on shelf (status "1")
        // or out of storage (VAR_2) blocks the action.
        IListView parentView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = parentView.getSelectedRows();
        List<Object> boxIds =
            selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        boolean existsOnShelf = ORM.create().exists("eafc_voucher_soft_box",
            new QFilter("id", "in", boxIds).and("eafc_box_status", "=", "1")
            .toArray());

        if (existsOnShelf) {
            this.getView().showTipNotification("请选择未上架的数据");
            return;
        }
        boolean existsSetOut = ORM.create().exists("eafc_voucher_soft_box",
            new QFilter("id", "in", boxIds)
            .and("fpy_storage_status", "=", FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue()).toArray());
        if (existsSetOut) {
            this.getView().showTipNotification("存在已出库的数据，不允许上架");
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_store_config_manage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        // The selected box ids are handed to the store configuration form, which performs the
        // shelving; this list only reacts when that form closes.
        formShowParameter.setCustomParam("eafc_archive_box_id", boxIds);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eafc_onshelves_callback"));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 下架
     */
    private void offshelf() {
        // Takes the boxes selected at confirm time and takes each off its shelf in selection
        // order.
        IListView parentView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = parentView.getSelectedRows();
        List<Object> offBoxIds =
            selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        for (Object eafcArchiveBoxId : offBoxIds) {
            offShelfDo(eafcArchiveBoxId);
        }
    }

    /**
     * Frees a box's slot. It adjusts the floor/slot configuration, then the parent shelf
     * configuration, then the box, and finally the documents linked to it. A box with no location
     * returns at once, and its status is left unchanged.
     */
    private static void offShelfDo(Object eafcArchiveBoxId) {
        DynamicObject eafcArchiveBox =
            BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, "eafc_voucher_soft_box");
        // 修改楼层货位配置数据
        DynamicObject eafcShelfLocation = eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
        if (eafcShelfLocation == null) {
            return;
        }
        DynamicObject eafcFloorPartConfig =
            BusinessDataServiceHelper.loadSingle(eafcShelfLocation.get("id"), EAFC_FLOOR_PART_CONFIG);
        // The floor config is the record referenced by the box's location. Its counts move by one
        // slot. For example, used 5 and idle 3 become used 4 and idle 4.
        int eafcBoxIdle = eafcFloorPartConfig.getInt("eafc_box_idle") + 1;
        // 修改已使用、空闲盒位、启用状态
        eafcFloorPartConfig.set("eafc_box_used",
            eafcFloorPartConfig.getInt("eafc_box_used") - 1);
        eafcFloorPartConfig.set("eafc_box_idle", eafcBoxIdle);
        // Since idle has just been increased, the slot configuration is set enabled again once it
        // has at least one free slot.
        if (eafcBoxIdle > 0) {
            eafcFloorPartConfig.set("enable", "1");
        }
        // 修改楼层货位配置里盒子(去掉当前子单据)
        DynamicObjectCollection dynamicObjectCollection =
            eafcFloorPartConfig.getDynamicObjectCollection("eafc_entryentity");
        // Removes the entry rows whose eafc_box_fid matches this box from the floor configuration.
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            String id = dynamicObject.get("eafc_box_fid").toString();
            if (id.equals(eafcArchiveBoxId.toString())) {
                dynamicObjectCollection.remove(i);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {eafcFloorPartConfig});
        // 上一层货架配置
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper
            .loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), EAFC_SHELF_CONFIG);
        eafcShelfConfig.set("eafc_box_used", eafcShelfConfig.getInt("eafc_box_used") - 1);
        eafcShelfConfig.set("eafc_box_idle", eafcShelfConfig.getInt("eafc_box_idle") + 1);
        SaveServiceHelper.update(eafcShelfConfig);
        // 修改货架配置里楼层(去掉当前子单据)
        DynamicObjectCollection shelfCollection =
            eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        // On the shelf configuration only the first matching entry row is removed before saving.
        for (int i = 0; i < shelfCollection.size(); i++) {
            DynamicObject dynamicObject = shelfCollection.get(i);
            String id = dynamicObject.get("eafc_box_fid").toString();
            if (id.equals(eafcArchiveBoxId.toString())) {
                shelfCollection.remove(i);
                break;
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {eafcShelfConfig});

        eafcArchiveBox.set("eafc_shelf_location_obj", null);
        // 设为下架
        eafcArchiveBox.set("eafc_box_status", "2");
        SaveServiceHelper.update(eafcArchiveBox);
        // 案卷单据卷库存位置置空
        updateFileLocation(eafcArchiveBoxId, null, "eafc_volume");
        updateFileLocation(eafcArchiveBoxId, null, "eafc_base_bill");
        updateFileLocation(eafcArchiveBoxId, null, "eafc_invoice");
    }

    /**
     * 上下架成功后延迟刷新
     */
    private void applyUpdateTabCount() {
        // Does nothing without a parent view. Otherwise it sets EAFC_APPLY_REFRESH_PAGE_TABS_CACHE
        // in the parent's cache and starts the parent's countdown control with duration 1. If that
        // control is missing, only the flag is set.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put("EAFC_APPLY_REFRESH_PAGE_TABS_CACHE",
                Boolean.TRUE.toString());
            CountDown countDownAp = parentView.getControl("eafc_countdownap");
            if (countDownAp == null) {
                return;
            }
            countDownAp.setDuration(1);
            countDownAp.start();
            // Pushes the parent's pending control actions to the client so the countdown actually
            // starts.
            this.getView().sendFormAction(parentView);
        }

    }

    /**
     * 修改库存位置
     * 
     * @param archiveBoxId 文件盒Id
     * @param eafcFloorPartConfig 库存
     * @param entityName 实体编号
     */
    private static void updateFileLocation(Object archiveBoxId, DynamicObject eafcFloorPartConfig,
        String entityName) {
        // Finds every record of the given entity that points at the box through eafc_box, and sets
        // each record's storage location to the passed object. Every call in this class passes
        // null.
        QFilter boxFilter = new QFilter("eafc_box", "=", archiveBoxId);
        List<Object> primaryKeys =
            QueryServiceHelper.queryPrimaryKeys(entityName, boxFilter.toArray(), null, -1);
        if (primaryKeys == null || primaryKeys.isEmpty()) {
            return;
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load(primaryKeys.toArray(),
            EntityMetadataCache.getDataEntityType(entityName));
        if (volumes != null && volumes.length > 0) {
            for (DynamicObject volume : volumes) {
                if (volume != null) {
                    // 更新库存位置
                    volume.set("eafc_shelf_location_obj", eafcFloorPartConfig);
                }
            }
            // 保存更新后的单据数据
            if (entityName.equals("eafc_base_bill")) {
                VolumeUtil.syncBaseBillData(volumes);
            } else {
                BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType(entityName), volumes);
            }
        }

    }

}
