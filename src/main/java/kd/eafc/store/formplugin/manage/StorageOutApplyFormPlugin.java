/*
 * Handles the entry form of a storage-out application. A new bill gets a number from a per-day
 * counter in a distributed cache. The choice operation opens a modal list of boxes, volumes or
 * bills for the chosen carrier type and archive org. Records picked there come back through
 * closedCallBack and are copied into the entryentity grid, skipping any whose primary key is
 * already in a row's fpy_related_id. Changing carrier type or org clears the grid, and save or
 * submit checks the give-back date and that rows exist, then stores the row count. Clicking an
 * archive number opens the matching volume tree, voucher or file view.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.formshow.FormShowUtil;

public class StorageOutApplyFormPlugin extends AbstractCommonFormPlugin implements
        HyperLinkClickListener {

    /**
     * Distributed cache region "eafc"; in this class it holds only the per-day counter behind
     * getApplyNo, so the sequence is shared by every caller that reaches the same cache.
     */
    private final static DistributeSessionlessCache cache = CacheFactory
            .getCommonCacheFactory()
            .getDistributeSessionlessCache("eafc");
    /**
     * Custom-parameter key under which hyperLinkClick passes the clicked volume id, wrapped in a
     * one-element list.
     */
    public static final String PARAMS_VOLUMEIDS = "PARAMS_VOLUMEIDS";
    /**
     * Custom-parameter key for the volume's form-type code produced by getInputFormType.
     */
    public static final String PARAMS_INPUT_FORMTYPE = "PARAMS_INPUT_FORMTYPE";
    /**
     * Action id set on the close callback of the volume tree form opened from hyperLinkClick.
     */
    protected static final String VOLUME_DEAL_CLOSE_TAB = "VOLUME_DEAL_CLOSE_TAB";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener hyperLinkClick never fires for the archive-number cells; the null
        // check lets a form without this grid open normally.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * 监听自定义按钮或者其它控件
     */
    protected List<String> getListenerCustomKeys() {
        // Returns an empty list, so no extra custom controls are listened for.
        return new ArrayList<>();
    }

    /**
     * 创建后单据编号
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The same generated number fills both the storage-out number and the standard billno
        // field.
        String applyNo = getApplyNo();
        this.getModel().setValue("fpy_store_out_no", applyNo);
        this.getModel().setValue("billno", applyNo);
    }

    private String getApplyNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // The key carries the day's date, so each day counts from 1 on its own key; e.g. the third
        // bill created on a day gets counter 3.
        long incr = cache.incrBy("storeout:apply:no" + date, 1);
        // The one-day expiry is reset on every call, so the key lives until a day after the last
        // number of that date was issued.
        cache.expireAfter("storeout:apply:no" + date, 60 * 60 * 24);
        // %04d pads but never truncates: counter 3 gives CKSQ_ plus the date plus 0003, and
        // counter 12345 gives five digits.
        return String.format("CKSQ_%s%04d", date, incr);
    }

    /**
     * 窗口返回
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // With no return data there is nothing to add to the grid.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The return data is cast to the array of picked primary keys; the action id is the
        // carrier form id that openChoicePage put on the close callback.
        Object[] pkArray = (Object[]) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        this.addBoxItem(pkArray, actionId);
    }

    private void addBoxItem(Object[] pkArray, String formId) {

        // Maps the callback's form id back to its carrier enum to find the entity the picked keys
        // belong to.
        String entityName = FpyStorageOutConstant.CarrierTypeFormId.getEnumByFormId(formId)
                .getEntityName();

        if (null == entityName) {
            return;
        }

        // Loads all picked records in one call; a null or empty result ends the method without
        // touching the grid.
        Map<Object, DynamicObject> itemMap =
                BusinessDataServiceHelper.loadFromCache(pkArray, entityName);
        if (itemMap == null || itemMap.isEmpty()) {
            return;
        }

        // 添加之前的明细相关ID
        Set<Object> idSet = getItemIdSet();

        // The id set is built once before the loop; map keys are distinct, so one batch cannot add
        // a record twice, and records already in the grid from earlier picks are skipped.
        for (DynamicObject value : itemMap.values()) {
            Object pk = value.getPkValue();
            if (idSet.contains(pk)) {//判断重复
                continue;
            }

            this.setItemValues(formId, value);
        }
    }

    /**
     * Collects fpy_related_id from every current row; a row with no id adds null to the set.
     */
    private Set<Object> getItemIdSet() {
        DynamicObjectCollection entityCollection = this.getModel().getEntryEntity("entryentity");
        Set<Object> idSet = new HashSet<>();
        if (entityCollection != null) {
            for (DynamicObject row : entityCollection) {
                Object relatedId = row.get("fpy_related_id");
                idSet.add(relatedId);
            }
        }
        return idSet;
    }

    private void setItemValues(String formId, DynamicObject value) {
        // Each record becomes one new row; shelf location, source primary key (later used for
        // duplicate checks and hyperlinks) and storage status are copied whatever the carrier
        // type.
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        this.getModel()
                .setValue("fpy_shelf_location_obj", value.getDynamicObject("eafc_shelf_location_obj"),
                        rowIndex);
        this.getModel().setValue("fpy_related_id", value.getPkValue(), rowIndex);
        this.getModel().setValue("fpy_storage_status", value.getString("fpy_storage_status"), rowIndex);

        // The remaining columns depend on which list the records came from; a form id matching
        // none of the three branches leaves only the common columns filled.
        if (FpyStorageOutConstant.CarrierTypeFormId.BOX.getFormId().equals(formId)) {
            this.getModel().setValue("fpy_box_no", value.get("eafc_box_num"), rowIndex);
            this.getModel().setValue("fpy_box_name", value.get("eafc_box_name"), rowIndex);
            String bookNum = value.getString("eafc_book");
            // eafc_book is read as text: empty becomes 0, otherwise Integer.valueOf parses it, and
            // text that is not a whole number throws NumberFormatException.
            this.getModel().setValue("fpy_volume_amount",
                    StringUtils.isEmpty(bookNum) ? 0 : Integer.valueOf(bookNum),
                    rowIndex);
            this.getModel().setValue("fpy_bill_amount", value.get("eafc_billcount"), rowIndex);
        } else if (FpyStorageOutConstant.CarrierTypeFormId.VOLUME.getFormId().equals(formId)) {
            this.getModel().setValue("fpy_archivenum", value.get("eafc_archivenum"), rowIndex);
            this.getModel().setValue("fpy_volume_name", value.get("eafc_volume_name"), rowIndex);
            this.getModel().setValue("fpy_bill_amount", value.get("eafc_filecount"), rowIndex);
            // Volume and bill records hold only a box id, so the box name is looked up separately.
            String boxName = getBoxNameById(value.getLong("eafc_box"));
            this.getModel().setValue("fpy_box_name", boxName, rowIndex);
            this.getModel().setValue("fpy_box_no", value.get("eafc_boxnumber"), rowIndex);
        } else if (FpyStorageOutConstant.CarrierTypeFormId.BILL.getFormId().equals(formId)) {
            this.getModel().setValue("fpy_archivenum", value.get("eafc_archivenum"), rowIndex);
            this.getModel().setValue("fpy_file_sign", value.get("eafc_file_sign"), rowIndex);
            String boxName = getBoxNameById(value.getLong("eafc_box"));
            this.getModel().setValue("fpy_box_name", boxName, rowIndex);
            this.getModel().setValue("fpy_box_no", value.get("eafc_box_no"), rowIndex);
        }
    }

    private String getBoxNameById(Long boxId) {
        // Zero is treated like no box; an id with no eafc_voucher_soft_box record also returns
        // null, leaving the box name empty.
        if (boxId == null || boxId == 0) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle(boxId, "eafc_voucher_soft_box");
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("eafc_box_name");
    }

    /**
     * 选择并返回
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The picker opens only after both carrier type and archive org are set, because the list
        // form comes from the carrier type and the org is passed to it as the default filter.
        if ("choice".equals(operateKey)) {
            //获取所选中的载体形态
            String carrierType = (String) this.getModel().getValue("fpy_carrier_type");
            if (StringUtils.isEmpty(carrierType)) {
                this.getView().showTipNotification("请先选择载体形态");
                return;
            }
            //获取所选档案组织，上面窗口通过这个给数据默认过滤档案组织
            DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
            if(arcOrg == null){
                this.getView().showTipNotification("请先选择归档组织");
                return;
            }
            openChoicePage(carrierType);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Checks run only for save and submit; setting cancel stops the operation after the error
        // is shown.
        if ("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())) {
            String giveBackFlag = (String) this.getModel().getValue("fpy_giveback");
            Object givebackDate = this.getModel().getValue("fpy_giveback_date");
            // When the give-back flag holds the VAR_1 value, a due date is required.
            if (giveBackFlag.equals(FpyStorageOutConstant.FpyGiveback.VAR_1.getValue())) {
                if (givebackDate == null) {
                    this.getView().showErrorNotification("选择需归还时，归还到期日期不能为空");
                    args.setCancel(true);
                    return;
                }
            }

            // Zero rows cancels the operation; otherwise the row count goes to fpy_store_amount,
            // e.g. 3 picked rows store 3, which the audit operation later copies as the total
            // amount.
            int amount = this.getModel().getEntryRowCount("entryentity");
            if (amount == 0){
                this.getView().showErrorNotification("请选择出库明细");
                args.setCancel(true);
                return;
            }
            this.getModel().setValue("fpy_store_amount",amount);
        }
    }

    /**
     * 选择
     */
    private void openChoicePage(String carrierType) {
        ListShowParameter lsp = new ListShowParameter();

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");

        // The listed bill form follows the carrier type; the same form id becomes the
        // close-callback action id below, which is how addBoxItem knows which entity the returned
        // keys belong to.
        lsp.setBillFormId(FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(carrierType).getFormId());

        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("isStorageOut","1");
        lsp.setCustomParam("menu","search");
        lsp.setCustomParam("parentViewId",this.getView().getPageId());
        //传档案组织作为默认聚焦条件
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // The org id is sent under two keys; afterDoOperation already requires the org, so it is
        // normally present here.
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
            lsp.setCustomParam("arcOrgId", arcOrg.getLong("id"));
        }
        lsp.setCaption(FpyStorageOutConstant.FpyCarrierType.getEnumByValue(carrierType).getName() + "列表");
        lsp.setCloseCallBack(
                new CloseCallBack(this, FpyStorageOutConstant.CarrierTypeFormId.getEnumByType(carrierType).getFormId()));
        lsp.setShowTitle(true);

        lsp.setHasRight(true);

        this.getView().showForm(lsp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Rows were picked under a particular carrier type and org, so changing either removes all
        // of them.
        if ("fpy_carrier_type". equals(key)  || "eafc_arcorg".equals(key)) {
            //改变组织或者载体形态，删除已选明细
            this.getModel().deleteEntryData("entryentity");
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        EntryGrid entryGrid = (EntryGrid) event.getSource();
        // Grid row indexes start at 0 while seq starts at 1, so row index 2 matches the entity
        // with seq 3.
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                .filter(data -> data.getInt("seq") == (event.getRowIndex() + 1))
                .collect(Collectors.toList()).get(0);
        //单击档案号的时候，根据当前选择的载体形态打开对应界面
        if ("fpy_archivenum".equals(fieldName)) {
            // What opens depends on the header's current carrier type, not on anything stored in
            // the row.
            String carrierType = (String) this.getModel().getValue("fpy_carrier_type");
            Long relatedId = rowData.getLong("fpy_related_id");
            // For VAR_2 the related id is a volume id: the tree form opens read-only with that id
            // and its form-type code, and a blank volume name falls back to a fixed caption.
            if (FpyStorageOutConstant.FpyCarrierType.VAR_2.getValue().equals(carrierType)) {
                String volumeName = rowData.getString("fpy_volume_name");
                if(StringUtils.isBlank(volumeName)){
                    volumeName = "组卷";
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                billShowParameter.setFormId("eafc_voucher_tree_dyform");
                billShowParameter.setCaption(volumeName);
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.setCustomParam(PARAMS_VOLUMEIDS,
                        Arrays.asList(relatedId));
                billShowParameter.setCustomParam(PARAMS_INPUT_FORMTYPE, getInputFormType(relatedId));
                billShowParameter.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_EDIT");
                billShowParameter.setCustomParam("CUS_ID", rowData.getLong("fpy_related_id"));
                billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_DEAL_CLOSE_TAB));
                //打开组卷界面
                this.getView().showForm(billShowParameter);
            } else if (FpyStorageOutConstant.FpyCarrierType.VAR_3.getValue().equals(carrierType)) {
                //如果是凭证就打开凭证穿透，否则打开电子文件
                if(this.isVoucher(relatedId)){
                    FormShowUtil.showVoucherOfId(String.valueOf(relatedId),this.getView());
                }else {
                    FormShowUtil.showSingleFileOfBaseBillId("查看详情",
                            relatedId,this.getView());
                }
            }
        }
    }

    /**
     * 点击编辑时，根据分录选择的组卷拿出所属件类型（组卷的报表字段）
     * @param volumeId  组卷Id
     * @return  件类型
     */
    public String getInputFormType(Long volumeId){
        // A missing volume gives an empty string; otherwise the number of its
        // eafc_eafc_basedatafield reference is mapped, e.g. BB gives TYPE_BB, and any code other
        // than BB, ZB, QT or PZ also gives an empty string.
        DynamicObject volume = BusinessDataServiceHelper
                .loadSingle(volumeId,"eafc_volume");
        if(volume==null){
            return "";
        }
        String formType = volume.getDynamicObject("eafc_eafc_basedatafield").getString("number");
        //前台判断的文本见下
        if(formType.equals("BB")){
            return "TYPE_BB";
        }else if(formType.equals("ZB")){
            return "TYPE_ZB";
        }else if(formType.equals("QT")){
            return "TYPE_QT";
        }else if(formType.equals("PZ")){
            return "TYPE_PZ";
        }
        return "";
    }

    public Boolean isVoucher(Long billId){
        // True when a base bill with this id exists and its business type number is PZ; the single
        // id is used with an "in" filter.
        return QueryServiceHelper.exists("eafc_base_bill",
                new QFilter[]{new QFilter("id","in",billId),
                        new QFilter("eafc_business.number", "=", "PZ")});
    }
}
