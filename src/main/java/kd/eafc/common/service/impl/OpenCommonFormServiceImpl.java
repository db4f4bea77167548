package kd.eafc.common.service.impl;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.service.OpenCommonFormService;

/**
 * Opens the store tree at a box's floor and the box info form, both as modal windows.
 */
public class OpenCommonFormServiceImpl implements OpenCommonFormService {

    /** The store tree form; it shows and selects the floor handed in as eafc_floor_config_base_id. */
    public static final String STORE_TREE_FORM = "eafc_store_config_manage";

    /** The box info form (ArchiveBoxInfoPlugin); it reads the box id as text from archiveBoxId. */
    public static final String BOX_INFO_FORM = "eafc_archive_box_info";

    public static final String BOX_INFO_CALLBACK = "eafc_archer_box_info_callback";

    @Override
    public void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject archiveBox) {
        DynamicObject location = archiveBox.getDynamicObject("eafc_shelf_location_obj");
        // A box that is not on a shelf has no location to show.
        if (location == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(STORE_TREE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("eafc_floor_config_base_id", location.getPkValue());
        parameter.getOpenStyle().setInlineStyleCss(modalCss());
        plugin.getView().showForm(parameter);
    }

    @Override
    public void openArchiveBoxInfoForm(AbstractFormPlugin plugin, DynamicObject archiveBox) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOX_INFO_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        // A dynamic form: opened new, it fills itself from the box in afterCreateNewData.
        // The box info form casts the parameter to String, so the key goes as text.
        parameter.setCustomParam("archiveBoxId", String.valueOf(archiveBox.getPkValue()));
        parameter.setCloseCallBack(new CloseCallBack(plugin, BOX_INFO_CALLBACK));
        parameter.getOpenStyle().setInlineStyleCss(modalCss());
        plugin.getView().showForm(parameter);
    }

    private static StyleCss modalCss() {
        StyleCss css = new StyleCss();
        css.setHeight("768");
        css.setWidth("1366");
        return css;
    }
}
