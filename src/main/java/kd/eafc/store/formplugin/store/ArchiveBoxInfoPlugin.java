/*
 * Shows one archive box, chosen by the archiveBoxId custom parameter, as a card with embedded
 * lists of its contents. afterCreateNewData loads the box record, copies its fields into the model
 * and stores the id in the page cache. It then embeds lists based on the paper management mode of
 * the box's business: a file list, or a volume list plus a volume-file list, each given the box id
 * and a list mode. The toolbar's refresh button reloads the record into the model. Save writes
 * edited fields back unless the box is shelved or checked out; in those states the same fields are
 * also disabled.
 */
package kd.eafc.store.formplugin.store;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;

/**
 * 档案信息箱管理
 */
public class ArchiveBoxInfoPlugin extends AbstractFormPlugin {
    // 列表展示模式
    private static final String FILE_LIST_MODE = "FileListMode";
    private static final String VOLUME_LIST_MODE = "VolumeListMode";
    private static final String VOLUME_FILE_LIST_MODE = "VolumeFileListMode";

    /**
     * Used both as the custom parameter name carrying the box id and as the page cache key that
     * refresh, save and the list builders read.
     */
    private static final String BOX_ID = "archiveBoxId";


    /**
     * Controls disabled on open when the box is shelved or checked out.
     */
    private static final List<String> LOCKED_FIELDS = Arrays.asList("eafc_book_type", "eafc_box_name", "eafc_year", "eafc_month", "eafc_billnumrange",
                "eafc_boxwidth", "eafc_book", "eafc_pagecount", "eafc_daterange");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("fpy_toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache page = this.getPageCache();
        Object boxId = this.getView().getFormShowParameter().getCustomParam(BOX_ID);
        DynamicObject archiveBox = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        this.initBoxInfo(archiveBox);
        // Must run before the list setup below, because each init method reads the box id from
        // this cache entry. The cast requires the custom parameter to be a String.
        page.put(BOX_ID, (String) boxId);
        // 已上架和出库的盒子不允许修改
        if ("1".equals(archiveBox.getString("eafc_box_status")) || FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue().equals(archiveBox.getString("fpy_storage_status"))) {
            this.getView().setEnable(false, LOCKED_FIELDS.toArray(new String[0]));
        }
        // 根据档案件管理模式选择档案目录
        String paperMode = CategoryManagerHelper.getPaperManageMode(archiveBox.getString("eafc_business.number"));
        // In VAR_2 mode, only the file list is embedded, and the volume-related controls are
        // hidden.
        if (EafcCategoryEditConstant.PaperManageMode.VAR_2.getValue().equals(paperMode)) {
            this.initFilesBoxList();
            this.getView().setVisible(false, "eafc_volume_layout", "volume_text", "eafc_apart_volume", "eafc_book");
        } else if (EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue().equals(paperMode)) {
            this.initVolumesBoxList();
            initVolumeFileBoxList();
            this.getView().setVisible(false, "eafc_apart_file", "eafc_billcount");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "refresh":
                // Reloads the box from storage by its cached id and overwrites the model,
                // discarding any unsaved edits.
                String boxId = this.getView().getPageCache().get(BOX_ID);
                DynamicObject archiveBox = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
                this.initBoxInfo(archiveBox);
                break;
            case "save":
                // The cached id must parse as a long; a missing entry is null, and parseLong then
                // throws NumberFormatException.
                this.updateBoxInfo(Long.parseLong(this.getView().getPageCache().get(BOX_ID)));
                break;
            default:
                break;
        }
    }

    /**
     * 更新保存盒子信息
     * @param boxId
     */
    private void updateBoxInfo(Long boxId) {
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        // The status is checked on the freshly loaded record, not on the form, so a box whose
        // status changed after the form opened is refused even though its fields are still
        // enabled.
        if (!"1".equals(boxObj.getString("eafc_box_status")) && !FpyStorageManageConstant.FpyStorageStatus.VAR_2.getValue().equals(boxObj.getString("fpy_storage_status"))) {
            // Only these eight model values are written back; every other field of the record
            // stays as loaded. The date range is stored as separate start and end fields.
            boxObj.set("eafc_year", this.getModel().getValue("eafc_year"));
            boxObj.set("eafc_month", this.getModel().getValue("eafc_month"));
            boxObj.set("eafc_billnumrange", this.getModel().getValue("eafc_billnumrange"));
            boxObj.set("eafc_daterange_s", this.getModel().getValue("eafc_daterange_s"));
            boxObj.set("eafc_daterange_e", this.getModel().getValue("eafc_daterange_e"));
            boxObj.set("eafc_boxwidth", this.getModel().getValue("eafc_boxwidth"));
            boxObj.set("eafc_pagecount", this.getModel().getValue("eafc_pagecount"));
            boxObj.set("eafc_book_type", this.getModel().getValue("eafc_book_type"));
            // Updates the existing record; the success notice is shown only after this call
            // returns.
            SaveServiceHelper.update(boxObj);
            this.getView().showSuccessNotification("保存成功");
        } else {
            this.getView().showTipNotification("已上架和出库的盒子不允许修改");
        }
    }


    /**
     * 初始化盒子信息
     * @param boxObj
     */
    private void initBoxInfo(DynamicObject boxObj) {
        // Reference fields are copied as objects and plain fields as strings. The creator's name
        // is read through a dotted path into eafc_box_user, createtime goes to eafc_box_time, and
        // modifytime is read as a date.
        this.getModel().setValue("eafc_general_org", boxObj.getDynamicObject("eafc_general_org"));
        this.getModel().setValue("eafc_arcorg", boxObj.getDynamicObject("eafc_arcorg"));
        this.getModel().setValue("eafc_book_type", boxObj.getDynamicObject("eafc_book_type"));
        this.getModel().setValue("eafc_box_num", boxObj.getString("eafc_box_num"));
        this.getModel().setValue("eafc_box_name", boxObj.getString("eafc_box_name"));
        this.getModel().setValue("eafc_business", boxObj.getDynamicObject("eafc_business"));
        this.getModel().setValue("eafc_year", boxObj.getString("eafc_year"));
        this.getModel().setValue("eafc_month", boxObj.getString("eafc_month"));
        this.getModel().setValue("eafc_daterange_s", boxObj.getString("eafc_daterange_s"));
        this.getModel().setValue("eafc_daterange_e", boxObj.getString("eafc_daterange_e"));
        this.getModel().setValue("eafc_billnumrange", boxObj.getString("eafc_billnumrange"));
        this.getModel().setValue("eafc_boxwidth", boxObj.getString("eafc_boxwidth"));
        this.getModel().setValue("eafc_billcount", boxObj.getString("eafc_billcount"));
        this.getModel().setValue("eafc_pagecount", boxObj.getString("eafc_pagecount"));
        this.getModel().setValue("eafc_box_user", boxObj.getString("creator.name"));
        this.getModel().setValue("eafc_box_time", boxObj.getString("createtime"));
        this.getModel().setValue("eafc_book", boxObj.getString("eafc_book"));
        this.getModel().setValue("fpy_modifier", boxObj.getDynamicObject("modifier"));
        this.getModel().setValue("fpy_modifydate", boxObj.getDate("modifytime"));
    }

    /**
     * 构造生成文件列表
     */
    private void initFilesBoxList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_file_search_str");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_bill_layout");
        lsp.setShowTitle(false);
        lsp.setCustomParam("menu", FILE_LIST_MODE);
        // The box id comes from the page cache, so this must run after afterCreateNewData has
        // stored it.
        lsp.setCustomParam(BOX_ID, this.getPageCache().get(BOX_ID));
        lsp.setCaption("文件");
        this.getView().showForm(lsp);
    }

    /**
     * 构造生成案卷列表
     */
    private void initVolumesBoxList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_volume_layou_str");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_volume_layout");
        lsp.setCustomParam("menu", VOLUME_LIST_MODE);
        lsp.setCustomParam(BOX_ID, this.getPageCache().get(BOX_ID));
        lsp.setCloseCallBack(new CloseCallBack(this, "eafc_book"));
        lsp.setShowTitle(false);
        this.getView().showForm(lsp);
    }

    /**
     * 构造生成卷内文件档案盒列表
     */
    private void initVolumeFileBoxList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefil_str");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // Shares eafc_bill_layout with the file list; for any given paper mode, only one of the
        // two is embedded there.
        lsp.getOpenStyle().setTargetKey("eafc_bill_layout");
        lsp.setCustomParam("menu", VOLUME_FILE_LIST_MODE);
        lsp.setCustomParam(BOX_ID, this.getPageCache().get(BOX_ID));
        lsp.setShowTitle(false);
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }
}
