/*
 * Narrows the shelf list by a custom parameter passed by the opener, showing either the shelves of
 * one area or the shelves of every area in one store room. With neither parameter the list is not
 * filtered.
 */
package kd.eafc.store.formplugin.store;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  档案仓库储位货架列表插件
 */
public class StoreShelfConfigListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // An area id takes precedence; the store config id is used only when no area id is given.
        if (customParams.containsKey("eafc_store_area_id")) {
            e.addCustomQFilter(new QFilter("eafc_area_fid","=",customParams.get("eafc_store_area_id")));
        } else if (customParams.containsKey("eafc_store_config_id")) {
            // The store room is loaded by id, and the ids of its eafc_entryentity rows are used as
            // area ids, so shelves whose eafc_area_fid is any of those areas are shown.
            DynamicObject storeRoom = BusinessDataServiceHelper.loadSingle(customParams.get("eafc_store_config_id"),"eafc_store_config_base");
            DynamicObjectCollection areaCollection = storeRoom.getDynamicObjectCollection("eafc_entryentity");
            List<Long> areaIds = areaCollection.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            e.addCustomQFilter(new QFilter("eafc_area_fid","in",areaIds));
        }
    }
}
