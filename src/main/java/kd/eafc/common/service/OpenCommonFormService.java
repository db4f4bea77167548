package kd.eafc.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opens the forms shared by the archive pages (shelf location, box info) from a plug-in.
 */
public interface OpenCommonFormService {

    /**
     * Opens the store tree at the floor where the box lies.
     */
    void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject archiveBox);

    /**
     * Opens the box info form of the box; its close comes back to the plug-in with action
     * "eafc_archer_box_info_callback".
     */
    void openArchiveBoxInfoForm(AbstractFormPlugin plugin, DynamicObject archiveBox);
}
